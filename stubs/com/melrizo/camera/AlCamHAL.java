/*
 * Stand-in for the camera's native HAL and the USB (UVC) camera behind it, which can't be had
 * here. It acts as a small camera: a few stream configs in its own order, real JPEG frames of the
 * started size at about the started frame rate, and the flip (bit 1) and mirror (bit 0)
 * extension-unit values applied to the picture, whose top-left corner carries a white mark.
 * Results are native-style codes: 0, or negatives that ErrorCodeMapper maps.
 */
package com.melrizo.camera;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.concurrent.locks.ReentrantLock;

import javax.imageio.ImageIO;

public class AlCamHAL extends ReentrantLock {
    private static final int ERROR_IO = -1;
    private static final int ERROR_INVALID_PARAM = -2;
    private static final int ERROR_NO_DEVICE = -4;
    private static final int ERROR_BUSY = -6;
    private static final int ERROR_TIMEOUT = -7;
    private static final int ERROR_OVERFLOW = -8;
    private static final int CLOCK_HZ = 1000000;

    private final StreamConfig[] configs = {
            config(6, 640, 480), config(4, 640, 480), config(6, 1280, 720), config(6, 320, 240)};
    private boolean opened;
    private StreamConfig streaming;
    private long startNanos;
    private long nextFrameNanos;
    private int frameCount;
    private byte flip;
    private byte mirror;
    private String pictureKey;
    private byte[] picture;

    private static StreamConfig config(int format, int width, int height) {
        StreamConfig c = new StreamConfig();
        c.streamId = 1;
        c.format = format;
        c.width = width;
        c.height = height;
        c.fps = 30;
        return c;
    }

    public synchronized int open(int fileDescriptor) {
        if (fileDescriptor < 0) {
            return ERROR_NO_DEVICE;
        }
        if (opened) {
            return ERROR_BUSY;
        }
        opened = true;
        return 0;
    }

    public synchronized int close() {
        streaming = null;
        opened = false;
        return 0;
    }

    public StreamConfig[] getStreamConfigs() {
        return configs.clone();
    }

    /**
     * Streams a config the camera offers (same format and size) at the config's frame rate.
     */
    public synchronized int startStream(StreamConfig config) {
        if (!opened) {
            return ERROR_NO_DEVICE;
        }
        if (streaming != null) {
            return ERROR_BUSY;
        }
        for (StreamConfig offered : configs) {
            if (offered.format == config.format && offered.width == config.width
                    && offered.height == config.height && config.fps > 0) {
                streaming = config;
                frameCount = 0;
                startNanos = nextFrameNanos = System.nanoTime();
                return 0;
            }
        }
        return ERROR_INVALID_PARAM;
    }

    public synchronized int stopStream() {
        if (!opened) {
            return ERROR_NO_DEVICE;
        }
        streaming = null;
        return 0;
    }

    /**
     * Waits for the next frame for up to timeoutMs; without a stream it times out.
     */
    public int getFrame(FrameBuffer frame, int timeoutMs) {
        StreamConfig config;
        long waitNanos;
        long stamp = 0;
        int index = 0;
        synchronized (this) {
            if (!opened) {
                return ERROR_NO_DEVICE;
            }
            config = streaming;
            long now = System.nanoTime();
            waitNanos = config == null ? Long.MAX_VALUE : nextFrameNanos - now;
            if (waitNanos <= timeoutMs * 1000000L) {
                index = ++frameCount;
                stamp = Math.max(nextFrameNanos, now);
                nextFrameNanos = stamp + 1000000000L / config.fps;
            }
        }
        if (index == 0) {
            pause(timeoutMs * 1000000L);
            return ERROR_TIMEOUT;
        }
        pause(waitNanos);

        byte[] data = picture(config);
        if (data == null) {
            return ERROR_IO;
        }
        byte[] bytes = frame.getFrameBytes();
        if (bytes == null || data.length > bytes.length) {
            return ERROR_OVERFLOW;
        }
        System.arraycopy(data, 0, bytes, 0, data.length);
        frame.position = data.length;
        frame.frameIndex = index;
        frame.timestamp = (int) ((stamp - startNanos) / (1000000000L / CLOCK_HZ));
        frame.clockRate = CLOCK_HZ;
        return 0;
    }

    public synchronized int XuGetFlip(int unit, byte[] value) {
        value[0] = flip;
        return opened ? 0 : ERROR_NO_DEVICE;
    }

    public synchronized int XuSetFlip(int unit, byte value) {
        flip = value;
        return opened ? 0 : ERROR_NO_DEVICE;
    }

    public synchronized int XuGetMirror(int unit, byte[] value) {
        value[0] = mirror;
        return opened ? 0 : ERROR_NO_DEVICE;
    }

    public synchronized int XuSetMirror(int unit, byte value) {
        mirror = value;
        return opened ? 0 : ERROR_NO_DEVICE;
    }

    private static void pause(long nanos) {
        if (nanos <= 0) {
            return;
        }
        try {
            Thread.sleep(nanos / 1000000L, (int) (nanos % 1000000L));
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /**
     * The picture for the config and the current flip and mirror bits, made again only when one
     * of them changes.
     */
    private synchronized byte[] picture(StreamConfig config) {
        boolean mirrored = (mirror & 1) != 0;
        boolean flipped = (flip & 2) != 0;
        String key = config.format + " " + config.width + "x" + config.height + " " + mirrored + flipped;
        if (!key.equals(pictureKey)) {
            picture = render(config, mirrored, flipped);
            pictureKey = key;
        }
        return picture;
    }

    /**
     * MJPEG: red grows to the right and green downwards, with a white mark in the top-left
     * corner; mirror and flip turn the whole picture. Uncompressed YUY2: a grey frame.
     */
    private static byte[] render(StreamConfig config, boolean mirrored, boolean flipped) {
        int w = config.width;
        int h = config.height;
        if (config.format != 6) {
            byte[] grey = new byte[w * h * 2];
            Arrays.fill(grey, (byte) 0x80);
            return grey;
        }
        int mark = h / 6;
        int[] rgb = new int[w * h];
        for (int y = 0; y < h; y++) {
            int sy = flipped ? h - 1 - y : y;
            for (int x = 0; x < w; x++) {
                int sx = mirrored ? w - 1 - x : x;
                rgb[y * w + x] = (sx < mark && sy < mark) ? 0xFFFFFF
                        : (sx * 255 / w) << 16 | (sy * 255 / h) << 8 | 0x60;
            }
        }
        BufferedImage image = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        image.setRGB(0, 0, w, h, rgb, 0, w);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            ImageIO.write(image, "jpg", out);
        } catch (IOException e) {
            return null;
        }
        return out.toByteArray();
    }
}
