/*
 * Runs the app's jobs through PreviewActivity under Robolectric: USB permission, preview decoding,
 * snapshots, recording, settings, mirror and flip, detach and pause, and the log and crash-log
 * viewers. Most tests go through startStreaming, which plugs a camera before launch, allows USB,
 * creates the surface and waits until the bitmap is white at (10,10). That white corner mark is
 * how the tests read the frame's orientation. snapshotEnabled, dialogMessage and saved read the
 * state the UI and disk expose. setUp prepares the device before every test, and tearDown destroys
 * whatever activity launch built.
 */
package com.melrizo.icamshow;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.hardware.usb.UsbDevice;
import android.view.View;
import android.widget.ImageButton;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import alcor.com.melrizo.icamshow.R;

/**
 * The app's jobs through PreviewActivity, with the host's part played by Host.
 */
@RunWith(RobolectricTestRunner.class)
public class PreviewJobsTest {
    /**
     * Set by launch. tearDown checks controller for null to tell whether an activity was built.
     */
    private ActivityController<PreviewActivity> controller;
    private PreviewActivity activity;
    private CameraPreview preview;

    @Before
    public void setUp() {
        Host.prepareDevice();
    }

    @After
    public void tearDown() {
        if (controller != null) {
            controller.pause().stop().destroy();
        }
    }

    private void launch() {
        controller = Robolectric.buildActivity(PreviewActivity.class).setup();
        activity = controller.get();
        preview = activity.findViewById(R.id.cameraSurfaceView);
    }

    /** Plugs a camera, starts the app, allows USB and creates the surface; waits for a decoded frame. */
    private UsbDevice startStreaming(int productId) throws Exception {
        UsbDevice camera = Host.plugCamera(productId);
        launch();
        Host.allowUsb(camera);
        Host.createSurface(preview);
        // Five seconds leave time for the camera to open and the first frame to decode on
        // background threads while waitFor keeps the main looper running.
        assertTrue(Host.waitFor(() -> white(preview.bitmap, 10, 10), 5000));
        return camera;
    }

    private void click(int id) {
        activity.findViewById(id).performClick();
        Host.idle();
    }

    /** Opens the settings dialog and finds the view that shows the text. */
    private View inSettings(String text) {
        click(R.id.imageButtonSettings);
        ArrayList<View> found = new ArrayList<>();
        ShadowAlertDialog.getLatestAlertDialog().getWindow().getDecorView()
                .findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
        return found.get(0);
    }

    private static boolean white(Bitmap bitmap, int x, int y) {
        int c = bitmap.getPixel(x, y);
        // Every channel must exceed 220, so near-white pixels count as white despite the loss from
        // decoding compressed frames.
        return Color.red(c) > 220 && Color.green(c) > 220 && Color.blue(c) > 220;
    }

    private int resourceOf(android.graphics.drawable.Drawable drawable) {
        // Robolectric records the resource a drawable was created from, so button states are
        // compared by resource ID rather than by pixels.
        return shadowOf(drawable).getCreatedFromResId();
    }

    private boolean snapshotEnabled() {
        // Only the button_camera background counts as enabled; any other background is read as
        // disabled.
        return resourceOf(activity.findViewById(R.id.ButtonTakePic).getBackground()) == R.drawable.button_camera;
    }

