/*
 * Builds square thumbnails for image files on a background HandlerThread and hands them to a
 * callback on the thread of a caller-supplied Handler. enqueue stores the latest File for a
 * request key in a concurrent map and posts a message to the worker handler. The worker decodes
 * that file and posts the bitmap back through resultHandler, where it is delivered only if the map
 * still holds the same File for that key and quit has not been called. workerHandler exists only
 * after onLooperPrepared runs, so start() must have run and the looper be ready before enqueue or
 * cancelAll. The callback must be set before results arrive.
 */
package com.melrizo.icamshow;

import alcor.com.melrizo.icamshow.R;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ThumbnailUtils;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.provider.MediaStore;

import java.io.File;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

public class ThumbnailThread<T> extends HandlerThread {

    public interface  ThumbnailCallback<T> {
        void onThumbnailReady(T uri, Bitmap thumbnail);
    }

    private boolean quitting = false;
    final Bitmap placeholderBitmap;

    private Handler resultHandler;
    private Handler workerHandler;
    private ThumbnailCallback<T> callback;
    /**
     * Holds the newest File per request key; handleRequest and the delivery check both read it, so
     * re-enqueueing a key or clearing the map invalidates any result still in flight for that key.
     */
    private ConcurrentMap<T, File> pendingFiles = new ConcurrentHashMap<T, File>();
    private int thumbnailSize;
    private boolean videoSupported = false;

    public ThumbnailThread(Handler resultHandler, Context context) {
        super("ThumbnailCreation");
        this.resultHandler = resultHandler;
        // Computed once per instance from screen density and used for both width and height.
        thumbnailSize = computeThumbnailSize(context);

        placeholderBitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.navigate_white);
    }

    public void setCallback(ThumbnailCallback<T> callback) {
        this.callback = callback;
    }

    @Override
    @SuppressLint("HandlerLeak")
    protected void onLooperPrepared() {
        // The no-argument Handler binds to the current looper, and onLooperPrepared runs on this
        // thread, so messages are handled here and not on the caller's thread.
        workerHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                // Only what 0 is handled; arg1 carries the position from enqueue but is not read
                // here.
                if (msg.what == 0) {
                    @SuppressWarnings("unchecked")
                    T request = (T) msg.obj;
                    handleRequest(request);
                }
            }
        };
    }

    private void handleRequest(final T request) {
        // Null when cancelAll cleared the key after the message was queued.
        final File file = pendingFiles.get(request);
        if (file == null) {
            Logger.logDebug("handleRequest: file == NULL ======");
            return;
        }

        final Bitmap bitmap = createThumbnail(file.getAbsolutePath());
        if (bitmap == null) {
            Logger.logDebug("handleRequest: bitmap == NULL ======");
            return;
        }

        resultHandler.post(new Runnable() {
            public void run() {
                // Compared by reference. For example, with enqueue(k, fileA) followed by
                // enqueue(k, fileB) before A's bitmap is delivered, the map holds fileB, so A's
                // bitmap is dropped and k stays pending for B.
                if (pendingFiles.get(request) == file && ! quitting) {
                    pendingFiles.remove(request);
                    callback.onThumbnailReady(request, bitmap);
                } else {
                    Logger.logDebug("handleRequest: file is changed xxxx");
                }
            }
        });
    }

    public void enqueue(T request, File file, int position) {
        pendingFiles.put(request, file);

        // Handler matches the object argument by identity, so only messages for this same request
        // instance are replaced.
        if (workerHandler.hasMessages(0, request)) {
            workerHandler.removeMessages(0, request);
            Logger.logDebug("remove message =========");
        }
        workerHandler.obtainMessage(0, position, 0, request).sendToTarget();
    }

    public void cancelAll() {
        // Clearing the map also makes results already posted to resultHandler fail the delivery
        // check.
        workerHandler.removeMessages(0);
        pendingFiles.clear();
    }

    @Override
    public boolean quit() {
        // Set before the looper stops so results already posted to resultHandler are not
        // delivered.
        quitting = true;
        return super.quit();
    }

    private Bitmap createThumbnail(String path) {
        Bitmap thumbnail = null;

        // The suffix match is case-sensitive, so a name ending in ".JPG" falls through to the
        // placeholder.
        if (path.endsWith(".jpeg")
                || path.endsWith(".jpg")) {
            Bitmap bitmap = BitmapFactory.decodeFile(path);

            // extractThumbnail centre-crops the decoded image to a thumbnailSize square.
            thumbnail = ThumbnailUtils.extractThumbnail(bitmap, thumbnailSize, thumbnailSize);

        } else if (videoSupported && path.endsWith(".mp4")) {

            Bitmap bitmap = ThumbnailUtils.createVideoThumbnail(path, MediaStore.Images.Thumbnails.MICRO_KIND);
            thumbnail = Bitmap.createScaledBitmap(bitmap, thumbnailSize, thumbnailSize, false);
        }

        // Any other extension, or a failed decode, yields the shared placeholder.
        if (thumbnail == null) {
            thumbnail = placeholderBitmap;
        }
        return thumbnail;
    }

    private int computeThumbnailSize(Context context) {
        if (context == null) {
            Logger.logDebug("context: is null, xxxxxxxxxxxxxxxxxxxxxxxxxxxx");
            return 72;
        }

        float dpi = context.getResources().getDisplayMetrics().densityDpi;

        Logger.logDebug("dpi: " + dpi);
        // Densities above 480 keep this default, so 640 dpi gives 72; 320 dpi gives 96.
        int kSize = 72;

        if (dpi <= 120)        // ldpi
            kSize = 36;
        else if (dpi <= 160)   // mdpi
            kSize = 48;
        else if (dpi <= 213)   // tvdpi
            kSize = 64;
        else if (dpi <= 240)   // hdpi
            kSize = 72;
        else if (dpi <= 320)   // xhdpi
            kSize = 96;
        else if (dpi <= 480)   // xxhdpi
            kSize = 144;

        return kSize;
    }

}
