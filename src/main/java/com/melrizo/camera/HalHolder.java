package com.melrizo.camera;

/**
 * One holder per HAL reference; the field is cleared only by releaseHal.
 */
public class HalHolder {
	private AlCamHAL hal;

	/**
	 * Clears the HAL reference while holding that HAL object's monitor. With no HAL bound there
	 * is nothing to clear.
	 */
	protected void releaseHal() {
		if (hal == null) {
			return;
		}
        synchronized (hal) {
            hal = null;
        }
    }
}
