package com.melrizo.camera;

import android.content.Context;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbManager;

import java.util.HashMap;

/**
 * One manager for the process. It opens the USB cameras that CameraDeviceFilter accepts, binds a
 * HAL to each opened device, and hands out that device's image and control sides.
 */
public class AlDevManager {
    private static AlDevManager instance;

    private UsbManager usbManager;
    private final DeviceFilter filter = new CameraDeviceFilter();
    private final DebugLog log = DebugLog.getInstance();
    private final HashMap<UsbDeviceInfo, OpenedDevice> opened = new HashMap<UsbDeviceInfo, OpenedDevice>();

    /**
     * Devices are opened through the UsbManager handed in last.
     */
    public static synchronized AlDevManager getInstance(UsbManager usbManager, Context context) {
        if (instance == null) {
            instance = new AlDevManager();
        }
        instance.usbManager = usbManager;
        return instance;
    }

    /**
     * Returns null for a device that is not a camera.
     */
    public UsbDeviceInfo getCamDevice(UsbDevice device) {
        if (device == null || !filter.matches(device)) {
            return null;
        }
        return new UsbDeviceInfo(device);
    }

    public synchronized void initDevice(UsbDeviceInfo info, Context context) throws CameraException {
        log.recordDetail(102);
        UsbDeviceConnection connection = usbManager.openDevice(info.getDevice());
        if (connection == null) {
            throw new CameraException("openDevice fail: " + info.getDeviceName(), 162);
        }

        AlCamHAL hal = new AlCamHAL();
        int status = ErrorCodeMapper.mapErrorCode(hal.open(connection.getFileDescriptor()));
        if (status != 0) {
            connection.close();
            throw new CameraException("open camera fail (" + ErrorStrings.describe(status) + ")", status);
        }
        opened.put(info, new OpenedDevice(connection, hal));
    }

    public synchronized CameraImage getImage(UsbDeviceInfo info) {
        OpenedDevice device = opened.get(info);
        return device == null ? null : new CameraImage(device.hal);
    }

    /**
     * One control per opened device, attached to its HAL until the device is released.
     */
    public synchronized CameraControlBase getCameraControl(UsbDeviceInfo info) {
        OpenedDevice device = opened.get(info);
        if (device == null) {
            return null;
        }
        if (device.control == null) {
            device.control = new CameraControlBase();
            device.control.attach(device.hal);
        }
        return device.control;
    }

    /**
     * Stops any stream and closes the device.
     */
    public synchronized void releaseDevice(UsbDeviceInfo info) {
        log.recordDetail(103);
        OpenedDevice device = opened.remove(info);
        if (device == null) {
            return;
        }
        if (device.control != null) {
            device.control.releaseHal();
        }
        device.hal.stopStream();
        device.hal.close();
        device.connection.close();
    }

    private static class OpenedDevice {
        final UsbDeviceConnection connection;
        final AlCamHAL hal;
        CameraControlBase control;

        OpenedDevice(UsbDeviceConnection connection, AlCamHAL hal) {
            this.connection = connection;
            this.hal = hal;
        }
    }
}
