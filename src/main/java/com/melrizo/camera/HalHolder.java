package com.melrizo.camera;

/**
 * One holder per HAL reference; the field is cleared only by releaseHal.
 */
public class HalHolder {
	private AlCamHAL hal;

	/**
	 * Clears the HAL reference while holding that HAL object's monitor.
	 */
	protected void releaseHal() {
        synchronized (hal) {
            hal = null;
        }
    }
}
