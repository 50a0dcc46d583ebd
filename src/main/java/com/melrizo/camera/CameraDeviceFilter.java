/*
 * Accepts a USB device as a camera by its device-level class triple, for use wherever a
 * DeviceFilter is asked to match.
 */
package com.melrizo.camera;

import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbInterface;

public class CameraDeviceFilter implements DeviceFilter {

    private final DebugLog logger = DebugLog.getInstance();

    @Override
    public boolean matches(UsbDevice device) {
        return isCameraDevice(device);
    }

    // Only the device class, subclass and protocol decide the match.
    private boolean isCameraDevice(UsbDevice device) {
        boolean result = false;
        hasExpectedInterfaces(device);
        // Class 0xEF, subclass 0x02 and protocol 0x01 form the USB Miscellaneous class with
        // Interface Association Descriptors, which composite video devices report.
        if (device.getDeviceClass() == 0xEF && device.getDeviceSubclass() == 0x02 && device.getDeviceProtocol() == 0x01 ) {
            result = true;
        }
        return result;
    }

    /**
     * True only when the device has exactly six interfaces.
     */
    private boolean hasExpectedInterfaces(UsbDevice device) {
        int expectedInterfaces = 6;
        if( device.getInterfaceCount() != expectedInterfaces) {
            return false;
        } 
        
        device.getDeviceId();
        UsbInterface iface = device.getInterface(0);
        if (iface != null) {
            iface.getId();
        }

        return true;

    }

 

}
