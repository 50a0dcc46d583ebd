/*
 * Binds one camera HAL and forwards flip and mirror reads and writes to it on channel 0. attach
 * must run before the accessors. Each accessor tries the HAL's lock without waiting and returns
 * 163 when the lock is not obtained, the same status that mapErrorCode gives for native -6;
 * otherwise it returns the HAL's own result.
 */
package com.melrizo.camera;

import android.util.Log;

public class CameraControlBase  {
	private DebugLog log;
	protected AlCamHAL hal;

	protected CameraControlBase() {
		log = DebugLog.getInstance();
	}

	/**
	 * Returns 0 after binding, or 196 if a HAL is already bound, in which case the first HAL is
	 * kept.
	 */
	protected int attach(AlCamHAL alHAL) {
		log.recordDetail(100);
		if (hal != null) {
			log.recordInfo(100);
            return 196;
        }

        hal = alHAL;
        return 0;
	}

	protected void releaseHal() {
		log.recordDetail(100);
        synchronized (hal) {
            hal = null;
        }
	}
	 public int getFlip(byte[] flip) {
	        if (hal.tryLock()) {
	            int result = hal.XuGetFlip(0, flip);
	            hal.unlock();
	            return result;
	        }
	        return 163;
	    }

	    public int setFlip(byte flip) {
	        if (hal.tryLock()) {
	            int result = hal.XuSetFlip(0, flip);
	            hal.unlock();
	            return result;
	        }
	        return 163;
	    }

	    public int getMirror(byte[] mirror) {
	        if (hal.tryLock()) {
	            int result = hal.XuGetMirror(0, mirror);
	            Log.d("XXXXXXX", "XuGetMirror ret =" + result);
	            hal.unlock();
	            return result;
	        }
	        return 163;
	    }

	    public int setMirror(byte mirror) {
	        if (hal.tryLock()) {
	            int result = hal.XuSetMirror(0, mirror);
	            hal.unlock();
	            return result;
	        }
	        return 163;
	    }
}
