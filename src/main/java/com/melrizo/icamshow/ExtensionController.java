/*
 * Toggles the camera's flip and mirror settings through the control object that the device manager
 * returns for one USB device. Each toggle reads the current value into a one-byte array, inverts
 * one bit and writes the value back. A nonzero error code from either call is logged with its
 * description and thrown as CameraException, so a failed read never leads to a write.
 */
package com.melrizo.icamshow;

import com.melrizo.camera.AlDevManager;
import com.melrizo.camera.CameraControlBase;
import com.melrizo.camera.CameraException;
import com.melrizo.camera.ErrorStrings;
import com.melrizo.camera.UsbDeviceInfo;

public class ExtensionController {

    private CameraControlBase xuControl;

    public ExtensionController(AlDevManager devMgr, UsbDeviceInfo device) {

        this.xuControl = devMgr.getCameraControl(device);
    }

    public void toggleFlip() throws CameraException {

        int error;
        byte[] value = new byte[]{0x00};

        error = xuControl.getFlip(value);
        if (error != 0) {

            Logger.logError(" XuGetFlip exception(" + ErrorStrings.describe(error) + ")");
            throw new CameraException("Fail to get flip status");
        }

        // A read of 0 gives ~0 & 2 = 2 and a read of 2 gives 0; all other bits are cleared.
        value[0] = (byte) (~value[0] & 2);

        error = xuControl.setFlip(value[0]);
        if (error != 0) {

            final String errMsg = ErrorStrings.describe(error);
            Logger.logError(" XuSetFlip exception (" + errMsg + ")");
            throw new CameraException("Fail to set flip status:" + errMsg);
        }
    }

    public void toggleMirror() throws CameraException {

        int error;
        byte[] value = new byte[]{0x00};

        error = xuControl.getMirror(value);
        if (error != 0) {

            Logger.logError(" XuGetMirror exception(" + ErrorStrings.describe(error) + ")");
            throw new CameraException("Fail to get mirror status");
        }

        // A read of 0 gives 1 and a read of 1 gives 0; only bit 0 survives.
        value[0] = (byte) (1 & ~value[0]);

        error = xuControl.setMirror(value[0]);
        if (error != 0) {

            Logger.logError(" XuSetMirror exception(" + ErrorStrings.describe(error) + ")");
            throw new CameraException("Fail to set mirror status");
        }
    }
}