    private static String dialogMessage() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Returns "" when no dialog has been shown or the latest one is no longer showing, so
        // callers can compare text without null checks.
        return dialog != null && dialog.isShowing() ? String.valueOf(shadowOf(dialog).getMessage()) : "";
    }

    private File[] saved(String suffix) {
        File[] files = Host.dcim().listFiles((dir, name) -> name.endsWith(suffix));
        // listFiles returns null while the album folder does not exist; that case becomes an empty
        // array so counts read 0.
        return files == null ? new File[0] : files;
    }

    @Test
    public void crashHandlerWritesLoggerLinesThenTheStackTraceAndCallsThePlatformHandler() throws Exception {
        // The handler set below must be called exactly once for the crash, after the handler
        // installed by onCreate has written its log.
        List<Throwable> platform = new ArrayList<>();
        // the process starts with the platform's handler in place, as on a device
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> platform.add(e));
        Host.app().onCreate();

        Logger.logError("last words");
        Thread crashing = new Thread(() -> {
            throw new IllegalStateException("boom");
        });
        crashing.start();
        crashing.join();

        // The Logger line must come before the stack trace, and words > 0 also requires that
        // something precedes it in the file.
        String log = new String(Files.readAllBytes(new File(Host.dcim(), ".iCamShowCrash.log").toPath()));
        int words = log.indexOf("last words");
        assertTrue(words > 0 && words < log.indexOf("java.lang.IllegalStateException: boom"));
        assertEquals(1, platform.size());
    }

    @Test
    public void noDeviceShowsUntilACameraIsFoundThenStorageAndUsbPermissionAreAsked() {
        launch();
        TextView noDevice = activity.findViewById(R.id.showsNoDevice);
        assertEquals(View.VISIBLE, noDevice.getVisibility());
        // Before any camera is found, no receiver for the USB permission action exists yet.
        assertFalse(shadowOf(Host.app()).hasReceiverForIntent(new Intent(Host.USB_PERMISSION)));

        // The camera is plugged between pause and resume so the scan at resume finds it. The app
        // must then ask for write storage first and register its USB permission receiver.
        controller.pause();
        Host.plugCamera(0x3894);
        controller.resume();

        assertEquals(View.GONE, noDevice.getVisibility());
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        assertTrue(shadowOf(Host.app()).hasReceiverForIntent(new Intent(Host.USB_PERMISSION)));
    }

    @Test
    public void previewDecodesTheDefaultMjpegConfigAndHidesExtraSettingsForOtherProducts() throws Exception {
        // Product 0x1234 streams the default 640x480 MJPEG config, and unlike 0x3894 it leaves the
        // extra-settings button invisible.
        startStreaming(0x1234);

        assertEquals(640, preview.bitmap.getWidth());
        assertEquals(480, preview.bitmap.getHeight());
        // the first frame may still be on its way into the bitmap, row by row
        assertTrue(Host.waitFor(() -> {
            // The lower-right corner must be bright in red and green while the upper right is not
            // white, which tells the frame's orientation apart from a mirrored or flipped one.
            int corner = preview.bitmap.getPixel(630, 470);
            return Color.red(corner) > 200 && Color.green(corner) > 200 && !white(preview.bitmap, 630, 10);
        }, 2000));
        assertTrue(Host.waitFor(this::snapshotEnabled, 2000));
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.imageButtonOtherSetting).getVisibility());
    }

    @Test
    public void snapshotWritesDistinctJpegsAndNeedsStoragePermission() throws Exception {
        Host.grantStorage();
        startStreaming(0x3894);

        // Two clicks in a row must give two JPEG files, so each snapshot needs a name of its own.
        click(R.id.ButtonTakePic);
        click(R.id.ButtonTakePic);
        File[] shots = saved(".jpeg");
        assertEquals(2, shots.length);
        Bitmap shot = BitmapFactory.decodeFile(shots[0].getPath());
        assertEquals(640, shot.getWidth());
        assertEquals("Picture saved", ShadowToast.getTextOfLatestToast());

        // Once write permission is revoked, a snapshot only shows the permission message and
        // writes nothing.
        shadowOf(Host.app()).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        click(R.id.ButtonTakePic);
        assertEquals("No Permission to Access Storage", dialogMessage());
        assertEquals(2, saved(".jpeg").length);
    }

    @Test
    public void recordWritesTheEncodedSamplesAndLowDiskSpaceStopsIt() throws Exception {
        Host.grantStorage();
        startStreaming(0x3894);
        ImageButton record = activity.findViewById(R.id.ButtonRecord);

        click(R.id.ButtonRecord);
        assertEquals(R.drawable.pause, resourceOf(record.getDrawable()));
        // The condition never holds, so this keeps the looper running for 1.5 s while frames are
        // recorded.
        Host.waitFor(() -> false, 1500);
        click(R.id.ButtonRecord);
        assertTrue(Host.waitFor(() -> "Video record saved".equals(ShadowToast.getTextOfLatestToast()), 8000));
        File[] videos = saved(".mp4");
        assertEquals(1, videos.length);
        // The name must be eight digits, an underscore and six digits, followed by .mp4.
        assertTrue(videos[0].getName().matches("\\d{8}_\\d{6}\\.mp4"));
        // At least one full 640x480 YUV420 frame: 640 * 480 * 3 / 2 = 460800 bytes.
        assertTrue(videos[0].length() >= 640 * 480 * 3 / 2);
        // each sample is a YUV frame: its first luma byte is the picture's white corner mark
        assertTrue((Files.readAllBytes(videos[0].toPath())[0] & 0xFF) > 230);
        assertEquals(R.drawable.video_record_red, resourceOf(record.getDrawable()));

        // With only 50 MB free, the new recording must be stopped with the space warning, and the
        // recorded part must still be saved.
        Host.setFreeSpaceMb(50);
        int toasts = ShadowToast.shownToastCount();
        Host.waitFor(() -> false, 1100);
        click(R.id.ButtonRecord);
        assertTrue(Host.waitFor(() -> dialogMessage().startsWith("Not enough free space 50"), 5000));
        assertTrue(Host.waitFor(() -> ShadowToast.shownToastCount() > toasts
                && "Video record saved".equals(ShadowToast.getTextOfLatestToast()), 8000));
    }

    @Test
    public void encoderWritesTheFirstFrameAndTakesItFromALongerReusedArray() throws Exception {
        // At 320x240 the frame length is 115200 bytes. The array is one byte longer than a
        // 1280x720 frame, 1382401 bytes, so feedFrame must take only length bytes from its start.
        H264Encoder encoder = new H264Encoder();
        encoder.start(encoder.chooseColorFormat(), 320, 240, 1000000);
        int length = 320 * 240 * 3 / 2;
        byte[] frame = new byte[1280 * 720 * 3 / 2 + 1];
        Arrays.fill(frame, 0, length, (byte) 7);

        // The file must be exactly one frame long and start with the filled byte 7, because the
        // Host encoder passes its input through as the sample.
        assertEquals(0, encoder.feedFrame(0, frame, length, 0));
        Thread.sleep(500);
        encoder.stop();
        File[] videos = saved(".mp4");
        assertEquals(1, videos.length);
        assertEquals(length, videos[0].length());
        assertEquals(7, Files.readAllBytes(videos[0].toPath())[0]);
    }

    @Test
    public void settingsListsSortedMjpegSizesRestartsAtTheChosenOneAndTheNextOpenRestoresIt() throws Exception {
        UsbDevice camera = startStreaming(0x3894);

        click(R.id.imageButtonSettings);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        Spinner spinner = dialog.findViewById(R.id.SpinnerResolution);
        List<Object> names = new ArrayList<>();
        for (int i = 0; i < spinner.getCount(); i++) {
            names.add(spinner.getItemAtPosition(i));
        }
        // Only MJPEG sizes are offered, in ascending order, with index 1, 640x480, selected; while
        // the dialog is open the snapshot button turns disabled.
        assertEquals(List.of("MJPEG 320x240", "MJPEG 640x480", "MJPEG 1280x720"), names);
        assertEquals(1, spinner.getSelectedItemPosition());
        assertTrue(Host.waitFor(() -> !snapshotEnabled(), 3000));

        // Choosing 1280x720 and cancelling restarts the stream at that size and stores WIDTH 1280
        // in the preferences file 58f3894.
        spinner.setSelection(2);
        dialog.cancel();
        assertTrue(Host.waitFor(() -> preview.bitmap.getWidth() == 1280 && white(preview.bitmap, 10, 10), 5000));
        assertEquals(1280, Host.app().getSharedPreferences("58f3894", 0).getInt("WIDTH", 0));

        // Pausing and resuming reopens the camera, and the 720 height shows the saved size is used
        // instead of the 640x480 default.
        controller.pause();
        controller.resume();
        Host.allowUsb(camera);
        assertTrue(Host.waitFor(this::snapshotEnabled, 3000));
        assertEquals(720, preview.bitmap.getHeight());
    }

    @Test
    public void mirrorAndFlipToggleTheCameraBitsSeenInItsFrames() throws Exception {
        startStreaming(0x3894);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.imageButtonOtherSetting).getVisibility());
        click(R.id.imageButtonOtherSetting);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.imageButtonMirror).getVisibility());

        // The white mark starts at (10,10). Mirror moves it to (630,10), flip then moves it to
        // (630,470), and mirror again brings it to (10,470), so each button changes one axis.
        click(R.id.imageButtonMirror);
        assertTrue(Host.waitFor(() -> white(preview.bitmap, 630, 10) && !white(preview.bitmap, 10, 10), 3000));
        click(R.id.imageButtonFlip);
        assertTrue(Host.waitFor(() -> white(preview.bitmap, 630, 470) && !white(preview.bitmap, 630, 10), 3000));
        click(R.id.imageButtonMirror);
        assertTrue(Host.waitFor(() -> white(preview.bitmap, 10, 470) && !white(preview.bitmap, 630, 470), 3000));
    }

    @Test
    public void detachAndPauseCloseTheCameraAndResumeReopensIt() throws Exception {
        Host.grantStorage();
        UsbDevice camera = startStreaming(0x3894);

        // Unplugging shows the no-device label and disables snapshots; a snapshot click then saves
        // nothing.
        Host.unplug(camera);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.showsNoDevice).getVisibility());
        assertTrue(Host.waitFor(() -> !snapshotEnabled(), 2000));
        click(R.id.ButtonTakePic);
        assertEquals(0, saved(".jpeg").length);

        // Plugging in again does not reopen the camera by itself: it takes the scan at resume and
        // another permission broadcast.
        Host.plugCamera(0x3894);
        controller.pause();
        controller.resume();
        Host.allowUsb(camera);
        assertTrue(Host.waitFor(this::snapshotEnabled, 3000));

        // Pausing alone must also close the camera, and resuming with permission must bring the
        // stream back.
        controller.pause();
        assertTrue(Host.waitFor(() -> !snapshotEnabled(), 2000));
        click(R.id.ButtonTakePic);
        assertEquals(0, saved(".jpeg").length);
        controller.resume();
        Host.allowUsb(camera);
        assertTrue(Host.waitFor(this::snapshotEnabled, 3000));
    }

    @Test
    public void logcatDialogShowsTheAppsLogAndClearsIt() throws Exception {
        launch();
        inSettings("Log").performClick();
        Host.idle();

        Dialog logs = ShadowDialog.getLatestDialog();
        TextView text = logs.findViewById(R.id.logTextView);
        // The dialog shows log lines containing EnumDev. Its positive button clears the log, which
        // is checked by reading the file named by the LOGCAT_FILE environment variable until
        // EnumDev is gone.
        assertTrue(text.getText().toString().contains("EnumDev"));

        ((AlertDialog) logs).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Host.idle();
        assertTrue(Host.waitFor(() -> !logcat().contains("EnumDev"), 2000));
    }

    private static String logcat() {
        try {
            // A read failure becomes an AssertionError, so it shows as a test failure.
            return new String(Files.readAllBytes(new File(System.getenv("LOGCAT_FILE")).toPath()));
        } catch (java.io.IOException e) {
            throw new AssertionError(e);
        }
    }

    @Test
    public void eightTimedTapsOnTheVersionOpenTheCrashLogViewer() throws Exception {
        launch();
        View version = inSettings(activity.getString(R.string.app_version));

        // After eight taps 300 ms apart no activity has started; one more tap opens the hidden
        // crash log in the album folder with the platform HTML viewer.
        for (int tap = 0; tap < 8; tap++) {
            version.performClick();
            Thread.sleep(300);
        }
        assertNull(shadowOf(activity).getNextStartedActivity());
        version.performClick();
        Intent viewer = shadowOf(activity).getNextStartedActivity();
        assertEquals("com.android.htmlviewer.HTMLViewerActivity", viewer.getComponent().getClassName());
        assertTrue(viewer.getData().getPath().endsWith("/DCIM/iCamShow/.iCamShowCrash.log"));
    }

    @Test
    public void anErrorEventShowsTheWarningAndStopsPreview() throws Exception {
        UsbDevice camera = Host.plugCamera(0x3894);
        // a saved size the camera does not offer
        Host.app().getSharedPreferences("58f3894", 0).edit().putInt("FORMAT", 6).putInt("WIDTH", 800)
                .putInt("HEIGHT", 600).putInt("FRAMRATE", 30).commit();
        // The saved 800x600 MJPEG size is not offered by the camera, so starting fails. The error
        // dialog must show, snapshots must stay disabled, and the saved HEIGHT must stay 600.
        launch();
        Host.allowUsb(camera);

        assertTrue(dialogMessage().startsWith("Fail to start camera"));
        assertFalse(snapshotEnabled());
        assertEquals(600, Host.app().getSharedPreferences("58f3894", 0).getInt("HEIGHT", 0));
    }

    @Test
    public void anOrientationChangeReLaysThePreview() throws Exception {
        startStreaming(0x3894);
        float[] values = new float[9];
        preview.matrix.getValues(values);
        // In portrait the preview matrix scales the 640-wide frame by 0.5 on X.
        assertEquals(0.5f, values[Matrix.MSCALE_X], 0.01f);

        RuntimeEnvironment.setQualifiers("+land");
        controller.configurationChange(new Configuration(Host.app().getResources().getConfiguration()));

        preview.matrix.getValues(values);
        // After the change to landscape the X scale must be 320/480, about 0.667, and the same
        // activity instance must remain, so the change is handled without recreating it.
        assertEquals(320f / 480f, values[Matrix.MSCALE_X], 0.01f);
        assertTrue(activity == controller.get());
    }
}
