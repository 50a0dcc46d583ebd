/*
 * Plays the Android system and the user around the app in Robolectric tests. It sets up storage,
 * codecs and disk space through shadows, plugs and unplugs a USB camera, sends the broadcasts the
 * app listens for, and drives the main looper. Tests call prepareDevice before launching an
 * activity, and plugCamera before allowUsb, because the permission broadcast names a device the
 * USB shadow must already list. Every helper is static and acts on the single Robolectric
 * application, so calls within one test build on each other.
 */
package com.melrizo.icamshow;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.os.Environment;
import android.os.Looper;
import android.os.Parcelable;
import android.view.SurfaceHolder;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaCodecList;
import org.robolectric.shadows.ShadowStatFs;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;

/**
 * The Android host's part under Robolectric, shared by the start and the tests: what the system
 * and the user do around the app. The app's own classes are never created here.
 */
public final class Host {
    /**
     * Must equal the action the app's permission receiver filters on; the tests check for a
     * receiver using this exact string, and allowUsb broadcasts it.
     */
    public static final String USB_PERMISSION = "com.melrizo.USB_PERMISSION";
    /**
     * The same name registers the codec info and attaches the encoder behaviour, so the two
     * registrations must match.
     */
    private static final String ENCODER = "host.avc.encoder";

    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /**
     * A device as the app expects it: DCIM on external storage, an H.264 encoder taking YUV420
     * planar and semi-planar frames up to 1280x720, and free disk space.
     */
    public static void prepareDevice() {
        // Points the public directories at the external storage root, so the DCIM folder, and with
        // it dcim(), resolves under that root.
        ShadowEnvironment.setExternalStoragePublicDirectory(Environment.getExternalStorageDirectory().toPath());
        MediaFormat format = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, 1280, 720);
        ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName(ENCODER).setIsEncoder(true)
                .setCapabilities(MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder()
                        .setMediaFormat(format).setIsEncoder(true)
                        .setColorFormats(new int[]{MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Planar,
                                MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar})
                        .build())
                .build());
        // One YUV420 frame at 1280x720: 921600 luma bytes plus half that again, 1382400 in all. It
        // is used for both the input and output buffer sizes, so the largest frame fits.
        int frameSize = 1280 * 720 * 3 / 2;
        // the stand-in encoder passes each frame through as its sample
        ShadowMediaCodec.addEncoder(ENCODER, new ShadowMediaCodec.CodecConfig(frameSize, frameSize,
                (in, out) -> out.put(in)));
        // Starts with 2048 MB free; tests lower this later through setFreeSpaceMb to reach the
        // low-space path.
        setFreeSpaceMb(2048);
    }

    public static void setFreeSpaceMb(int mb) {
        // The product is computed in long because 2048 MB is 2147483648 bytes, one more than
        // Integer.MAX_VALUE.
        int blocks = (int) (mb * 1048576L / ShadowStatFs.BLOCK_SIZE);
        // The total is twice the free count, and free equals available, so the disk always reports
        // half full.
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), blocks * 2, blocks, blocks);
    }

    public static void grantStorage() {
        // Grants both storage permissions. Tests that check the denial path revoke write access
        // afterwards.
        shadowOf(app()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE);
    }

    public static File dcim() {
        // The album folder the app saves into and the gallery lists. It is not created here, so
        // callers call mkdirs when they need it to exist.
        return new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "iCamShow");
    }

    public static UsbManager usbManager() {
        return (UsbManager) app().getSystemService(android.content.Context.USB_SERVICE);
    }

    /**
     * Plugs in a UVC camera: class 0xEF/0x02/0x01 with six interfaces.
     */
    public static UsbDevice plugCamera(int productId) {
        // Six interfaces with no endpoints. The first two get class 0x0E and the rest 0x01, and
        // the subclass alternates between 1 and 2 with the index's parity.
        UsbInterface[] interfaces = new UsbInterface[6];
        for (int i = 0; i < interfaces.length; i++) {
            interfaces[i] = new UsbInterface(i, 0, "UVC", i < 2 ? 0x0E : 0x01, i % 2 + 1, 0);
            interfaces[i].setEndpoints(new Parcelable[0]);
        }
        UsbConfiguration configuration = new UsbConfiguration(1, "camera", 0x80, 250);
        configuration.setInterfaces(interfaces);
        // The device path ends in the product ID's low three bits. Both 0x3894 and 0x1234 give 4,
        // so either camera shows up as /dev/bus/usb/001/004.
        UsbDevice device = new UsbDevice.Builder("/dev/bus/usb/001/00" + (productId & 7), 0x058F, productId,
                0xEF, 0x02, 0x01, "Host", "USB Camera", "1.00", new UsbConfiguration[]{configuration},
                "0001", false, false, false, false, true)
                .build(new IUsbSerialReader.Stub() {
                    @Override
                    public String getSerial(String packageName) {
                        return "0001";
                    }
                });
        // The second argument grants USB permission in the shadow, so openDevice can succeed once
        // the app goes ahead after allowUsb.
        shadowOf(usbManager()).addOrUpdateUsbDevice(device, true);
        return device;
    }

    /** The user allows the app's USB permission request. */
    public static void allowUsb(UsbDevice device) {
        // Sent with the granted extra set to true. The looper is then idled, so the receiver has
        // run before the caller continues.
        app().sendBroadcast(new Intent(USB_PERMISSION).putExtra(UsbManager.EXTRA_DEVICE, device)
                .putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, true));
        idle();
    }

    public static void unplug(UsbDevice device) {
        // The device is removed before the detach is announced, so a receiver that rescans already
        // finds it gone.
        shadowOf(usbManager()).removeUsbDevice(device);
        app().sendBroadcast(new Intent(UsbManager.ACTION_USB_DEVICE_DETACHED)
                .putExtra(UsbManager.EXTRA_DEVICE, device));
        idle();
    }

    public static void createSurface(CameraPreview view) {
        // Calls surfaceCreated on every callback registered on the view's fake holder, as the
        // system does when a surface appears.
        for (SurfaceHolder.Callback callback : shadowOf(view).getFakeSurfaceHolder().getCallbacks()) {
            callback.surfaceCreated(view.getHolder());
        }
    }

    public static void idle() {
        // Runs every task currently due on the main looper; threads started by the app are not
        // stopped or waited for.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the condition holds or the time is up. */
    public static boolean waitFor(BooleanSupplier condition, long millis) throws InterruptedException {
        // Polls every 20 ms, idling the looper before each check so that posted UI work can make
        // the condition true. With a condition that is always false, it becomes a timed wait that
        // keeps the main looper running.
        long end = System.currentTimeMillis() + millis;
        while (true) {
            idle();
            if (condition.getAsBoolean()) {
                return true;
            }
            if (System.currentTimeMillis() > end) {
                return false;
            }
            Thread.sleep(20);
        }
    }

    /**
     * Copies the ARGB pixels into an RGB BufferedImage, which drops alpha, then writes a PNG with
     * ImageIO. The file must have a parent folder, which is created first.
     */
    public static void savePng(Bitmap bitmap, File file) throws IOException {
        int w = bitmap.getWidth();
        int h = bitmap.getHeight();
        int[] pixels = new int[w * h];
        bitmap.getPixels(pixels, 0, w, 0, 0, w, h);
        BufferedImage image = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        image.setRGB(0, 0, w, h, pixels, 0, w);
        file.getParentFile().mkdirs();
        ImageIO.write(image, "png", file);
    }
}
