/*
 * Shows a live preview from a USB camera and lets the user take snapshots, record video, change
 * the stream resolution and browse saved media. An attached camera is found by its class triple,
 * then permission is requested; the permission reply opens a CameraController, loads or picks a
 * stream configuration and starts the preview. Camera, recorder, timer and background-task events
 * are all sent through one ErrorCallback. That callback posts them to a main-looper Handler, which
 * dispatches them by category to the message, notify and error handlers that update the UI and
 * state flags. Pausing or a detach broadcast closes the camera, and the next resume scans for the
 * device again.
 */
package com.melrizo.icamshow;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.StatFs;
import android.os.SystemClock;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Chronometer;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import alcor.com.melrizo.icamshow.R;

import com.melrizo.camera.CameraException;
import com.melrizo.camera.StreamConfig;
import com.crashlytics.android.Crashlytics;

import java.io.File;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Activity that owns the camera session: mCamera, mUsbDev and mPreviewCfg are set together by
 * startCamera and cleared together by handleDetach, and most button handlers return early while
 * mCamera is null.
 */
public class PreviewActivity extends Activity {
    /**
     * Static, so the value outlives this activity instance; initViews reads it once, and
     * TapCounterListener flips it.
     */
    public static boolean                         debugMode;
    private static final int[] retryDelays = {1500,1100,700,700,500,300,300,200, 100};


    /**
     * Bit rate handed to each JpegRecorder created by startRecording.
     */
    private final int                        mRecordBitrate             = 1000000;
    private final boolean                    mLowLatency                = false;
    /**
     * Maps spinner item names to stream configs; rebuilt by getCameraResolutionList each time the
     * settings dialog opens and read by getSelectedStreamConfig.
     */
    private HashMap<String, StreamConfig>    mResolutionMap;
    /**
     * Config the preview is running with; also written to preferences after a successful start,
     * and used as the record config and snapshot config.
     */
    private StreamConfig                     mPreviewCfg;
    private CameraController                 mCamera;
    private Spinner                          mSpinnerResolution;
    private JpegRecorder                     mRecorder;
    /**
     * Points at the same object as mPreviewCfg while recording, and is null otherwise.
     */
    private StreamConfig                     mRecordCfg;
    private UsbDevice                        mUsbDev;
    private View                             mSettingsView;



    /**
     * Volatile because StopRecordTask clears it on a background thread while handleDetach polls it
     * on the main thread.
     */
    public volatile boolean                  mIsRecording;

    /**
     * Non-null only while a USB permission request is outstanding, which is also when
     * mUsbPermitReceiver is registered.
     */
    private UsbDevice                        mUsbDevAttach;
    private final BroadcastReceiver          mUsbPermitReceiver;
    /**
     * Broadcast intent handed to UsbManager.requestPermission; the system fires it to deliver the
     * permission answer.
     */
    PendingIntent                            mPermissionIntent;

    private Context                          mContext;
    private final BroadcastReceiver          mDetachReceiver;

    private CameraPreview mCameraPreview;
    private Animation                        mAnimBlink;

    /**
     * The what value of every Message posted by mErrorCallback.
     */
    private static final int      MainActWhat             = 0;
    /**
     * These three strings are the category keys that createHandler switches on to pick
     * handleMessageEvent, handleNotifyEvent or handleErrorEvent.
     */
    private static final String   CameraMessageCat        = "ALCAMERAMEESSAGE";
    private static final String   CameraNotifyCat         = "ALCAMERANOTIFY";
    private static final String   CameraErrorCat          = "ALCAMERAERROR";

    private AlertDialog                      mAlertDialog;
    private AlertDialog                      mSettingsDialog;
    private Handler                          mHandler;
    private Toast                            mToast;

    private ImageButton                      mBtnRecord;
    private PreviewConfig                         mPreviewConfig;
    private Chronometer                      chronometer;
    private ImageButton                      mButtonSnapshot;
    private ImageButton                      mBtnGallery;
    private ImageButton                      mBtnSettings;
    private ProgressDialog                   mProg;
    /**
     * checkDiskSpace reports an error when free external storage drops below this many megabytes.
     */
    private int                              mMinFreeSpaceMb            = 100;
    /**
     * Product IDs that make startCamera show the extra settings button.
     */
    private final int                        mIsoProdId1                = 0x3894;
    private final int                        mIsoProdId2                = 0x3828;
    /**
     * isDesireCamera accepts a device only when its class, subclass and protocol equal these three
     * values exactly.
     */
    private final int                        mReqDevClass               = 0xEF;
    private final int                        mReqDevSubcls              = 0x02;
    private final int                        mReqDevProtocol            = 0x01;



    private ArrayAdapter<String> mResolutionAdapter;

    private ErrorCallback                    mErrorCallback;

    /**
     * Set by the "preview started" notify and cleared by the "preview stopped" notify and by
     * StopStreamTask; volatile because that task writes it off the main thread.
     */
    private volatile boolean                 mIsStreaming               = false;
    private boolean                          mIsPaused                  = false;
    private ImageButton                      mBtnOtherSetting;
    /**
     * Tap state for OnClickVersion: clickCnt counts consecutive taps spaced within the window, and
     * tickLast holds the previous tap time.
     */
    private int                              clickCnt                   = 0;
    private long                             tickLast                   = 0;
    /**
     * Position in the resolution spinner; applyPreviewConfig and getSelectedStreamConfig set it,
     * and setupResolutionSpinner restores it.
     */
    private int                              mResolutionIndex           = 0;
    /**
     * Holds 0, 1 or 2 from the high, medium and low radio buttons in onClickH264Quality.
     */
    private byte                             imgQuality                 = 1;

    private TextView                         displayFps;
    private TextView                         showsNoDevice;

