/*
 * Drives one USB camera. The constructor opens it through AlDevManager and starts FrameThread,
 * which idles until startPreview turns streaming on. From then on the thread grabs frames into
 * streamFrame and pushes each one to the FrameCache preview entry, and also to the recording entry
 * and FrameLogger while recording is on. Recording therefore gets frames only while preview
 * streaming runs. Snapshots grab into their own buffer under the same lock and are written to
 * storage by PhotoSaver. close stops the thread before it stops video and releases the device.
 */
package com.melrizo.icamshow;

import android.content.Context;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

import com.melrizo.camera.AlDevManager;
import com.melrizo.camera.CameraException;
import com.melrizo.camera.CameraImage;
import com.melrizo.camera.FrameBuffer;
import com.melrizo.camera.StreamConfig;
import com.melrizo.camera.UsbDeviceInfo;

import java.util.Iterator;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Owns one USB camera opened through AlDevManager and a background FrameThread that grabs frames
 * while streaming. It feeds the FrameCache entries "CameraPreview" and "CameraRecordMJ". The lock
 * guards the streaming and recording flags, every camera.getFrame call, which FrameThread and
 * captureSnapshot share, and FrameThread's copying of a grabbed frame.
 */
public class CameraController {
    private AlDevManager devManager;
    private UsbDeviceInfo camDevice;
    private CameraImage camera;
    private StreamConfig streamConfig;
    private FrameThread frameThread;
    private StreamConfigList streamList;
    /**
     * Reused across snapshots and replaced only when a config needs a larger buffer; see
     * ensureSnapshotBuffer.
     */
    FrameBuffer snapshotFrame;
    private boolean streaming;
    /**
     * Allocated anew by each startStreaming and filled by FrameThread's grabs; it is read only
     * while the lock is held.
     */
    private FrameBuffer streamFrame;
    private ExtensionController control;
    /**
     * Created on the first saved snapshot and kept, so its memory of recent file names carries
     * over between snapshots.
     */
    private PhotoSaver photoSaver;

    private Lock lock;
    private ErrorCallback listener;

    private final boolean closed = false;
    /**
     * Process-wide FrameCache obtained in init; its entries are created and destroyed by the
     * preview and recording start/stop pairs.
     */
    FrameCache frameKeeper;
    FrameLogger frameLogger;

    public CameraController(UsbDevice dev, Context ctx)
            throws CameraException {
        init(dev, ctx);
    }

    public void setListener(ErrorCallback listener) {
        this.listener = listener;
    }

    private void init(UsbDevice dev, Context ctx)
            throws CameraException {

        // The lock must exist before FrameThread starts, because the thread's first pass tries to
        // take it.
        lock = new ReentrantLock();
        streaming = false;

        // build device and image
        UsbManager usbMgr = (UsbManager) ctx.getSystemService(Context.USB_SERVICE);
        devManager = AlDevManager.getInstance(usbMgr, ctx);
        if (devManager == null)
            throw new CameraException("not retrieved mDevMan");
        int ret = openDevice(dev, ctx);
        if (ret != 0) {
            return;
        }

        this.frameKeeper = FrameCache.getInstance();

        // The thread starts at construction and waits in 25 ms idle steps until startStreaming
        // sets the flag.
        startFrameThread();
    }

    private void startFrameThread() {
        this.frameThread = new FrameThread();
        this.frameThread.setRunning(true);
        this.frameThread.start();
    }

