package com.melrizo.camera;

public class HalStateHolder {
	 /**
	  * Stream states are plain byte values: closed 0, open 1, streaming 2.
	  */
	 public static byte stateClosed = 0;
	 public static byte stateOpen = 1;
	 public static byte stateStreaming = 2;
	 
	 private AlCamHAL hal;
	 
	 /**
	  * Clears this holder's HAL reference under the HAL object's monitor. With no HAL bound there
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