    /**
     * initViews must run after setContentView so findViewById finds the views, and createHandler
     * must run before any callback can post. Error callbacks are wired to the preview view and the
     * config helper before any camera work starts.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        Logger.logEnterMethod();
        setContentView(R.layout.activity_preview);
        initViews();
        createHandler();
        registerDetachReceiver();

        mContext = this.getApplicationContext();
        mCameraPreview = (CameraPreview) this.findViewById(R.id.cameraSurfaceView);
        mPreviewConfig = new PreviewConfig(mContext);
        super.onCreate(savedInstanceState);
        this.mIsRecording = false;

        createErrorCallback();
        mCameraPreview.setOnErrorCb(mErrorCallback);
        mPreviewConfig.setListener(mErrorCallback);


        Logger.logExitMethod();

    }

    // key event handle
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        Logger.logEnterWith("keyCode:" + keyCode);
        // Back sends the user to the home screen instead of finishing, so the activity is only
        // paused; onPause still closes the camera.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            Logger.logDebug("KeyBack");
            Intent i = new Intent(Intent.ACTION_MAIN);
            i.addCategory(Intent.CATEGORY_HOME);
            i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(i);
            Logger.logExitMethod();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Keeps the screen on while visible and, when no camera is open and no permission request is
     * pending, scans for a matching USB device.
     */
    @Override
    protected void onResume() {
        Logger.logEnterMethod();
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        if (permissionHelper == null) {
            permissionHelper=new PermissionHelper();
        }


        // Both must be null: a pending request already has a receiver waiting, and an open camera
        // needs no new scan. After onPause the camera is always closed, so a resume after pause
        // scans again.
        if (mUsbDevAttach == null && mCamera == null) {
            Logger.logDebug("");

            // it might  miss the attach intent when resume
            UsbDevice dev = findUsbCamera();
            // Storage permission is asked for here, before the USB permission request; the camera
            // itself starts later, from the USB permission broadcast.
            if (dev != null) {
                setNoDeviceVisible(false);
                permissionHelper.requestStoragePermissions(this);
                requestUsbPermission(dev);
            } else {
                setNoDeviceVisible(true);
            }
        }


        Logger.logDebug("");
        // dismiss does not run the dialog's cancel listener, so a settings dialog left open across
        // a pause closes without restarting the preview.
        if (mSettingsDialog != null) {
            if (mSettingsDialog.isShowing()) {
                Logger.logDebug("do Dismiss of mSettingsDialog");
                mSettingsDialog.dismiss();
            }
        }
        super.onResume();
    }

    /**
     * Treats leaving the foreground like a detach of the current device, which stops any recording
     * and closes the camera.
     */
    @Override
    protected void onPause() {
        Logger.logEnterMethod();

        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);