    // end life of controller
    public void close(UsbDevice dev) {
        Logger.logEnterMethod();
        // The thread is stopped and joined first, so no grab or copy runs while video is stopped
        // and the device is released below.
        if (frameThread != null) {
            stopFrameThread();
        }

        String closedev, curdev;
        closedev = dev.toString();
        curdev = camDevice.getDevice().toString();
        // The device is released only when the passed device's string form matches the open one;
        // otherwise only the references are dropped.
        boolean found = closedev.equals(curdev);
        if (found) {
            // Under the lock, videoStop runs only if streaming is on. The flag is cleared in
            // finally, so it stays false even when videoStop throws, and that error is reported
            // with code 1.
            acquireLock(lock, "stopStreaming");
            if (streaming) {
                try {
                    camera.videoStop(streamConfig);
                } catch (CameraException e) {
                    String err = "videoStopn fail," + e.toString();
                    Logger.logError(err);
                    this.reportError(err, null, 1);
                } finally {
                    streaming = false;
                    releaseLock(lock, "runThread");
                }

            } else {
                releaseLock(lock, "stopStreaming");
            }

            devManager.releaseDevice(camDevice);
            camDevice = null;
        }

        // The lock is null from here on, so no method that takes it is to be called after close.
        lock = null;
        camera = null;
        this.streamFrame = null;

        devManager = null;
        streamConfig = null;
        frameKeeper = null;

        Logger.logExitMethod();
    }

    private int openDevice(UsbDevice dev, Context ctx)
            throws CameraException {
        Logger.logEnterMethod();
        // getCamDevice, initDevice and getImage run in this order. A null from either getter
        // throws, so a normal return leaves camDevice and camera set and the result is 0.
        this.camDevice = devManager.getCamDevice(dev);
        if (this.camDevice == null)
            throw new CameraException("get mCamDev fail");

        devManager.initDevice(camDevice, ctx);

        this.camera = devManager.getImage(camDevice);
        if (camera == null) {
            throw new CameraException("getAKAVImage fail");
        }

        return 0;
    }


    public StreamConfigList getStreamList(int format)
            throws CameraException {
        // The list is built once per controller and cached; later calls return it regardless of
        // the format argument.
        if (streamList != null)
            return streamList;
        loadStreamList(format);
        return streamList;
    }

    private StreamConfig loadStreamList(int format)
            throws CameraException {
        final StreamConfig c = findConfig(6);

        Logger.logDebug("foramt-" + c.format + " " + c.width + "x" + c.height + " fps:" + c.fps);
        buildStreamList(c);
        return c;
    }

    /**
     * Builds streamList from a fresh iterator over all of the camera's configs, keeping only those
     * whose format matches c.
     */
    private void buildStreamList(StreamConfig c) {


        Iterator<StreamConfig> i = camera.getStreamConfigs();

        streamList = new StreamConfigList(i, c.format);
    }

    /**
     * Returns null rather than throwing when no camera is open, unlike findConfig and
     * describeConfigs.
     */
    public Iterator<StreamConfig> getStreamConfigs() {
        final Iterator<StreamConfig> s;
        if (camera != null)
            s = camera.getStreamConfigs();
        else
            s = null;
        return s;
    }

    /**
     * Callers hold the lock. A grab counts only when getFrame returns 0 and wrote at least one
     * byte; position is reset before the grab and after a failed one, so neither a stale nor a
     * partial length can pass.
     */
    private boolean grabFrame(FrameBuffer f) {
        if (camera == null)
            return false;

        f.position = 0;
        int ret = camera.getFrame(f, 100);
        if (f.position <= 0 || ret != 0) {
            f.position = 0;
            return false;
        }

        if (ret > 0) {
            Logger.logVerboseValue(f.position);
        } else {
            Logger.logVerboseValue(ret);
        }
        return true;
    }

    /**
     * Returns the first config, in the camera's iteration order, whose format equals the argument.
     * It throws when the camera is missing or no config matches.
     */
    public StreamConfig findConfig(int format)
            throws CameraException {

        if (camera == null) {
            throw new CameraException("get Default Configuration with NullPointer");
        }

        Iterator<StreamConfig> it = camera.getStreamConfigs();
        StreamConfig sg;
        while (it.hasNext()) {// iterate within each res/if
            sg = it.next();

            if (sg.format == format) {
                return sg;
            }
        }

        // haven't found proper configurations
        throw new CameraException("couldn't find Default Configuration for " + StreamConfig.getFormatString(format));
    }

