/*
 * Keeps the most recent frame for each named stream so that a producer and a consumer on different
 * threads can hand frames over without sharing a buffer. createEntry gives each entry its own
 * FrameBuffer built from a StreamConfig. pushFrame copies a producer's frame into it, overwriting
 * any frame that has not been pulled yet. pullFrame copies that frame into the caller's buffer and
 * marks the slot empty, and destroyEntry removes and resets the entry. Push and pull on a missing
 * key do nothing, except that pull also sets the caller's position to 0.
 */
package com.melrizo.icamshow;

import com.melrizo.camera.CameraException;
import com.melrizo.camera.FrameBuffer;
import com.melrizo.camera.StreamConfig;

import java.util.HashMap;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Process-wide singleton holding one latest-frame slot per key. Each entry's lock guards its
 * frame, and the cache's own monitor guards the map, so a lookup never sees an entry that another
 * thread is creating or destroying.
 */
public class FrameCache {

    private HashMap<String, CacheEntry> entries;
    private static FrameCache instance = new FrameCache();

    private FrameCache() {

        entries = new HashMap<String, CacheEntry>();
    }

    public static FrameCache getInstance() {

        return instance;
    }

    /**
     * A second call with the same key replaces the earlier entry in the map.
     */
    public synchronized void createEntry(final String entryKey, StreamConfig cfg) {

        Logger.logDebug("create frame cache:" + entryKey);
        CacheEntry entry = new CacheEntry();
        entry.frame = new FrameBuffer(cfg);
        entry.lock = new ReentrantLock();
        entries.put(entryKey, entry);
    }

    public synchronized void destroyEntry(final String entryKey) {

        Logger.logDebug("destroy frame cache:" + entryKey);
        if (!entries.containsKey(entryKey)) {

            return;
        }

        CacheEntry entry = entries.get(entryKey);
        // The entry lock is taken, as push and pull take it, before the frame is reset.
        entry.lock.lock();

        entries.remove(entryKey);
        entry.release();

        entry.lock.unlock();
    }

    public synchronized void pushFrame(final String entryKey, FrameBuffer frame) throws CameraException {

        if (!entries.containsKey(entryKey)) {

            return;
        }

        CacheEntry entry = entries.get(entryKey);

        entry.lock.lock();

        // frame is null only after release, and then the copy is skipped.
        if (entry.frame != null) {

            try {

                copyFrame(entry, frame, entry.frame);
            } catch (CameraException e) {

                // Unlocking before the rethrow keeps a failed copy from leaving the entry locked
                // for later calls.
                entry.lock.unlock();
                throw (e);
            }
        }

        entry.lock.unlock();
    }

    public synchronized void pullFrame(final String entryKey, FrameBuffer frame) throws CameraException {

        if (!entries.containsKey(entryKey)) {
            frame.position = 0;
            return;
        }

        CacheEntry entry = entries.get(entryKey);

        entry.lock.lock();

        try {
            // position above 0 means a frame was pushed and not yet pulled; setting it to 0 after
            // the copy makes the next pull copy nothing and leave the caller's position as it was,
            // until another push.
            if (entry.frame != null && entry.frame.position > 0) {

                copyFrame(entry, entry.frame, frame);
                entry.frame.position = 0;
            }
        } catch (CameraException e) {

            entry.lock.unlock();
            throw (e);
        }

        entry.lock.unlock();
    }

    private void copyFrame(CacheEntry entry, FrameBuffer src, FrameBuffer dst) throws CameraException {

        byte[] srcBuf = src.getFrameBytes();
        byte[] dstBuf = dst.getFrameBytes();

        // A 70000-byte frame aimed at a 65536-byte array throws here before any byte is copied,
        // leaving dst unchanged.
        if (src.position > dstBuf.length) {

            String error = "source Frame is larger: " + (src.position) + ">" + (dstBuf.length);
            Logger.logError(error);
            throw new CameraException(error);
        }

        try {

            System.arraycopy(srcBuf, 0, dstBuf, 0, src.position);

        } catch (NullPointerException ex) {

            String error = ex.toString();
            Logger.logError(error);
            throw new CameraException(error);
        } catch (ArrayIndexOutOfBoundsException ex) {

            String error = ex.toString();
            Logger.logError(error);
            throw new CameraException(error);
        } catch (ArrayStoreException ex) {

            String error = ex.toString();
            Logger.logError(error);
            throw new CameraException(error);
        }
        // Metadata is copied only after the bytes arrive, so a failed copy leaves dst's fields as
        // they were.
        dst.position = src.position;
        dst.frameIndex = src.frameIndex;
        dst.timestamp = src.timestamp;
        dst.clockRate = src.clockRate;

    }

    private class CacheEntry {

        public Lock lock;
        public String key;
        public FrameBuffer frame;

        /**
         * Called by destroyEntry while the entry lock is held, so no push or pull sees the frame
         * mid-reset.
         */
        public void release() {

            key = null;
            frame.reset();
            frame = null;
        }
    }
}
