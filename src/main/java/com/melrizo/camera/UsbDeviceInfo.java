/*
 * Snapshot of a UsbDevice: the constructor copies the vendor and product ids, the class triple and
 * the device name once. The getters return those copies.
 */
package com.melrizo.camera;

import android.hardware.usb.UsbDevice;
import android.os.Parcel;
import android.os.Parcelable;

public class UsbDeviceInfo implements Parcelable {
    
    private UsbDevice        device;
    private int              vendorId;
    private int              productId;
    private int              deviceClass;
    private int              deviceSubclass;
    private int              deviceProtocol;
    private String           deviceName;
    private DebugLog         log;
    
    /**
     * Leaves every field null or 0: getDevice and getDeviceName return null and the ids return 0.
     * createFromParcel uses it when the parcel held no device.
     */
    public UsbDeviceInfo() {
        
    }
    
    public UsbDeviceInfo(UsbDevice usbDevice) {
        device = usbDevice;
        vendorId = usbDevice.getVendorId();
        productId = usbDevice.getProductId();
        deviceClass = usbDevice.getDeviceClass();
        deviceSubclass = usbDevice.getDeviceSubclass();
        deviceProtocol = usbDevice.getDeviceProtocol();
        deviceName = usbDevice.getDeviceName();
        log = DebugLog.getInstance();
        // Code 101 reaches DebugLog's ring only when detail logging is on.
        log.recordDetail(101);
    }

    // The parcelable interface
    
    public static final Parcelable.Creator<UsbDeviceInfo> CREATOR = new Parcelable.Creator<UsbDeviceInfo>() {
        
        // Only the UsbDevice travels in the parcel. The other fields are read from it again by the
        // main constructor; an instance that had no device comes back empty.
        public UsbDeviceInfo createFromParcel(Parcel in) {
            UsbDevice device = in.readParcelable(UsbDevice.class.getClassLoader());
            return device == null ? new UsbDeviceInfo() : new UsbDeviceInfo(device);
        }

        public UsbDeviceInfo[] newArray(int size) {
            return new UsbDeviceInfo[size];
        }
    };

    /**
     * 0 declares that the flattened form holds no file descriptors.
     */
    public int describeContents() {
        return 0;
    }

    public void writeToParcel(Parcel out, int flags) {
        // A null device is written as a null parcelable, which readParcelable returns as null on
        // the reading side.
        out.writeParcelable(device, flags);
    }
    
    public UsbDevice getDevice() {
        return device;
    }
    
    public int getVendorId() {
        return vendorId;
    }
    
    public int getProductId() {
        return productId;
    }
    
    public String getDeviceName() {
        return deviceName;
    }
    
}