    /**
     * Writes one line per config. For example, streamId 2 at 1280x720 gives "streamId-2 --format
     * ", then the format number, then " config res=1280x720" and a newline. The result is an empty
     * string when the camera lists no configs.
     */
    public String describeConfigs(int format) {
        StreamConfig sg = null;
        StringBuffer info = new StringBuffer();

        if (camera == null) {
            throw new NullPointerException("mAKImage is null");
        }

        Iterator<StreamConfig> i = camera.getStreamConfigs();
        while (i.hasNext()) {
            sg = i.next();
            info.append("streamId-");
            info.append(Integer.toString(sg.streamId));
            info.append(" --format ");
            info.append(Integer.toString(sg.format));
            info.append(" config res=");
            info.append(Integer.toString(sg.width));
            info.append("x");
            info.append(Integer.toString(sg.height));

            info.append("\n");
        }
        return info.toString();
    }

    private void startStreaming(StreamConfig c)
            throws CameraException {
        Logger.logEnterWith("startStreaming   c.hight=" + c.height +
                " c.width=" + c.width + " streamid=" + c.streamId + " format=" + c.format);

        // The frame buffer is allocated from c before videoStart, so FrameThread finds it ready
        // once the flag turns on.
        streamFrame = new FrameBuffer(c);

        if (camera == null)
            throw new CameraException("videoStart with null pointer");
        int ret = camera.videoStart(c);
        if (ret != 0) {
            throw new CameraException("videoStart fail " + ret);
        }

        // The flag is set only after videoStart succeeds, so a failed start leaves streaming false
        // and FrameThread idle.
        acquireLock(lock, "startStreaming");
        streaming = true;
        releaseLock(lock, "startStreaming");

        Logger.logExitMethod();
    }

    private void stopStreaming(StreamConfig c)
            throws CameraException {
        Logger.logEnterMethod();

        // The flag is cleared under the lock. FrameThread holds the lock through a whole grab and
        // copy, so once the lock is taken here no grab is running and the next pass sees streaming
        // off. A second call returns at once.
        acquireLock(lock, "stopStreaming");
        if (!streaming) {
            releaseLock(lock, "stopStreaming");
            Logger.logExitMethod();
            return;
        } else {
            streaming = false;
            releaseLock(lock, "stopStreaming");
        }

        if (camera == null)
            throw new CameraException("Try to stopVideo with null pointer");

        camera.videoStop(c);
        // Reset only after the flag is already false, so the thread no longer touches streamFrame.
        streamFrame.reset();

        Logger.logExitMethod();
    }

    /**
     * Errors reach the listener only if one is set; otherwise nothing beyond the caller's own
     * logging records them.
     */
    private void reportError(String desc, Throwable e, int err) {
        if (this.listener != null) {
            this.listener.onError("ALCAMERAERROR", e, err, desc, 0);
        }
    }

    private void acquireLock(Lock l, String functionName) {
        l.lock();
    }

    private void releaseLock(Lock l, String functionName) {
        l.unlock();
    }

    private boolean tryAcquireLock(Lock l, String functionName) {
        return l.tryLock();
    }

    public int startPreview(StreamConfig c)
            throws CameraException {

        try {
            // The preview entry must exist before streaming starts, because FrameThread pushes to
            // it on every grabbed frame. An OutOfMemoryError while creating it becomes a
            // CameraException.
            this.frameKeeper.createEntry("CameraPreview", c);
        } catch (OutOfMemoryError e) {
            Logger.logError("create FrameKeeper fail");
            throw new CameraException(e.toString());
        }

        startStreaming(c);
        return 0;
    }

    public int stopPreview(StreamConfig c)
            throws CameraException {
        if (c == null) {
            throw new CameraException("do stop Camera with null Resolution settings");
        }

        // Streaming stops before the entry is destroyed, so no push can target a missing entry.
        stopStreaming(c);
        this.frameKeeper.destroyEntry("CameraPreview");
        return 0;
    }

