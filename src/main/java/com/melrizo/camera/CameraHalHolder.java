package com.melrizo.camera;

public class CameraHalHolder {

	protected AlCamHAL hal;
	private DebugLog log;

	 /**
	  * Records detail code 99 before clearing the HAL reference under its monitor.
	  */
	 protected void releaseHal() {
		 log.recordDetail(99);
        synchronized (hal) {
        	hal = null;
        }
	 }
}
