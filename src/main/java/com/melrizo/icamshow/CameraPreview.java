/*
 * Shows a camera's MJPEG stream on a SurfaceView. startStreaming sizes the surface and the bitmap
 * for the stream, opens a JpegDecoder and starts PreviewThread. That thread pulls the newest frame
 * from the shared FrameCache under the key "CameraPreview", decodes it into the bitmap and draws
 * it scaled by matrix. The state bit flags, always written under lock, let the thread, the surface
 * callbacks and setupView work together: drawing starts only while the surface bit is set, and
 * setupView and surfaceDestroyed wait for the rendering bit to clear. stopStreaming must run
 * before the next startStreaming.
 */
package com.melrizo.icamshow;

import alcor.com.melrizo.icamshow.R;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.melrizo.camera.CameraException;
import com.melrizo.camera.FrameBuffer;
import com.melrizo.camera.StreamConfig;
import com.melrizo.jpegdecoder.JpegDecoder;

import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class CameraPreview extends SurfaceView implements SurfaceHolder.Callback {

    private FrameLogger frameLogger;
    /**
     * Volatile because startPreview and stopPreview set it on one thread while PreviewThread reads
     * it for each frame.
     */
    volatile boolean previewing = false;

    private ErrorCallback errorCallback;

    /**
     * Bit flags combined in state: 2 while a surface exists, 16 while PreviewThread draws, so 18
     * means both.
     */
    private final int stateIdle = 0;
    private final int stateSurface = 2;
    private final int stateRendering = 16;
    private int state; // = StateIdle
    private Context context;

    /**
     * Also guards state; it is a ReentrantLock so the preview thread and setupView can use tryLock
     * instead of blocking.
     */
    private Lock lock; // protect SurfaceHolder
    private SurfaceHolder surfaceHolder;
    private JpegDecoder decoder;

    Bitmap bitmap;
    Matrix matrix;
    /**
     * Display pixels per stream pixel, set by applyFixedSize and turned into matrix by setupView.
     */
    private double scale;

    private PreviewThread previewThread;

    private final FrameCache frameCache;
    class PreviewThread extends Thread {

        private volatile boolean running = false;
        private final Object lock = new Object();
        /**
         * Reused for every grab; createFrame must run before start, because run and grabFrame use
         * it.
         */
        private FrameBuffer frame;

        /**
         * An interrupt only ends the pause early; the running check decides whether the loop goes
         * on.
         */
        private void pauseFor(int ms) {
            try {
                sleep(ms, 0);
            } catch (InterruptedException ex) {
            }
        }

        @Override
        public void run() {
            final int waitMS = 1;
            boolean gotFrame = false;

            while (running) {

                // tryLock keeps this thread from queueing behind the surface callbacks; it retries
                // after 1 ms.
                if (!CameraPreview.this.lock.tryLock()) {
                    pauseFor(waitMS);
                    continue;
                }

                // Without a surface nothing can be drawn, so the frame stays in the cache until
                // the surface bit is set.
                if (0 == (state & stateSurface)) {
                    CameraPreview.this.lock.unlock();
                    pauseFor(waitMS);
                    continue;
                }

                gotFrame = grabFrame();
                if (gotFrame) {
                    if (previewing) {
                        frameLogger.logFrame(frame.timestamp, frame.frameIndex, 0);
                    }
                    // The rendering bit is set before the lock is released, so decode and draw run
                    // unlocked while surfaceDestroyed and setupView still see that a draw is in
                    // progress and wait for it.
                    state |= stateRendering;
                    CameraPreview.this.lock.unlock();
                    // position holds the number of JPEG bytes that grabFrame copied.
                    decodeAndDraw(surfaceHolder, frame.getFrameBytes(), frame.position);
                    CameraPreview.this.lock.lock();
                    state &= ~stateRendering;
                    CameraPreview.this.lock.unlock();
                } else {
                    CameraPreview.this.lock.unlock();
                }
                // At least 20 ms passes between grabs, so at most about 50 frames a second are
                // drawn, fewer when decoding takes time.
                pauseFor(20);
            }

            //free
            frame.reset();
            frame = null;
            Logger.logDebug("PreviewThread Run End!!");
        }

        /**
         * running is volatile, so the loop sees the new value on its next check.
         */
        public void setRunning(boolean running) {
            synchronized (lock) {
                this.running = running;
            }
        }

        public void createFrame(StreamConfig cfg) {
            frame = new FrameBuffer(cfg);
        }

        public boolean grabFrame() {
            // Zeroing position first makes an empty pull, with no new frame or no cache entry,
            // return false instead of redrawing the last frame.
            frame.position = 0;
            try {
                frameCache.pullFrame("CameraPreview", frame);
            } catch (CameraException e) {

                Logger.logError("Exception when get Frame: " + e.toString());

                return false;
            }

            return frame.position > 0;
        }
    }

    public CameraPreview(Context context, AttributeSet attrs) {
        super(context, attrs);

        Logger.logEnterMethod();
        this.context = context;
        state = stateIdle;
        this.lock = new ReentrantLock();
        surfaceHolder = getHolder();
        // Registers for surface callbacks; state stays idle until surfaceCreated sets the surface
        // bit.
        surfaceHolder.addCallback(this);

        this.frameCache = FrameCache.getInstance();

    }

    public void setOnErrorCb(ErrorCallback cb) {

        errorCallback = cb;

    }

    public void setupView(final StreamConfig cfg) throws CameraException {

        Logger.logEnterMethod();
        // A null config leaves the view unchanged.
        if (null == cfg) {

            Logger.logWarn("cfg is null");
            return;
        }

        // Sets scale and the holder's fixed size before the bitmap is rebuilt.
        applyFixedSize(cfg);

        //waitFor ScreenUpdate
        final int TIMEOUT = 2000;
        final int WAITMS = 50;

        TimeoutTimer t = new TimeoutTimer();
        t.start(TIMEOUT);

        while (true) {

            // After 2000 ms the error is reported with code 8 and the bitmap is not rebuilt, but
            // matrix is still updated below.
            if (t.isExpired()) {

                Logger.logError("adjustBitmapViewSize is stuck");
                reportError("adjustBitmapViewSize is stuck", null, 8);
                break;
            }

            if (!lock.tryLock()) {
                continue;
            }

            // The bitmap is replaced only when no draw is using it; otherwise the lock is dropped
            // and the check retries after 50 ms.
            if (0 == (state & stateRendering)) {
                //..reCreate bitmap for changed

                createBitmap(cfg.width, cfg.height);
                lock.unlock();
                break;
            }

            lock.unlock();
            sleepMs(WAITMS);

        }

        // The same factor applies to both axes; scale 1.5 maps a 1280x720 bitmap onto 1920x1080
        // surface pixels.
        matrix = new Matrix();
        matrix.postScale((float) scale, (float) scale);

    }

    private double computeScale(final StreamConfig cfg) {

        DisplayMetrics metrics = context.getResources().getDisplayMetrics();

        double ratio;
        // Landscape fits the stream height to the display and portrait fits its width; for
        // example, 1080 display rows over a 720-row stream give 1.5. Any orientation other than
        // portrait counts as landscape.
        if (isLandscape()) {

            Logger.logDebug("=============Landscape==========");
            ratio = metrics.heightPixels / (double) cfg.height;

        } else {

            Logger.logDebug("=============Portrait==========");
            ratio = metrics.widthPixels / (double) cfg.width;
        }

        Logger.logDebug("=============ratio " + Double.toString(ratio) + "(DisplayMetrics " + metrics.widthPixels + "x" + metrics.heightPixels + " : " + cfg.width + "x" + cfg.height + ") ===========");

        return ratio;
    }

    private void startPreviewThread(StreamConfig cfg) {

        Logger.logEnterMethod();
        previewThread = new PreviewThread();
        // running is set before start so the loop's first check passes.
        previewThread.setRunning(true);
        previewThread.createFrame(cfg);
        previewThread.start();

        Logger.logExitMethod();

    }

    private int stopPreviewThread() {

        Logger.logEnterMethod();

        if (null != previewThread) {

            // The loop exits after its current pass, so join can wait for one decode, one draw and
            // one 20 ms pause.
            previewThread.setRunning(false);

            boolean retry = true;
            while (retry) {
                try {
                    // Interrupts during join are swallowed and the join is retried until the
                    // thread ends.
                    previewThread.join();
                    retry = false;
                } catch (InterruptedException e) {
                    // we will try it again and again...
                }
            }

            // Clearing the field lets the next startStreaming pass its check.
            previewThread = null;
        }

        Logger.logExitMethod();
        return 0;

    }

    private void decodeAndDraw(SurfaceHolder holder, byte[] jpeg, int size) {

        int error = decoder.decodeToBitmap(jpeg, size, bitmap);
        // On a decode error nothing is drawn, so the surface keeps its last image.
        if (error != 0) {

            Logger.logError("Decode jpeg to Bitmap fail :" + error);
        } else {
            try {

                synchronized (holder) {

                    Canvas canvas = null;

                    try {
                        // lockCanvas returns null when no surface is available; only a canvas that
                        // was locked is posted.
                        canvas = holder.lockCanvas(null);

                        if (canvas != null) {
                            canvas.drawBitmap(bitmap, matrix, null);
                        }
                    } finally {
                        if (canvas != null) {
                            holder.unlockCanvasAndPost(canvas);
                        }
                    }
                }

            } catch (IllegalArgumentException e) {

                Logger.logError("IllegalArgumentException:" + e.toString());
                // Reported with code 32 so the error callback learns that a draw failed.
                reportError(e.getMessage(), e, 32);
            } //end try
        }
    }

    private void sleepMs(int ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Recycles the old bitmap before making one of w by h ARGB_8888 pixels at 4 bytes each;
     * 1280x720, for example, takes 3,686,400 bytes.
     */
    private void createBitmap(int w, int h) throws CameraException {

        if (bitmap != null) {
            bitmap.recycle();
        }

        try {
            bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        } catch (IllegalArgumentException e) {
            // setupView calls this with lock held, so the lock is released here before the
            // exception leaves.
            lock.unlock();
            throw new CameraException("Unable to create Bitmap" + e.toString());
        }
    }

    private void clearSurface() {
        Logger.logEnterMethod();
        Canvas canvas = null;
        try {
            synchronized (surfaceHolder) {

                canvas = surfaceHolder.lockCanvas(null);
                if (canvas != null) {
                    // Painting black after streaming stops keeps the last frame from staying on
                    // screen.
                    canvas.drawColor(Color.BLACK);
                }
            }
        } catch (Throwable ignored) {
            // failures while clearing are ignored; a locked canvas is still posted below
        }
        if (canvas != null) {
            surfaceHolder.unlockCanvasAndPost(canvas);
        }
        Logger.logExitMethod();
    }

    private int getToolBarHeight() {
        int[] abSzAttr;
        abSzAttr = new int[]{R.attr.actionBarSize};
        TypedArray a = getContext().obtainStyledAttributes(abSzAttr);
        // Returns -1 when the theme has no action bar size.
        int toolBarHeight = a.getDimensionPixelSize(0, -1);
        a.recycle();
        return toolBarHeight;
    }

    private int getStatusBarHeight() {
        int result = 0;
        int resourceId = context.getResources().getIdentifier("status_bar_height", "dimen", "android");
        // The result stays 0 when the platform has no status_bar_height dimension.
        if (resourceId > 0) {
            result = getResources().getDimensionPixelSize(resourceId);
        }
        return result;
    }

    private boolean isLandscape() {
        Configuration config = getResources().getConfiguration();
        return config.orientation != Configuration.ORIENTATION_PORTRAIT;

    }

    private void reportError(String msg, Throwable e, int code) {

        // Without a callback the error is dropped; the category is fixed and the extra parameter
        // is always 0.
        if (null != errorCallback) {

            errorCallback.onError("ALCAMERAERROR", e, code, msg, 0);
        }

    }

    public int startStreaming(StreamConfig cfg) throws CameraException {
        Logger.logEnterMethod();
        int error;

        // A thread left from an earlier stream means stopStreaming has not completed, so a new
        // start is refused.
        if (previewThread != null) {
            Logger.logWarn("Former close task is not finished yet");
            throw new CameraException("Former close task is not finished yet");
        }

        setupView(cfg);

        //start MJPG decode
        decoder = new JpegDecoder();
        // The decoder is sized to the stream; stopStreaming passes the same byte value 2 to
        // closeCodec.
        error = decoder.initCodec((byte) 2, cfg.width, cfg.height);
        if (error != 0) {
            Logger.logError("init JPEG decoder fail:" + error);
            throw new CameraException("init JPEG decoder fail:" + error);
        }

        try {
            // Started only after setupView and decoder init succeed; an OutOfMemoryError while
            // starting it becomes a CameraException.
            startPreviewThread(cfg);
        } catch (OutOfMemoryError e) {
            throw new CameraException("Not enough memory for  streaming " + e.toString());
        }

        Logger.logExitMethod();
        return error;
    }

    public int stopStreaming(StreamConfig cfg) throws CameraException {
        Logger.logEnterMethod();

        // The thread is stopped first so no draw uses the surface or the decoder while they are
        // cleared and closed.
        stopPreviewThread();

        clearSurface();

        //stop MJPG decode
        if (decoder != null) {
            decoder.closeCodec((byte) 2);
            decoder = null;
        }

        Logger.logExitMethod();
        return 0;
    }

    public int startPreview(StreamConfig cfg) {
        // A new logger is made for each preview; stopPreview uses it, so stopPreview must follow
        // startPreview.
        frameLogger = new FrameLogger();
        frameLogger.start("Preview");
        previewing = true;
        return 0;
    }

    public int stopPreview() {
        previewing = false;
        frameLogger.stop();
        return 0;
    }

    /////////////////////// SurfaceView Interface ////////////////////////
    //region  SurfaceView Interface
    @Override
    public void surfaceCreated(SurfaceHolder holder) {

        Logger.logEnterMethod();
        lock.lock();
        // From here PreviewThread starts drawing frames.
        state |= stateSurface;
        lock.unlock();
        Logger.logExitMethod();
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {

        Logger.logDebug("=============surfaceChanged  " + width + "x" + height + "=============");
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {

        Logger.logEnterMethod();

        final int TIMEOUT = 1000;

        TimeoutTimer t = new TimeoutTimer();
        t.start(TIMEOUT);

        while (true) {

            if (t.isExpired()) {

                Logger.logError("surfaceDestroyed is stuck");
                reportError("surfaceDestroyed is stuck", null, 8);
                break;
            }

            if (!lock.tryLock()) {
                sleepMs(10);
                continue;
            }

            // Cleared first so the thread starts no new draw; the loop then waits, up to 1000 ms,
            // for any running draw to clear the rendering bit before the callback returns and the
            // surface goes away.
            state &= ~(stateSurface);

            lock.unlock();

            if (0 == (state & stateRendering)) {
                break;
            }

        }

        Logger.logExitMethod();
    }
    // endregion

    private void applyFixedSize(final StreamConfig cfg) {
        int scaledX;
        int scaledY;

        scale = computeScale(cfg);
        SurfaceHolder sufHolder = getHolder();

        // The cast truncates; 1280 * 1.5 = 1920 and 720 * 1.5 = 1080.
        scaledX = (int) (cfg.width * scale);
        scaledY = (int) (cfg.height * scale);
        Logger.logDebug("Display " + scaledX + "x" + scaledY);
        sufHolder.setFixedSize(scaledX, scaledY);

    }
}