    public int startRecording(StreamConfig c)
            throws CameraException {

        if (c == null) {
            throw new CameraException("do recording with null Resolution settings");
        }

        try {
            this.frameKeeper.createEntry("CameraRecordMJ", c);
        } catch (OutOfMemoryError e) {
            Logger.logError("create FrameKeeper fail");
            throw new CameraException(e.toString());
        }

        // The frame logger starts only once nothing can fail, and one from an earlier start is
        // stopped first.
        if (this.frameLogger != null) {
            this.frameLogger.stop();
        }
        this.frameLogger = new FrameLogger();
        this.frameLogger.start("MyCamera");

        // The flag is set last, after the entry and frame logger exist, because FrameThread logs
        // and pushes as soon as it sees the flag.
        this.frameThread.setRecording(true);
        return 0;
    }

    /**
     * Requires an earlier startRecording; frameLogger is used without a null check. The flag is
     * cleared under the lock first, so FrameThread is not copying a frame when the frame logger
     * stops and the entry is destroyed.
     */
    public int stopRecording() {

        acquireLock(lock, "stopRecording");
        this.frameThread.setRecording(false);
        releaseLock(lock, "stopRecording");
        this.frameLogger.stop();
        this.frameKeeper.destroyEntry("CameraRecordMJ");
        return 0;
    }

    public boolean saveSnapshot(StreamConfig sc)
            throws CameraException {

        FrameBuffer f = captureSnapshot(sc);

        // A position of 0 means no frame was grabbed within captureSnapshot's 500 ms window.
        if (f.position <= 0) {
            return false;
        }

        if (photoSaver == null) {
            photoSaver = new PhotoSaver();
        }
        photoSaver.savePhoto(f);

        return true;
    }

    private void ensureSnapshotBuffer(StreamConfig sc)
            throws CameraException {
        if (sc == null) {
            throw new CameraException("doSnapshot with null Resolution settings");
        }
        // The buffer is kept while its byte array holds at least height times width times 2 bytes,
        // which is 614,400 for 640x480. A smaller array is reset and replaced by one built from
        // sc.
        if (null == snapshotFrame) {
            snapshotFrame = new FrameBuffer(sc);
        } else {
            if (snapshotFrame.getFrameBytes().length < (sc.height * sc.width * 2)) {
                snapshotFrame.reset();
                snapshotFrame = new FrameBuffer(sc);
            }
        }
    }

    private FrameBuffer captureSnapshot(StreamConfig sc)
            throws CameraException {
        Logger.logEnterMethod();

        ensureSnapshotBuffer(sc);

        boolean acquired;
        long firstTry = System.currentTimeMillis();
        long timeSpent;

        // Cleared before the loop, so if every attempt fails the caller sees 0 and not the length
        // of an earlier snapshot.
        snapshotFrame.position = 0;
        // keep trying to grab a frame for up to 500 ms
        do {
            // Measured at the top of each pass, so a last attempt can begin just under 500 ms and
            // end after it.
            timeSpent = System.currentTimeMillis() - firstTry;
            // tryLock keeps a pass from blocking behind FrameThread. A pass that misses the lock
            // retries at once, without sleeping.
            acquired = tryAcquireLock(lock, "Snapshot");
            if (acquired) {
                try {
                    // In a do-while, continue jumps to the time check after finally has released
                    // the lock. A failed grab is therefore retried until 500 ms have passed, and
                    // only a good grab reaches break.
                    if (!grabFrame(snapshotFrame)) {
                        continue;
                    }
                    if (snapshotFrame.position <= 0) {
                        continue;
                    }
                } finally {
                    releaseLock(lock, "Snapshot done");
                }
                break;
            }
        } while (timeSpent < 500);

        Logger.logExitWith("snapShot   validBufferLength=" + snapshotFrame.position);
        return snapshotFrame;
    }


    /**
     * Toggles mirror on every call. The ExtensionController is created on first use and shared
     * with toggleFlip.
     */
    public void toggleMirror()
            throws CameraException {

        if (this.control == null) {
            this.control = new ExtensionController(devManager, camDevice);
        }

        this.control.toggleMirror();


    }

    /**
     * Uses the same lazily created ExtensionController as toggleMirror, so both toggles go through
     * one instance.
     */
    public void toggleFlip()
            throws CameraException {

        if (this.control == null) {
            this.control = new ExtensionController(devManager, camDevice);
        }

        this.control.toggleFlip();

    }