        setNoDeviceVisible(false);
        // Returns at once when no camera is open; otherwise the device matches itself, so the full
        // close path runs.
        this.handleDetach(mUsbDev);
        Logger.logExitMethod();
        super.onPause();
    }

    @Override
    protected void onStop() {
        Logger.logEnterMethod();
        Logger.logExitMethod();
        super.onStop();
    }

    @Override
    protected void onRestart() {
        Logger.logEnterMethod();

        Logger.logExitMethod();
        super.onRestart();
    }

    @Override
    protected void onStart() {
        Logger.logEnterMethod();
        Logger.logExitMethod();
        super.onStart();
    }


    /**
     * Does nothing until a preview config exists; otherwise the view is resized for the new
     * orientation, and landscape and portrait get the same call.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        Logger.logEnterMethod();
        if (mPreviewCfg == null) {
            Logger.logWarn("onConfigurationChanged StreamConfig is null");
            return;
        }

        try {
            if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
                mCameraPreview.setupView(mPreviewCfg);
            } else if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
                mCameraPreview.setupView(mPreviewCfg);
            }
        } catch (CameraException e) {
            String strError = "Unable to adjust the size of bitmap. " + e.toString();
            Logger.logError(strError);
            // Error event 32 also makes handleErrorEvent stop the preview.
            mErrorCallback.onError(CameraErrorCat, null, 32, strError, 0);
       }
        Logger.logExitMethod();
    }


    @Override
    protected void onDestroy() {
        Logger.logEnterMethod();

        this.releaseResources();

        Logger.logExitMethod();
        super.onDestroy();
    }

    public void onClickOtherImageControl(View view) {

    }

    /**
     * Toggles the mirror and flip buttons independently; each one goes VISIBLE when it is not
     * visible and INVISIBLE otherwise.
     */
    public void onClickOtherSettings(View view) {
        Logger.logEnterMethod();
        ImageButton mirrorBtn = (ImageButton) findViewById(R.id.imageButtonMirror);
        if (mirrorBtn.getVisibility() != View.VISIBLE) {
            mirrorBtn.setVisibility(View.VISIBLE);
        } else {
            mirrorBtn.setVisibility(View.INVISIBLE);
        }
        ImageButton flipBtn = (ImageButton) findViewById(R.id.imageButtonFlip);
        if (flipBtn.getVisibility() != View.VISIBLE) {
            flipBtn.setVisibility(View.VISIBLE);
        } else {
            flipBtn.setVisibility(View.INVISIBLE);
        }

        Logger.logExitMethod();
    }
    /**
     * Hidden gesture: taps spaced more than 200 ms and up to 400 ms apart raise clickCnt, and any
     * other gap resets it to 0. The first tap leaves clickCnt at 0; eight further taps with gaps
     * of 300 ms bring it to 8 and open the crash log. Each further in-range tap opens it again.
     */
    public void OnClickVersion(View view) {
        Logger.logEnterMethod();
        long tickNow = System.currentTimeMillis();
        long tickInterval = 999999;
        if (tickLast != 0) {
            tickInterval = tickNow - tickLast;
        }
        tickLast = tickNow;

        // The interval is 999999 on the very first tap, so that tap always resets the count.
        if (tickInterval <= 400 && tickInterval > 200) {
            clickCnt++;
        } else {
            clickCnt = 0;
        }
        Log.d("===========", "clickCnt=" + clickCnt);

        if (clickCnt >= 8) {
            openCrashLog();
        }

        Logger.logExitMethod();
    }


    public void onClickFlip(View arg0) {
       Logger.logEnterMethod();
        if (mCamera == null) {
            Logger.logExitMethod();
            return;
        }
        try {
            mCamera.toggleFlip();
        } catch (CameraException e){
            showError(e.toString());
        }
        Logger.logExitMethod();
    }

    public void onClickMirror(View arg0) {
        Logger.logEnterMethod();
        if (mCamera == null) {
            return;
        }
        try {
            mCamera.toggleMirror();
        } catch (CameraException e) {
            showError(e.toString());
        }
        Logger.logExitMethod();
    }

    /**
     * Only the three listed radio IDs change imgQuality; any other view ID leaves it unchanged.
     */
    public void onClickH264Quality (View v) {
        switch (v.getId()) {
            case R.id.radioH:
                imgQuality = 0;
                break;

            case R.id.radioM:
                imgQuality = 1;
                break;

            case R.id.radioL:
                imgQuality = 2;
                break;
        }
    }

    /**
     * Without storage permission, shows an error and asks again instead of opening the album.
     */
    public void onClickGallery(View arg0) {
        Logger.logEnterMethod();
        if (!permissionHelper.hasStoragePermissions(this)) {
            Logger.logExitMethod();
            this.showError("No Permission to Access Storage");
            permissionHelper.requestStoragePermissions(this);
            return;
        }

        Intent i = new Intent();
        i.setClass(this, AlbumActivity.class);
        Logger.logDebug("Start AlbumActivity ");
        startActivity(i);
        Logger.logExitMethod();
    }

    /**
     * Start and stop are the same button. The guard requires an open camera whose preview has
     * reported "started", since mIsStreaming is set only by that notify.
     */
    public void onClickRecord(View arg0) {
        Logger.logEnterWith(" isStreaming=" + this.mIsStreaming);
        if (mCamera == null || mIsStreaming == false) {
            Logger.logExitMethod();
            return;
        }

        if (!permissionHelper.hasStoragePermissions(this)) {
            Logger.logExitMethod();
            this.showError("No Permission to Access Storage");
            return;
        }

        if (this.mIsRecording == false) {
            // record from now /preview config
            mRecordCfg = mPreviewCfg;
            // If startRecording throws, the button, animation, timer and mIsRecording are left
            // unchanged, so the next press tries to start again.
            try {
                startRecording();
            } catch (CameraException e) {
                Toast.makeText(mContext, e.toString(), Toast.LENGTH_SHORT)
                        .show();
                Logger.logExitMethod();
                return;
            }
            mBtnRecord.setImageResource(R.drawable.pause);
            arg0.startAnimation(mAnimBlink);
            startRecordTimer();
            this.mIsRecording = true;
        } else if (this.mIsRecording == true) {
            // Stopping is asynchronous: mIsRecording stays true until StopRecordTask clears it,
            // and the "recording finished" notify later resets the button and dismisses the
            // progress dialog.
            stopRecordTimer();
            showProgress("saving ");
            new StopRecordTask().execute();
        }
        Logger.logExitMethod();
    }

    /**
     * Refuses while recording. Otherwise the stream is stopped on a background thread and the
     * dialog is shown at once; its cancel handler waits for the stop before restarting the
     * preview.
     */
    public void onClickSettings(View arg0) {
        Logger.logEnterMethod();
        if (this.mIsRecording) {
            Toast.makeText(mContext, "It is recording now...", Toast.LENGTH_SHORT).show();
            return;
        }
        if (mCamera != null) {
            new StopStreamTask().execute();
        }

        if (this.mIsRecording)
            onClickRecord(mBtnRecord);
        showSettingsDialog();
        Logger.logExitMethod();

    }

    //  snapshot listener
    public void onClickSnapshot(View v) {
        Logger.logEnterMethod();
        if (mCamera == null) {

            return;
        }

        if (!permissionHelper.hasStoragePermissions(this)) {
            Logger.logExitMethod();
            this.showError("No Permission to Access Storage");
            return;
        }
        try {
            // saveSnapshot returning false shows nothing. One Toast is reused, so rapid snapshots
            // update a single message instead of queueing several.
            if (mCamera.saveSnapshot(mPreviewCfg) == true) {
                if (mToast == null) {
                    mToast = Toast.makeText(mContext, "Picture saved", Toast.LENGTH_SHORT);
                } else {
                    mToast.setText("Picture saved");
                }
                mToast.show();
            }
        } catch (CameraException e) {
            Logger.logError(e.toString());
            Crashlytics.logException(e);
            Logger.logExitMethod();
            Toast.makeText(mContext, e.toString(), Toast.LENGTH_SHORT).show();
        }
        Logger.logExitMethod();
    }
    /**
     * Shows the log viewer fragment through the activity's fragment manager, with no tag.
     */
    public void OnClickLog(View view){
        // Create an instance of the dialog fragment and show it
        LogcatDialogFragment dialog = new LogcatDialogFragment();
        dialog.show(getFragmentManager(), null);
    }

    /**
     * Clears the chosen config and resets the spinner position to the first entry.
     */
    private void resetPreviewState() {
        mPreviewCfg = null;
        mResolutionIndex = 0;
    }

    /**
     * Free space of the external storage root, in whole megabytes, rounded down.
     */
    private int getFreeSpaceMb() {
        Logger.logVerbose("checkDiskSpaceLeft");
        String recordPath;

        recordPath = Environment.getExternalStorageDirectory().getPath();
        StatFs stat = new StatFs(recordPath);
        long blockSize = stat.getBlockSizeLong();
        long totalBlocks = stat.getBlockCountLong();

        // Example: 4096-byte blocks with 262144 free give 4096*262144 = 1073741824 bytes, and
        // dividing by 1048576 gives 1024 MB. The product is a long, so large volumes do not
        // overflow before the division.
        return (int) (blockSize * stat.getFreeBlocksLong() / 1048576L);
    }

    /**
     * Runs on the status Timer thread, so it reports through mErrorCallback, which posts to the
     * main thread.
     */
    private void checkDiskSpace() {
        Logger.logVerbose("doCheckSpace ");

        int freeMB = getFreeSpaceMb();
        // Example: 80 MB free is below the 100 MB minimum and sends error event 2, which makes
        // handleErrorEvent stop an active recording; 1024 MB free sends nothing.
        if (freeMB < mMinFreeSpaceMb) {
            String strError = "Not enough free space " + freeMB + "Mb";
            Logger.logError(strError);
            mErrorCallback.onError(CameraErrorCat, null, 2, strError, 0);
        }

    }

    /**
     * Timer task scheduled by startStatusTimer for the length of each recording.
     */
    public class StatusCheckTask extends TimerTask {
        @Override
        public void run() {
            checkDiskSpace();
        }
    }

    // request grant to access usb device from this app.
    private void requestUsbPermission(UsbDevice dev) {
        Logger.logEnterMethod();

        UsbManager usbManager = (UsbManager) getSystemService(Context.USB_SERVICE);
        // The receiver is registered before the request is made, so the reply broadcast cannot
        // arrive unheard. The reply unregisters it: startCamera on a grant, the receiver on a
        // denial.
        registerPermissionReceiver();

        mPermissionIntent = PendingIntent.getBroadcast(this, 0, new Intent(
                "com.melrizo.USB_PERMISSION"), 0);

        // Marks the request as outstanding; the permission receiver clears it when the answer
        // arrives.
        mUsbDevAttach = dev;
        usbManager.requestPermission(dev, mPermissionIntent);

        Logger.logExitMethod();
    }

    /**
     * Closes the camera only when the given device matches the open one by toString. The extra
     * buttons are hidden whether or not the devices match.
     */
    private void handleDetach(UsbDevice device) {
        Logger.logEnterMethod();

        if (mUsbDev == null) {
            Logger.logExitWith("mUsbDev is null");
            return;

        }

        if (device.toString().equals(mUsbDev.toString())) {
            Logger.logDebug("doDetach to stopCamera");
            stopPreview();
            // This only starts StopRecordTask; the loop below then blocks the calling thread in 50
            // ms steps until that task clears mIsRecording, so the recorder is stopped before the
            // device is closed.
            if (mIsRecording)
                onClickRecord(mBtnRecord);

            Logger.logDebug("");
            while (this.mIsRecording) {
                try {
                    Thread.sleep(50);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }

            // Clears every session field after closing, so onResume's null checks allow a fresh
            // scan.
            mCamera.close(mUsbDev);
            Logger.logDebug("set mUsbDev, mCamera to null ");
            mUsbDev = null;
            mCamera = null;
            mPreviewCfg = null;
            mRecordCfg = null;
            resetPreviewState();
        } else {
            Logger.logWarn("device comparion not match");
        }

        if (mBtnOtherSetting.getVisibility() != View.INVISIBLE) {
            mBtnOtherSetting.setVisibility(View.INVISIBLE);
            ImageButton mirrorBtn = (ImageButton) findViewById(R.id.imageButtonMirror);
            mirrorBtn.setVisibility(View.INVISIBLE);
            ImageButton flipBtn = (ImageButton) findViewById(R.id.imageButtonFlip);
            flipBtn.setVisibility(View.INVISIBLE);
        }

        Logger.logExitMethod();
    }

    // this is always executed in UI thread
    private void releaseResources() {
        // Undoes registrations made in onCreate and requestUsbPermission; the detach receiver is
        // always registered by then, because onCreate registers it.
        Logger.logEnterMethod();
        this.unregisterReceiver(mDetachReceiver);
        // A permission request still unanswered keeps its receiver registered.
        if (mUsbDevAttach != null) {
            unRegisterUsbPermitReceiver();
        }
        mCameraPreview = null;
        mPreviewConfig = null;
        Logger.logExitMethod();
    }

    // part 2, open usb device and get device filedesc to do more thing

    private void startCamera(UsbDevice dev) {
        Logger.logEnterMethod();
        // Runs from the permission broadcast, so the receiver registered by requestUsbPermission
        // is removed first.
        unRegisterUsbPermitReceiver();

        try {
            mCamera = new CameraController(dev, mContext);
            mCamera.setListener(mErrorCallback);
            mUsbDev = dev;
            // Uses the config saved for this vendor and product when there is a complete one;
            // otherwise applyPreviewConfig asks the camera for a default.
            mPreviewCfg = applyPreviewConfig(loadStreamConfig(dev));

        } catch (CameraException e) {
            // Both are reset on failure so onResume will scan for the device again. A controller
            // that was already created is closed first.
            if (mCamera != null) {
                mCamera.close(dev);
            }
            mUsbDev = null;
            mCamera = null;
            String strError = "Fail to start camera;" + e.toString() + "("
                    + e.getErrorCodeHexString() + ")";
            Logger.logError(strError);
            showError(strError);

            Crashlytics.logException(new CameraException(strError));
            return;
        }
        Logger.logDebug("doPermit() to startCamera");
        int prodId = dev.getProductId();
        // Only these products show the extra settings button.
        if ((prodId == mIsoProdId1) || (prodId == mIsoProdId2)) {
            mBtnOtherSetting.setVisibility(View.VISIBLE);
        } else {
            mBtnOtherSetting.setVisibility(View.INVISIBLE);
        }
        // mPreviewCfg is non-null here unless applyPreviewConfig found none, in which case
        // startPreview reports an error instead of streaming.
        startPreview();
        Logger.logExitMethod();
    }

    /**
     * Only the class, subclass and protocol triple is checked; vendor and product IDs are ignored,
     * so any device with that triple qualifies.
     */
    private boolean isDesireCamera(UsbDevice dev) {
        if ((dev.getDeviceClass() != mReqDevClass)
                || (dev.getDeviceSubclass() != mReqDevSubcls)
                || (dev.getDeviceProtocol() != mReqDevProtocol)) {
            return false;
        }
        return true;
    }

    /**
     * Returns the first qualifying device in the device map's iteration order, or null when none
     * qualifies. HashMap order is unspecified, so with two such devices attached the choice is not
     * fixed.
     */
    private UsbDevice findUsbCamera() {
        UsbManager usbManager = (UsbManager) getSystemService(Context.USB_SERVICE);
        HashMap<String, UsbDevice> devices = usbManager.getDeviceList();
        Iterator<UsbDevice> deviceIterator = devices.values().iterator();
        UsbDevice dev;
        Logger.logDebug(" EnumDev");
        while (deviceIterator.hasNext()) {
            dev = deviceIterator.next();
            Logger.logDebug(" "+Integer.toHexString(dev.getVendorId())+" "+Integer.toHexString(dev.getProductId()));
            if (isDesireCamera(dev)) {
                Logger.logDebug("Found Device");
                return dev;
            }
        }
        return null;
    }

    /**
     * Preference file name made from vendor then product ID in hex, without padding or separator;
     * for example, vendor 0xabc and product 0x3894 give "abc3894".
     */
    private String deviceKey(UsbDevice dev) {
        StringBuffer buf = new StringBuffer();
        buf.append(Integer.toHexString(dev.getVendorId()));
        buf.append(Integer.toHexString(dev.getProductId()));
        return buf.toString();
    }

    /**
     * Reads the config that saveStreamConfig stored for this device, using the same keys,
     * "FRAMRATE" spelling included.
     */
    private StreamConfig loadStreamConfig(UsbDevice dev) {
        SharedPreferences settings = getSharedPreferences(deviceKey(dev), 0);
        if (settings == null) {
            return null;
        }
        int h = settings.getInt("HEIGHT", 0);
        int w = settings.getInt("WIDTH", 0);
        int format = settings.getInt("FORMAT", 0);
        int streamId = settings.getInt("STREAM_ID", 0);
        int fps = settings.getInt("FRAMRATE", 0);
        // Any missing dimension, format or frame rate means no usable saved config, for example on
        // a device's first connection; a stream ID of 0 is accepted.
        if (h == 0 || w == 0 || format == 0 || fps == 0) {
            return null;
        }
        StreamConfig cfg = new StreamConfig();
        cfg.height = h;
        cfg.width = w;
        cfg.format = format;
        // Saved as an int from the byte field, so the cast returns the same byte value.
        cfg.streamId = (byte) streamId;
        cfg.fps = fps;
        return cfg;
    }

    private StreamConfig getSelectedStreamConfig() {

        // The spinner position is recorded before the checks, so reopening the dialog preselects
        // the same row even when null is returned.
        mResolutionIndex = mSpinnerResolution.getSelectedItemPosition();
        String strSel = (String) mSpinnerResolution.getSelectedItem();
        Logger.logDebug("select resolution " + strSel);
        // Null when no map has been built yet, or when the selected name has no entry, such as the
        // "No Device" placeholder.
        if (mResolutionMap == null) {
            return null;
        }
        if (!mResolutionMap.containsKey(strSel)) {
            return null;
        }
        return mResolutionMap.get(strSel);
    }

    /**
     * Every event source shares this callback. Posting a Message puts each call, from any thread,
     * onto the main thread in arrival order. The final int argument is not carried into the
     * CameraEvent.
     */
    private ErrorCallback  createErrorCallback() {
        mErrorCallback = new ErrorCallback() {
            @Override
            public void onError(String category, Throwable e, int event, String message, int arg) {
                Message msg = new Message();
                msg.what = MainActWhat;
                msg.obj = new CameraEvent(category, e, event, message);
                mHandler.sendMessage(msg);

            }
        };
        return mErrorCallback;
    }

    /**
     * Notify codes: 1 recording finished, 2 preview started, 4 preview stopped; other codes are
     * ignored.
     */
    private void handleNotifyEvent(CameraEvent camEvt) {
        int event = camEvt.event;
        String message = camEvt.message;
        Logger.logDebug("handleActionNotify event=" + camEvt.event);
        switch (event) {
            case 1:
                // recording finished
                mBtnRecord.setImageResource(R.drawable.video_record_red);
                mBtnRecord.clearAnimation();
                mRecordCfg = null;
                mIsRecording = false;
                Toast.makeText(mContext, "Video record saved", Toast.LENGTH_SHORT).show();
                // mProg was shown by onClickRecord before StopRecordTask ran, which sends this
                // notify.
                mProg.dismiss();
                break;
            case 2:
                // preview started
                mButtonSnapshot.setBackgroundResource(R.drawable.button_camera);
                this.mIsStreaming = true;
                break;
            case 4:
                // preview stopped
                mButtonSnapshot.setBackgroundResource(R.drawable.button_camera_disable);
                this.mIsStreaming = false;
                break;
        }
    }

    /**
     * Event 1 shows the message as a toast; event 2 writes it to the frame-rate label, which is
     * hidden unless debug mode was on at startup.
     */
    private void handleMessageEvent(CameraEvent camEvt) {
        int event = camEvt.event;
        switch (event) {
            case 1:
                Toast.makeText(mContext, camEvt.message, Toast.LENGTH_SHORT).show();
                break;
            case 2: {
                displayFps.setText(camEvt.message);
                break;
            }
        }
    }
    /**
     * All error events end with the error dialog, a log dump and a crash report, whatever the
     * code. The switch only decides which parts of the session are stopped first.
     */
    private void handleErrorEvent(CameraEvent camEvt) {
        int event = camEvt.event;
        String message = camEvt.message;
        Throwable e = camEvt.cause;
        Logger.logDebug("event=" + camEvt.event);
        // Events 4, 8 and 32 stop the preview, if a camera is open, and any recording.
        switch (event) {
            case 4:
            case 8:
            case 32:
                if (mCamera != null) {
                    Logger.logDebug("error event  to stopCamera");
                    stopPreview();
                }
                if (mIsRecording) {
                    onClickRecord(mBtnRecord);
                    mBtnRecord.setImageResource(R.drawable.button_record);
                    mBtnRecord.clearAnimation();
                }
                break;
            // Events 2, which is raised for low disk space, and 16 stop only the recording and
            // leave the preview running.
            case 2:
                if (mIsRecording) {
                    onClickRecord(mBtnRecord);
                    mBtnRecord.setImageResource(R.drawable.button_record);
                    mBtnRecord.clearAnimation();
                }
                break;
            case 16:
                if (mIsRecording) {
                    onClickRecord(mBtnRecord);
                    mBtnRecord.setImageResource(R.drawable.button_record);
                    mBtnRecord.clearAnimation();
                }
                break;
        }
        this.showError(message);
        Logger.dumpLog();
        Crashlytics.logException(new CameraException("handleActionError "));
    }


    /**
     * Returns null only when no camera is open. Otherwise a null cfg is replaced by the camera's
     * choice for format 6, and mResolutionIndex is set to its position in that format's list so
     * the spinner opens on it.
     */
    private StreamConfig applyPreviewConfig(StreamConfig cfg) throws CameraException {
        if (mCamera == null) {
            return null;
        }
        if (cfg == null) {
            cfg = mCamera.findConfig(6);
        }
        StreamConfigList flist = mCamera.getStreamList(cfg.format);
        mResolutionIndex = flist.indexOfConfig(cfg);
        return cfg;

    }

    public void saveStreamConfig(UsbDevice dev, StreamConfig cfg) {
        SharedPreferences settings = getSharedPreferences(deviceKey(dev), 0);
        // commit writes synchronously. startPreview calls this only after the preview has started,
        // so only configs that worked are stored.
        settings.edit().putInt("FORMAT", cfg.format).putInt("WIDTH", cfg.width)
                .putInt("HEIGHT", cfg.height).putInt("FRAMRATE", cfg.fps)
                .putInt("STREAM_ID", cfg.streamId).commit();
    }

    /**
     * Bound to the main looper, so every handler below runs on the UI thread whichever thread
     * posted the event.
     */
    private void createHandler() {
        mHandler = new Handler(Looper.getMainLooper()) {

            @Override
            public void handleMessage(Message msg) {
                final CameraEvent camEvt;
                // Messages without an event object, and events with a category not listed below,
                // are dropped.
                if (msg.obj == null) {
                    return;
                } else {
                    camEvt = (CameraEvent) msg.obj;
                }
                switch (camEvt.category) {
                    case (CameraMessageCat):
                        handleMessageEvent(camEvt);
                        break;
                    case (CameraErrorCat):
                        handleErrorEvent(camEvt);
                        break;
                    case (CameraNotifyCat):
                        handleNotifyEvent(camEvt);
                        break;
                }
            }
        };

    }

    /**
     * Immutable-in-practice holder that carries one callback call across the Handler.
     */
    private class CameraEvent {
        public Throwable cause;
        public int event;
        public String message;
        public String category;

        public CameraEvent(String category, Throwable cause, int event, String message) {
            this.category  =category;
            this.cause = cause;
            this.event = event;
            this.message = message;
        }
    }

    private PermissionHelper permissionHelper;

    /**
     * Both receivers are built in the constructor so the final fields are set before onCreate
     * registers anything.
     */
    public PreviewActivity() {
        // BroadcastReceiver for ACTION_USB_PERMISSION
        mUsbPermitReceiver = new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                Logger.logDebug( "usbPermit  Broadcast: "+action);
                if ("com.melrizo.USB_PERMISSION".equals(action)) {
                    // Runs on the main thread. startCamera unregisters this receiver on a grant,
                    // and the else branch unregisters it on a denial.
                    synchronized (this) {

                        Logger.logDebug("ACTION_USB_PERMISSION");
                        UsbDevice device = (UsbDevice) intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
                        // Cleared whether or not permission was granted, so the next onResume may
                        // scan and ask again. A denial unregisters here; startCamera does otherwise.
                        mUsbDevAttach = null;
                        if (intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false)) {
                            startCamera(device);
                        } else {
                            unRegisterUsbPermitReceiver();
                        }
                    }
                }
            }
        };

        // Handles detach of the open camera, and attach of a device matching the class triple,
        // which then goes through the permission request.
        mDetachReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                Logger.logDebug("Usb Received Broadcast: " + action);
                if (UsbManager.ACTION_USB_DEVICE_DETACHED.equals(action)) {
                    Logger.logDebug("Device Detached");
                    // A detach is ignored when no camera is open, so the "no device" label appears
                    // only after an open session is lost.
                    synchronized (this) {
                        if (mCamera != null) {

                            UsbDevice dev = (UsbDevice) intent
                                    .getParcelableExtra(UsbManager.EXTRA_DEVICE);
                            handleDetach(dev);
                            setNoDeviceVisible(true);
                        }

                    }
                } else if (UsbManager.ACTION_USB_DEVICE_ATTACHED.equals(action)) {
                    Logger.logDebug("Device Attached");
                    synchronized (this) {
                        UsbDevice dev = (UsbDevice) intent
                                .getParcelableExtra(UsbManager.EXTRA_DEVICE);
                        // An attached device with a different class triple is ignored.
                        if (isDesireCamera(dev)) {
                            setNoDeviceVisible(false);
                            requestUsbPermission(dev);
                        }
                    }
                }
            }
        };

    }
    /**
     * Runs from onCreate right after setContentView. The fps label and tap listener depend on
     * debugMode as it stands at that moment.
     */
    private void initViews() {
        chronometer = (Chronometer) this.findViewById(R.id.RecordCounter);
        displayFps= (TextView) this.findViewById(R.id.displayFps);
        showsNoDevice = (TextView) this.findViewById(R.id.showsNoDevice);

        // When debug mode is off, the fps label is hidden and the tap listener is attached;
        // toggling debugMode later changes neither.
        if (PreviewActivity.debugMode == false){
            displayFps.setVisibility(View.GONE);
            RelativeLayout rl = (RelativeLayout) this.findViewById(R.id.RelativeLayoutPreview);
            rl.setOnTouchListener(new TapCounterListener());
        }
        // Only builds the alert dialog that showError reuses; nothing is shown here.
        showWarningDialog();

        initButtons();
        // progress circle
        mProg = new ProgressDialog(this);
    }
    /**
     * Time of the previous touch event and the run length for TapCounterListener.
     */
    private long mLastTouchTime =0;
    private long mTouchCount =0;
    /**
     * Counts raw touch events on the preview layout, so down, move and up events each count, not
     * just whole taps.
     */
    private class TapCounterListener implements View.OnTouchListener {

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            long tickNow = System.currentTimeMillis();
            long tickInterval = 999999;
            if (mLastTouchTime != 0) {
                tickInterval = tickNow - mLastTouchTime;
            }
            mLastTouchTime = tickNow;

            // Unlike OnClickVersion, there is no lower bound here: any gap up to 400 ms extends
            // the run, and a longer gap resets it to 0.
            if (tickInterval <= 400) {
                mTouchCount++;
            } else {
                mTouchCount = 0;
            }

            // At a run of 8, debugMode flips and the count restarts, so the next toggle needs
            // another full run.
            if (mTouchCount >= 8) {
                if (displayFps != null) {
                    debugMode = !debugMode;
                    mTouchCount = 0;
                }
            }

            // Returning false leaves the touch unconsumed, so the layout's other handling still
            // gets it.
            return false;
        }


    }

    // for progress bar
    private void showProgress(String msg) {
        mProg.setMessage(msg);
        // The dialog cannot be dismissed by the user; the "recording finished" notify dismisses
        // it.
        mProg.setCancelable(false);
        mProg.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        mProg.show();
    }

    /**
     * Stops recording off the main thread, then posts the "recording finished" notify from
     * onPostExecute.
     */
    private class StopRecordTask extends AsyncTask<Void, Void, Integer> {
        @Override
        protected Integer doInBackground(Void... vd) {
            try {
               // If stopping throws, a toast is posted, but the flag below is still cleared and
               // the finished notify still follows.
               stopRecording();
            } catch (CameraException e) {
                Logger.logError("Exception in Stop Record, sending error message");
                mErrorCallback.onError(CameraMessageCat, null, 1, "Error when stop Record", 0);
            }

            // handleDetach polls this flag, so it must be cleared even when stopping failed.
            mIsRecording = false;

            return 0;
        }

        protected void onPostExecute(Integer result) {
            Logger.logDebug("Sending Stop Record Message");
            mErrorCallback.onError(CameraNotifyCat, null, 1, null, 0);
        }

    }

    /**
     * Stops the preview off the main thread for onClickSettings.
     */
    private class StopStreamTask extends AsyncTask<Void, Void, Integer> {
        @Override
        protected Integer doInBackground(Void...vd) {
            Logger.logDebug("TaskStopStreaming to stopCamera");
           stopPreview();
            // Cleared here as well as by the "preview stopped" notify, so the settings dialog's
            // cancel handler, which waits on the main thread, sees the stop.
            mIsStreaming = false;
            return 0;
        }

        protected void onPostExecute(Integer result) {
            if (result!= 0) {
                return;
            }
            else if (result ==0) {

            }

        }

    }

    private void startRecording() throws CameraException {
        Logger.logEnterMethod();
        // Start order is recorder, camera, view, then the disk-space timer. stopRecording undoes
        // these in reverse. A camera that fails to start leaves the recorder stopped and released.
        mRecorder = new JpegRecorder(mRecordCfg, mRecordBitrate);
        // The recorder reports its own errors through the shared callback and so reaches
        // handleErrorEvent.
        mRecorder.setErrorListener(mErrorCallback);
        mRecorder.startRecording(mRecordCfg);
        try {
            mCamera.startRecording(mRecordCfg);
        } catch (CameraException e) {
            mRecorder.stopRecording();
            mRecorder.release();
            throw e;
        }
        mCameraPreview.startPreview(mRecordCfg);
        this.startStatusTimer();
       Logger.logExitMethod();
    }

    /**
     * Cancels the disk-space timer first, so no low-space event fires while the rest of the
     * teardown runs.
     */
    private void stopRecording() throws CameraException {
        Logger.logEnterMethod();
        // The camera is told to stop before the recorder, the reverse of the start order in
        // startRecording.
        this.stopStatusTimer();
        mCameraPreview.stopPreview();
        mCamera.stopRecording();
        mRecorder.stopRecording();
        mRecorder.release();
        Logger.logExitMethod();
    }

    /**
     * Needs an open camera. The start is confirmed by notify 2, which is posted, so mIsStreaming
     * becomes true only after the handler runs.
     */
    private void startPreview() {
        Logger.logEnterMethod();

        // With no config, the formats the camera offers are logged and error 32 is raised, which
        // stops the preview through handleErrorEvent.
        if (mPreviewCfg == null) {
            Logger.logDebug("mPreviewCfg is null, get default value");
            String txt = mCamera.describeConfigs(6);
            Logger.logError(txt);
            mErrorCallback.onError(CameraErrorCat, null, 32,
                    "No Resolutions set for previewing", 0);
            return;
        }

        try {

            // The camera starts before the view, so the view has frames to read when it starts
            // streaming.
            mCamera.startPreview(mPreviewCfg);
            mCameraPreview.startStreaming(mPreviewCfg);

        } catch (CameraException e) {
            String strError = "Fail to start camera"+ e.toString() + " (" + e.getErrorCodeHexString() + ")";
            Logger.logError(strError);
            mErrorCallback.onError(CameraErrorCat, null, 32, strError, 0);
            return;
        }
        // Saved only after both starts succeed, making this config the one loadStreamConfig
        // returns on the next connection.
        saveStreamConfig(mUsbDev, mPreviewCfg);

        mErrorCallback.onError(CameraNotifyCat, null, 2, null, 0);

        Logger.logExitMethod();
    }

    /**
     * Failures are reported as toast messages rather than errors, so a failed stop does not
     * trigger another stop.
     */
    private void stopPreview() {
        Logger.logEnterMethod();

        try {
            mCameraPreview.stopStreaming(mPreviewCfg);
        } catch (CameraException e) {
            String msg = "Fail to stop preview ," + e.toString();
            mErrorCallback.onError(CameraMessageCat, null, 1, msg, 0);
        }

        // The "preview stopped" notify is sent whenever a camera and config exist, even if the
        // camera stop just failed, so mIsStreaming is cleared regardless.
        if (mCamera != null && mPreviewCfg != null) {
            try {
                mCamera.stopPreview(mPreviewCfg);
            } catch (CameraException e) {
                String msg = "Fail to stop streaming," + e.toString();
                Logger.logError(msg);
                mErrorCallback.onError(CameraMessageCat, null, 1, msg, 0);
            }

            mErrorCallback.onError(CameraNotifyCat, null, 4, null, 0);
        }

        Logger.logExitMethod();
    }

    /**
     * A Timer cannot be restarted after cancel, so startStatusTimer creates a new one for each
     * recording.
     */
    private Timer statusTimer;
    private void startStatusTimer() {
        statusTimer = new Timer();
       // First check 1000 ms after the start, then every 5000 ms until stopStatusTimer cancels it.
       statusTimer.schedule(new StatusCheckTask(), 1000, 5000);
    }

    private void stopStatusTimer() {
        if (statusTimer != null) {
            statusTimer.cancel();
        }
    }

    /**
     * Toggles the "no device" label between VISIBLE and GONE, so hiding it frees its layout space.
     */
    private void setNoDeviceVisible(boolean visible) {
        Logger.logDebug(Boolean.toString(visible));
        if (visible) {
            showsNoDevice.setVisibility(View.VISIBLE);
        } else {
            showsNoDevice.setVisibility(View.GONE);
        }

    }
    /**
     * Rebuilds the settings view, spinner and dialog on each call; the only way the new settings
     * are applied is by cancelling the dialog.
     */
    private void showSettingsDialog() {
        LayoutInflater adbInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mSettingsView = adbInflater.inflate(R.layout.settings_view,
                (ViewGroup) findViewById(R.id.preview_settings_view));
        AlertDialog.Builder setting = new AlertDialog.Builder(this,
                 R.style.FullScreenDialogStyle);

        DialogInterface.OnClickListener onOkAct = new DialogInterface.OnClickListener() {


            @Override
            public void onClick(DialogInterface arg0, int arg1) {
            }
        };
        setupResolutionSpinner();

        setting.setTitle("");
        setting.setView(mSettingsView);
        // Cancelling, by back press or touch outside, is what applies the chosen resolution and
        // restarts the preview.
        setting.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {

                // do save config & resume
                Logger.logEnterMethod();
                // With no camera, or no valid selection, the preview stays stopped.
                if (mCamera == null) {
                    return;
                }

                StreamConfig cfg = getSelectedStreamConfig();
                if (cfg == null) {
                    Logger.logExitMethod();
                    return;
                }
                // The new config is set before the wait, so the restart below uses it.
                mPreviewCfg = cfg;

                Logger.logDebug("setupSettingsDialog to startCamera");
                // Polls every 100 ms on the main thread for up to 4000 ms for StopStreamTask to
                // clear mIsStreaming. For example, a stop that takes 350 ms ends the loop on about
                // the fourth poll. On timeout, an error is shown and no restart happens.
                TimeoutTimer tt= new TimeoutTimer();
                tt.start(4000);
                Logger.logDebug("check if stream is stopped");
                while (mIsStreaming) {
                    if (tt.isExpired()) {
                        Logger.logError("StopStream  stucks");
                        showError("StopStream  stucks");
                        return;
                    }
                    try {
                        Thread.sleep(100);
                    } catch (InterruptedException e) {
                        break;
                    }

                }

                Logger.logDebug("isStreaming false now");
                  // Also reached when the sleep is interrupted, even if the stream has not been
                  // seen to stop.
                  startPreview();
                Logger.logExitMethod();
            }

        });

        // create a dialog
        mSettingsDialog = setting.show();
    }

    /**
     * Returns the single placeholder "No Device" when no camera is open or it returns no list.
     * Otherwise returns the names of the configs in the given format and replaces mResolutionMap
     * with the matching name-to-config map.
     */
    private String[] getCameraResolutionList(int format) {
        Iterator<StreamConfig> list;

        if (mCamera != null) {
            list = mCamera.getStreamConfigs();
        } else {
            list = null;
        }

        if (list == null) {
            return new String[]{"No Device"};
        }
        StreamConfigList fl = new StreamConfigList(list, format);
        mResolutionMap = fl.getConfigMap();
        return fl.getNames();
    }

    /**
     * The spinner lists format 6 configs and opens on mResolutionIndex. Its selection listener
     * does nothing; the choice is read only when the dialog is cancelled.
     */
    private void setupResolutionSpinner() {

        String[] resolutionItems = getCameraResolutionList(6);

        TextView textResolution = (TextView) mSettingsView.findViewById(R.id.textResolution);
        mResolutionAdapter = new ArrayAdapter<String>(this,
                R.layout.al_spinner, resolutionItems);

        mSpinnerResolution = (Spinner) mSettingsView.findViewById(R.id.SpinnerResolution);
        mSpinnerResolution.setAdapter(mResolutionAdapter);
        // Passing false selects the row without animation.
        mSpinnerResolution.setSelection(mResolutionIndex, false);
        mSpinnerResolution.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> arg0, View arg1, int arg2, long arg3) {


            }

            @Override
            public void onNothingSelected(AdapterView<?> arg0) {


            }
        });

    }

    private void initButtons() {
        mAnimBlink = AnimationUtils.loadAnimation(this, R.anim.anim_alpha);
        mBtnRecord = (ImageButton) this.findViewById(R.id.ButtonRecord);
        mBtnRecord.setOnClickListener(new View.OnClickListener() {

            // Each listener instance has its own limiter, so presses that come too soon after the
            // last one are ignored before onClickRecord runs.
            private RateLimiter rt = new RateLimiter();

            @Override
            public void onClick(View v) {

                if (rt.isTooSoon()){
                    return;
                }
                onClickRecord(v);
            }
        });

        mButtonSnapshot=(ImageButton) this.findViewById(R.id.ButtonTakePic);
        mBtnGallery =(ImageButton) this.findViewById(R.id.imageButtonGallery);
        mBtnSettings =(ImageButton) this.findViewById(R.id.imageButtonSettings);
        mBtnOtherSetting =(ImageButton) this.findViewById(R.id.imageButtonOtherSetting);
        // Hidden until startCamera finds one of the two listed product IDs.
        mBtnOtherSetting.setVisibility(View.INVISIBLE);
    }

    /**
     * Builds the shared alert dialog once; later calls return early once it exists.
     */
    private void showWarningDialog() {
        AlertDialog.Builder ad = new AlertDialog.Builder(this);

        if (mAlertDialog != null) {
            return;
        }

        DialogInterface.OnClickListener onOkAct = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface arg0, int arg1) {
                return;
            }
        };

        ad.setTitle("Warning!!!");
        ad.setNeutralButton("OK", onOkAct);
        mAlertDialog = ad.create();
        // Touching outside does not close the dialog; the OK button does.
        mAlertDialog.setCanceledOnTouchOutside(false);

    }

    /**
     * When the dialog is already showing, the new message is dropped and the first error stays on
     * screen.
     */
    private void showError(String message) {
        if (!mAlertDialog.isShowing()) {
            mAlertDialog.setMessage(message);
            mAlertDialog.show();
        }
    }

    /**
     * Opens the crash log file under DCIM/iCamShow with the platform HTML viewer activity, named
     * explicitly, as plain text.
     */
    private void openCrashLog()
    {
        File myFilesDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM);
        String logName =myFilesDir.getAbsolutePath()+"/iCamShow/.iCamShowCrash.log";
        File logFile = new File(logName);
        Uri uri = Uri.fromFile(logFile);

        Intent intent = new Intent();
        ComponentName cmt=new ComponentName("com.android.htmlviewer","com.android.htmlviewer.HTMLViewerActivity");

        intent.setComponent(cmt);
        intent.setDataAndType(uri, "text/plain");
        Logger.logDebug("Start ViewerActivity ");
        startActivity(intent);

    }

    private void startRecordTimer() {
        chronometer.setVisibility(View.VISIBLE);
        // The base is the current elapsed-realtime clock, so the display counts up from zero.
        chronometer.setBase(SystemClock.elapsedRealtime());
        chronometer.setFormat("%s");
        chronometer.start();
    }
    private void stopRecordTimer() {
        chronometer.setVisibility(View.INVISIBLE);
        chronometer.stop();
    }
    /**
     * Only detach events are added to this filter.
     */
    private void registerDetachReceiver() {
        IntentFilter filter = new IntentFilter();
        filter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
        registerReceiver(mDetachReceiver, filter);
    }

    /**
     * unregisterReceiver throws IllegalArgumentException for a receiver that is not registered, so
     * this must be called only while a permission request is outstanding.
     */
    private void unRegisterUsbPermitReceiver() {
        Logger.logDebug("unRegisterUsbPermitReceivers");
        unregisterReceiver(mUsbPermitReceiver);

    }

    /**
     * Paired with unRegisterUsbPermitReceiver; requestUsbPermission registers once per permission
     * request.
     */
    private void registerPermissionReceiver() {
        Logger.logEnterMethod();

        IntentFilter filter = new IntentFilter();
        filter.addAction("com.melrizo.USB_PERMISSION");
        registerReceiver(mUsbPermitReceiver, filter);
        Logger.logExitMethod();
    }
}
