/*
 * Checks JpegDecoder against JPEGs that the test builds with ImageIO. It covers decoding to an
 * ARGB bitmap (codec type 2) and to YUV 4:2:0 in planar and semi-planar layouts (codec type 1).
 * Each test opens one codec type at a fixed size with initCodec and expects 0 for good input. A
 * corrupt stream, a wrong image size or too small an output must give a non-zero result. The test
 * then closes that type. Colour checks allow a tolerance of 4 because JPEG is lossy.
 */
package com.melrizo.jpegdecoder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import android.graphics.Bitmap;
import android.graphics.Color;

import com.melrizo.icamshow.Host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.util.Arrays;

import javax.imageio.ImageIO;

/**
 * libAlJpeg through JpegDecoder: JPEG to Bitmap (type 2) and to YUV 4:2:0 (type 1).
 */
@RunWith(RobolectricTestRunner.class)
public class JpegDecoderTest {

    /** Left half red, right half blue. */
    private static byte[] jpeg(int w, int h, int left, int right) throws Exception {
        BufferedImage image = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                // Columns below w / 2 take the left colour; for w = 32 that is x 0 to 15.
                image.setRGB(x, y, x < w / 2 ? left : right);
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "jpg", out);
        return out.toByteArray();
    }

    private static void assertNear(int expected, int actual) {
        // The ints widen to doubles, so the delta of 4 applies.
        assertEquals(expected, actual, 4);
    }

    @Test
    public void decodesIntoTheBitmapWithItsColoursAndRejectsACorruptJpeg() throws Exception {
        byte[] data = jpeg(32, 16, 0xFF0000, 0x0000FF);
        Bitmap bitmap = Bitmap.createBitmap(32, 16, Bitmap.Config.ARGB_8888);
        JpegDecoder decoder = new JpegDecoder();
        assertEquals(0, decoder.initCodec((byte) 2, 32, 16));

        assertEquals(0, decoder.decodeToBitmap(data, data.length, bitmap));
        // Pixels at x 4 and 28 lie well inside each half, away from the blended border at x 16.
        int red = bitmap.getPixel(4, 8);
        int blue = bitmap.getPixel(28, 8);
        assertNear(255, Color.alpha(red));
        assertNear(254, Color.red(red));
        assertNear(0, Color.blue(red));
        assertNear(0, Color.red(blue));
        assertNear(254, Color.blue(blue));

        byte[] corrupt = Arrays.copyOf(data, data.length);
        // Overwrites bytes 2 to 39 with 0x55, spoiling the headers that follow the two-byte
        // start-of-image marker.
        Arrays.fill(corrupt, 2, 40, (byte) 0x55);
        assertNotEquals(0, decoder.decodeToBitmap(corrupt, corrupt.length, bitmap));
        // A valid JPEG is still refused because it is 16x16 and the codec was set up for 32x16.
        byte[] other = jpeg(16, 16, 0, 0);
        assertNotEquals(0, decoder.decodeToBitmap(other, other.length, bitmap));
        decoder.closeCodec((byte) 2);
    }

    @Test
    public void decodesIntoPlanarAndSemiPlanarYuv420OfTheRightSizeAndValues() throws Exception {
        Host.prepareDevice();
        int w = 32;
        int h = 16;
        int luma = w * h;
        // In 4:2:0 each chroma plane is a quarter of luma: 512 / 4 = 128 bytes.
        int chroma = luma / 4;
        byte[] data = jpeg(w, h, 0xC86432, 0xC86432);
        JpegDecoder decoder = new JpegDecoder();
        assertEquals(0, decoder.initCodec((byte) 1, w, h));

        // BT.601 full range for (200, 100, 50): Y 124, U 86, V 182
        byte[] planar = new byte[luma + 2 * chroma + 10];
        // Format 19 gives Y, then all U, then all V; the 10 extra bytes show that only luma + 2 *
        // chroma = 768 bytes are written.
        assertEquals(0, decoder.decodeToYuv(data, data.length, planar, planar.length, 19, 0));
        assertNear(124, planar[luma - 1] & 0xFF);
        assertNear(86, planar[luma] & 0xFF);
        assertNear(86, planar[luma + chroma - 1] & 0xFF);
        assertNear(182, planar[luma + chroma] & 0xFF);
        assertEquals(0, planar[luma + 2 * chroma]);

        byte[] semiPlanar = new byte[luma + 2 * chroma];
        // Format 21 follows luma with interleaved U, V pairs, so offset luma holds U, luma + 1
        // holds V, and the last byte is V.
        assertEquals(0, decoder.decodeToYuv(data, data.length, semiPlanar, semiPlanar.length, 21, 0));
        assertNear(124, semiPlanar[0] & 0xFF);
        assertNear(86, semiPlanar[luma] & 0xFF);
        assertNear(182, semiPlanar[luma + 1] & 0xFF);
        assertNear(182, semiPlanar[luma + 2 * chroma - 1] & 0xFF);

        // Output space one byte short of 768 is refused, and so are 64 zero bytes, which are not a
        // JPEG.
        assertNotEquals(0, decoder.decodeToYuv(data, data.length, semiPlanar, semiPlanar.length - 1, 21, 0));
        assertNotEquals(0, decoder.decodeToYuv(new byte[64], 64, semiPlanar, semiPlanar.length, 21, 0));
        decoder.closeCodec((byte) 1);
    }
}
