/*
 * Runs the app under Robolectric from start to preview and prints each step. Host attaches a
 * camera, PreviewActivity is set up, USB permission is granted, a preview surface is created, and
 * the decoded picture is saved to target/preview.png. The steps print booleans instead of
 * asserting, so the output shows how far startup got.
 */
package com.melrizo.icamshow;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.File;

import alcor.com.melrizo.icamshow.R;

/**
 * Starts the app under Robolectric with a stand-in camera plugged in: mvn -B test -Dtest=StartApp.
 * It plays only the system's and the user's part, then saves what the preview decoded to
 * target/preview.png.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void run() throws Exception {
        Host.prepareDevice();
        Host.grantStorage();
        UsbDevice camera = Host.plugCamera(0x3894);
        System.out.println("[start] camera plugged in: " + camera.getDeviceName());

        ActivityController<PreviewActivity> controller = Robolectric.buildActivity(PreviewActivity.class).setup();
        PreviewActivity activity = controller.get();
        // A request for USB permission shows up as a receiver registered for Host.USB_PERMISSION.
        boolean asked = shadowOf(Host.app()).hasReceiverForIntent(new Intent(Host.USB_PERMISSION));
        System.out.println("[start] PreviewActivity resumed, USB permission asked: " + asked);

        Host.allowUsb(camera);
        // The other-settings button turning visible is the sign used to tell that the camera
        // opened.
        boolean opened = activity.findViewById(R.id.imageButtonOtherSetting).getVisibility() == View.VISIBLE;
        System.out.println("[start] USB permission granted, camera opened: " + opened);

        CameraPreview preview = activity.findViewById(R.id.cameraSurfaceView);
        Host.createSurface(preview);
        // Streaming counts as started once the take-picture button's background comes from
        // button_camera, waited for up to 2000 ms.
        boolean streaming = Host.waitFor(() -> shadowOf(activity.findViewById(R.id.ButtonTakePic).getBackground())
                .getCreatedFromResId() == R.drawable.button_camera, 2000);
        System.out.println("[start] preview started: " + streaming);
        // A condition that never holds turns this into a plain 3000 ms wait, so frames can reach
        // the preview bitmap.
        Host.waitFor(() -> false, 3000);

        File png = new File("target/preview.png");
        Host.savePng(preview.bitmap, png);
        System.out.println("[start] preview " + preview.bitmap.getWidth() + "x" + preview.bitmap.getHeight()
                + " saved to " + png.getPath());

        // Runs the rest of the lifecycle in order, so teardown happens after the picture is saved.
        controller.pause().stop().destroy();
        System.out.println("[start] activity paused and destroyed");
    }
}
