package com.melrizo.camera;

import android.hardware.usb.UsbDevice;

/** Decides whether a {@link android.hardware.usb.UsbDevice} is accepted.
 */
public interface DeviceFilter {
    
    /**
     * Returns true when the device should be accepted.
     */
    public boolean matches(UsbDevice device);
}
