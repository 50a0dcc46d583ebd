/*
 * Checks the camera layer under Robolectric against a camera that Host registers with the shadow
 * USB manager. The tests cover how ErrorCodeMapper folds native results into statuses, how
 * ExtensionController flips the mirror and flip bits through the device's shared control, and how
 * releasing a device detaches its HAL. Host must plug the camera before AlDevManager opens it. The
 * second test releases the device at the end because AlDevManager is a process-wide singleton
 * whose opened map would otherwise still hold the entry.
 */
package com.melrizo.camera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;

import android.hardware.usb.UsbDevice;

import com.melrizo.icamshow.ExtensionController;
import com.melrizo.icamshow.Host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Rules of the camera layer: status codes, the extension-unit bit toggles and releasing a device.
 */
@RunWith(RobolectricTestRunner.class)
public class CameraLayerTest {

    /**
     * The mapping is many-to-one. Four different native codes all land on 198, which ErrorStrings
     * calls "I/O error". Codes outside the table, positive or negative, end at 255.
     */
    @Test
    public void errorCodeMapperFoldsNativeCodesIntoStatuses() {
        assertEquals(0, ErrorCodeMapper.mapErrorCode(0));
        for (int code : new int[]{-1, -9, -10, -30}) {
            assertEquals(198, ErrorCodeMapper.mapErrorCode(code));
        }
        assertEquals(193, ErrorCodeMapper.mapErrorCode(-4));
        assertEquals(164, ErrorCodeMapper.mapErrorCode(-7));
        assertEquals(148, ErrorCodeMapper.mapErrorCode(-131));
        assertEquals(178, ErrorCodeMapper.mapErrorCode(-701));
        assertEquals(255, ErrorCodeMapper.mapErrorCode(-99));
        assertEquals(255, ErrorCodeMapper.mapErrorCode(5));
        assertEquals(255, ErrorCodeMapper.mapErrorCode(-1000));
    }

    @Test
    public void extensionControllerTogglesOnlyItsBitAndFailsWhileTheHalIsBusy() throws Exception {
        UsbDevice device = Host.plugCamera(0x3894);
        AlDevManager manager = AlDevManager.getInstance(Host.usbManager(), Host.app());
        UsbDeviceInfo info = manager.getCamDevice(device);
        manager.initDevice(info, Host.app());
        CameraControlBase control = manager.getCameraControl(info);
        ExtensionController extension = new ExtensionController(manager, info);
        byte[] value = new byte[1];

        // After 3 is written, getMirror reads back 0 and then 1, and getFlip reads 0 and then 2.
        // Each toggle therefore works on one bit: the mirror bit reads as 1 and the flip bit as 2.
        control.setMirror((byte) 3);
        extension.toggleMirror();
        control.getMirror(value);
        assertEquals(0, value[0]);
        extension.toggleMirror();
        control.getMirror(value);
        assertEquals(1, value[0]);

        control.setFlip((byte) 3);
        extension.toggleFlip();
        control.getFlip(value);
        assertEquals(0, value[0]);
        extension.toggleFlip();
        control.getFlip(value);
        assertEquals(2, value[0]);

        // Taking the HAL lock from another thread makes the HAL busy for the calls below.
        // toggleMirror fails while reading the current state, and setFlip returns 163, which
        // ErrorStrings names "device busy". The unlock runs on the same executor thread, inside
        // finally, so a failed assertion still frees the HAL before the release.
        ExecutorService other = Executors.newSingleThreadExecutor();
        other.submit(() -> control.hal.lock()).get();
        try {
            assertEquals("Fail to get mirror status",
                    assertThrows(CameraException.class, extension::toggleMirror).getMessage());
            assertEquals(163, control.setFlip((byte) 0));
        } finally {
            other.submit(() -> control.hal.unlock()).get();
            other.shutdown();
        }
        // releaseDevice calls releaseHal on the control, which clears its hal field, and removes
        // the entry from the opened map, so getImage then returns null.
        manager.releaseDevice(info);
        assertNull(control.hal);
        assertNull(manager.getImage(info));
    }

    /**
     * releaseHal must leave hal null when one was bound, and must return without throwing when
     * none was, on each of the three holder types.
     */
    @Test
    public void halHoldersReleaseWhetherOrNotAHalIsBound() {
        CameraHalHolder bound = new CameraHalHolder();
        bound.hal = new AlCamHAL();
        bound.releaseHal();
        assertNull(bound.hal);
        new CameraHalHolder().releaseHal();
        new HalHolder().releaseHal();
        new HalStateHolder().releaseHal();
    }
}
