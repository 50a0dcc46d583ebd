/*
 * Checks the rules that the app's helpers keep, one test each: how StreamConfigList filters and
 * orders configs, how FrameCache copies a frame in and out under a name, how Logger's ring index
 * wraps, how BufferPool and FrameBufferPool trim and hand out buffers, and how JpegRecorder's
 * frame thread derives frame durations. Most tests build their own objects. The Logger test works
 * on Logger's static buffer and index. The FrameCache test uses the shared instance and destroys
 * its entry at the end.
 */
package com.melrizo.icamshow;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.melrizo.camera.CameraException;
import com.melrizo.camera.FrameBuffer;
import com.melrizo.camera.StreamConfig;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.ByteBuffer;
import java.util.Arrays;

/**
 * Rules the jobs rest on: the resolution list, the frame cache, the log ring, the buffer pool
 * and the recorder's frame durations.
 */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {

    /**
     * Sets only format, size and frame rate; other fields keep their defaults.
     */
    private static StreamConfig config(int format, int width, int height, int fps) {
        StreamConfig c = new StreamConfig();
        c.format = format;
        c.width = width;
        c.height = height;
        c.fps = fps;
        return c;
    }

    @Test
    public void streamConfigListKeepsOneFormatSortedByAreaAndFindsConfigsByKey() {
        StreamConfig slow = config(6, 640, 480, 15);
        // The format-4 config is left out because the list is built for format 6; two 640x480
        // configs share one name, and the later 15 fps one is the config the map keeps.
        StreamConfigList list = new StreamConfigList(Arrays.asList(config(6, 640, 480, 30), config(4, 320, 240, 30),
                config(6, 1280, 720, 30), config(6, 320, 240, 30), slow).iterator(), 6);

        // Names come out by area (76800, 307200, 921600), not in input order.
        assertArrayEquals(new String[]{"MJPEG 320x240", "MJPEG 640x480", "MJPEG 1280x720"}, list.getNames());
        assertTrue(list.getConfigMap().get("MJPEG 640x480") == slow);
        // Lookup ignores fps: a 5 fps 1280x720 config still finds index 2, while an unlisted size
        // or another format gives -1.
        assertEquals(2, list.indexOfConfig(config(6, 1280, 720, 5)));
        assertEquals(-1, list.indexOfConfig(config(6, 800, 600, 30)));
        assertEquals(-1, list.indexOfConfig(config(4, 320, 240, 30)));
    }

    @Test
    public void frameCacheHandsEachFrameOutOnceAndRefusesAnOversizeFrame() throws Exception {
        FrameCache cache = FrameCache.getInstance();
        // The entry is keyed by the name "rules", which every push and pull below also names.
        cache.createEntry("rules", config(6, 4, 2, 30));
        FrameBuffer frame = new FrameBuffer(config(6, 4, 2, 30));
        frame.getFrameBytes()[9] = 42;
        // Only the first position bytes form the frame, so byte 9 is the last of the ten that are
        // copied.
        frame.position = 10;
        frame.frameIndex = 7;
        frame.timestamp = 1234;
        frame.clockRate = 1000000;
        cache.pushFrame("rules", frame);

        FrameBuffer out = new FrameBuffer(config(6, 4, 2, 30));
        cache.pullFrame("rules", out);
        assertEquals(10, out.position);
        assertEquals(42, out.getFrameBytes()[9]);
        assertEquals(7, out.frameIndex);
        assertEquals(1234, out.timestamp);
        assertEquals(1000000, out.clockRate);
        // With no new push, the second pull leaves out untouched, so position stays at this marker
        // value of 3.
        out.position = 3;
        cache.pullFrame("rules", out);
        assertEquals(3, out.position);

        // An 8x2 frame of 20 bytes does not fit the entry made for 4x2, so the push throws and the
        // next pull still finds nothing.
        FrameBuffer big = new FrameBuffer(config(6, 8, 2, 30));
        big.position = 20;
        assertThrows(CameraException.class, () -> cache.pushFrame("rules", big));
        cache.pullFrame("rules", out);
        assertEquals(3, out.position);
        cache.destroyEntry("rules");
        // After destroyEntry, a pull on the name sets position to 0 instead of throwing.
        cache.pullFrame("rules", out);
        assertEquals(0, out.position);
    }

    @Test
    public void loggerRingWrapsToSlotOneAfterAMarkerAndSkipsVerbose() {
        // Starts from whatever index earlier logging left and fills with errors until the index
        // sits on the last slot.
        while (Logger.bufferIndex != Logger.logBuffer.length - 1) {
            Logger.logError("fill");
        }
        // Verbose messages are not stored, so the index does not move.
        Logger.logVerbose("not recorded");
        assertEquals(Logger.logBuffer.length - 1, Logger.bufferIndex);
        // Writing the last slot (149, so the ring holds 150) moves the index to 1, not 0: slot 0
        // gets a line starting with U+2550, and the next message goes into slot 1.
        Logger.logError("last slot");
        assertEquals(1, Logger.bufferIndex);
        assertTrue(Logger.logBuffer[149].endsWith("last slot"));
        assertTrue(Logger.logBuffer[0].startsWith("\u2550"));
        Logger.logWarn("after wrap");
        assertTrue(Logger.logBuffer[1].endsWith("after wrap"));
    }

    @Test
    public void bufferPoolTrimsTheSmallestBuffersDownToEight() throws Exception {
        // Nine buffers of 10 to 90 bytes go straight into the pool's list, and the pool is given
        // up to 4000 ms to trim them to eight.
        BufferPool pool = new BufferPool(100);
        for (int size = 1; size <= 9; size++) {
            pool.buffers.add(ByteBuffer.allocate(size * 10));
        }
        assertTrue(Host.waitFor(() -> pool.buffers.size() == 8, 4000));
        for (ByteBuffer b : pool.buffers) {
            assertTrue(b.capacity() >= 40);
        }
        // release leaves the list empty.
        pool.release();
        assertTrue(pool.buffers.isEmpty());
    }

    @Test
    public void frameBufferPoolHandsOutEachOfItsBuffersThenNull() {
        // Three buffers of two bytes: the fourth acquire finds none left and returns null, since
        // none was given back.
        FrameBufferPool pool = new FrameBufferPool(3, 2);
        for (int i = 0; i < 3; i++) {
            assertEquals(2, pool.acquire().length);
        }
        assertNull(pool.acquire());
    }

    @Test
    public void recorderDurationsComeFromTimeStampsOrElseFromFrameIndexes() throws Exception {
        Host.prepareDevice();
        StreamConfig c = config(6, 320, 240, 30);
        JpegRecorder recorder = new JpegRecorder(c, 1000000);
        recorder.startRecording(c);
        // computeDuration belongs to the private frameThread object, so it is reached by
        // reflection and read after startRecording.
        Field thread = JpegRecorder.class.getDeclaredField("frameThread");
        thread.setAccessible(true);
        Object recordThread = thread.get(recorder);
        Method duration = recordThread.getClass().getDeclaredMethod("computeDuration", FrameBuffer.class);
        duration.setAccessible(true);
        FrameBuffer f = new FrameBuffer(c);

        // With clockRate 0, durations come from frame indexes: the first frame gives 0, and the
        // jump from 5 to 7 gives two frames of 33000 each, 66000.
        f.frameIndex = 5;
        assertEquals(0L, duration.invoke(recordThread, f));
        f.frameIndex = 7;
        assertEquals(66000L, duration.invoke(recordThread, f));
        // Once clockRate is set, timestamps are used: the first stamped frame gives 0, and 1600000
        // ticks at 48 MHz is 1/30 s, 33333.
        f.clockRate = 48000000;
        f.timestamp = 1000;
        assertEquals(0L, duration.invoke(recordThread, f));
        f.timestamp = 1601000;
        assertEquals(33333L, duration.invoke(recordThread, f));

        recorder.stopRecording();
        recorder.release();
    }
}
