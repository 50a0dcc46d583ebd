package com.melrizo.camera;

public class CameraHalHolder {

	protected AlCamHAL hal;
	private DebugLog log = DebugLog.getInstance();

	 /**
	  * Records detail code 99 before clearing the HAL reference under its monitor. With no HAL
	  * bound there is nothing to clear.
	  */
	 protected void releaseHal() {
		 log.recordDetail(99);
		 if (hal == null) {
			 return;
		 }
        synchronized (hal) {
        	hal = null;
        }
	 }
}