    private void stopFrameThread() {
        Logger.logEnterMethod();
        if (this.frameThread != null) {
            // The thread sees the cleared flag at its next loop check, so join waits at most for
            // the pass under way. Interrupts are swallowed and the join is retried until the
            // thread has ended.
            this.frameThread.setRunning(false);

            boolean retry = true;
            while (retry) {
                try {
                    this.frameThread.join();
                    retry = false;
                } catch (InterruptedException e) {
                }
            }
            this.frameThread = null;
        }

        Logger.logDebug("GetFrameThread close done");
    }


    /**
     * Each pass tries one grab under the lock, and a grabbed frame is copied before the lock is
     * released, so stopping cannot reset the frame or destroy an entry during the copy.
     * processOne returns 1 when nothing was grabbed, and only 0 leads to copyFrame.
     */
    class FrameThread extends Thread {
        private volatile boolean running = false;
        private final Object pauseLock = new Object();
        private volatile boolean recording = false;
        final int frameStep = 1;
        /**
         * Waits in milliseconds: sleepMs after a failed grab, idleDelay while not streaming and
         * after each copied frame, and retryDelay when the lock is busy.
         */
        private int sleepMs = 10;
        int idleDelay = 25;
        int retryDelay = 1;

        public FrameThread() {

        }

        @Override
        public void run() {

            int ret;

            // running is checked once per pass, so setRunning(false) takes effect only after the
            // current pass.
            while (running) {

                ret = processOne();
                // processOne returns 1 only after releasing the lock. It returns 0 with the lock
                // still held, and copyFrame then releases it.
                if (ret != 1)
                    copyFrame();
            }
            Logger.logDebug("GetFrameThread Run End!!");
        }

        private int processOne() {
            // tryLock lets the thread back off for 1 ms while close, stopStreaming, stopRecording
            // or a snapshot holds the lock, instead of blocking.
            if (!tryAcquireLock(lock, "runThread")) {
                sleepFor(retryDelay);
                return 1;
            }

            if (!streaming) {
                releaseLock(lock, "test Flag stream on");
                sleepFor(idleDelay);
                return 1;
            }
            // The lock is still held here; fetchFrame releases it when the grab fails, and copyFrame
            // after copying the grabbed frame.
            return fetchFrame();
        }

        private int fetchFrame() {
            boolean dropped;
            // On a failed grab the lock is released here and the thread waits 10 ms. On success
            // the lock stays held for copyFrame.
            dropped = !grabFrame(streamFrame);
            if (dropped) {
                releaseLock(lock, "get frame fail");
                sleepFor(sleepMs);
                return 1;
            }
            return 0;
        }

        /**
         * Preview frames are always pushed, and recording frames only while recording. Failures
         * are reported with codes 32 and 16 respectively. The lock is released before the 25 ms
         * wait, which keeps the loop below 40 frames per second.
         */
        private void copyFrame() {
            try {
                try {
                    frameKeeper.pushFrame("CameraPreview", streamFrame);
                } catch (CameraException e) {
                    reportError("Error while copying  frames", e, 32);
                }

                try {
                    if (recording) {
                        frameLogger.logFrame(streamFrame.timestamp, streamFrame.frameIndex);
                        frameKeeper.pushFrame("CameraRecordMJ", streamFrame);
                    }
                } catch (CameraException e) {
                    reportError("Error while copying  frames", e, 16);
                }
            } finally {
                // Released in finally, so an exception other than CameraException escaping a push
                // still frees the lock for stop, close and snapshot calls.
                releaseLock(lock, "get frame success");
            }

            sleepFor(idleDelay);
        }

        private void sleepFor(int duration) {
            try {
                sleep(duration, 0);
            } catch (InterruptedException e) {
            }
        }


        public void setRunning(boolean running) {
            // Both flags are volatile, so writes from the controller's threads are seen by the
            // loop without taking the lock.
            this.running = running;
        }

        public void setRecording(boolean flag) {
            this.recording = flag;
        }

    }
}
