/*
 * Sets up crash reporting when the process starts. It registers Crashlytics and tags reports with
 * the app version string. It installs its own default uncaught-exception handler in front of the
 * one that was there before. It starts NDCrash to record native crashes into crash.txt in the
 * app's external files folder. When a Java exception goes uncaught, the handler logs to
 * Crashlytics, writes DCIM/iCamShow/.iCamShowCrash.log with the Logger ring buffer, the DebugLog
 * ring buffer and the stack trace in that order, then hands the exception to the previous handler.
 */
package com.melrizo.icamshow;

import alcor.com.melrizo.icamshow.R;

import android.app.Application;
import android.content.Context;
import android.os.Environment;
import android.util.Log;

import com.melrizo.camera.DebugLog;
import com.melrizo.camera.LogEntry;
import com.crashlytics.android.Crashlytics;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;

import io.fabric.sdk.android.Fabric;
import ru.ivanarh.jndcrash.NDCrash;
import ru.ivanarh.jndcrash.NDCrashError;
import ru.ivanarh.jndcrash.NDCrashUnwinder;

public class AlCameraApplication extends Application {

    /**
     * Captured in onCreate before the replacement is installed; the crash handler forwards to it
     * once its own log is written.
     */
    private static Thread.UncaughtExceptionHandler defaultExceptionHandler;

    /**
     * Runs on the crashing thread and writes the log synchronously before delegating. Exceptions
     * thrown while the file is open are caught inside writeCrashLog, so the final delegation still
     * runs when writing fails.
     */
    private static Thread.UncaughtExceptionHandler crashExceptionHandler = new Thread.UncaughtExceptionHandler()
    {
        @Override
        public void uncaughtException(Thread thread, Throwable ex)
        {
            Log.d("XXXXXXXXXXXXXXXX", "Crash !!!!!!!!!!!!");

            Crashlytics.log("Crash !!!!!!!!!!!!");
            AlCameraApplication.writeCrashLog(ex);

            defaultExceptionHandler.uncaughtException(thread, ex);
        }
    };

    @Override
    public void onCreate() {
        Fabric.with(this, new Crashlytics());

        final String app_ver = getResources().getString(R.string.app_version);

        Crashlytics.setString("Version", app_ver);

        // The old handler must be read before setDefaultUncaughtExceptionHandler runs; in the
        // reverse order crashExceptionHandler would capture and forward to itself.
        defaultExceptionHandler =   Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(crashExceptionHandler);

        // An existing crash.txt from an earlier run is removed before NDCrash is given the same
        // path.
        String path = getExternalFilesDir(null).getAbsolutePath() + "/crash.txt";
        File log_file = new File(path);
        if(log_file.exists()){
            log_file.delete();
        }


        // Native crashes are handled in-process, using the libunwind unwinder for stacks; if setup
        // fails, only a debug line is logged and startup continues.
        NDCrashError err = NDCrash.initializeInProcess(path, NDCrashUnwinder.libunwind);
        if (err != NDCrashError.ok) {
            // Something went wrong.
            Log.d("iCamshow", "Initialization failed, check error value: " + err);
        }

        super.onCreate();
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
    }


    /**
     * Truncates and rewrites one crash file each time (append is false), creating the iCamShow
     * folder first if it is missing. An exception escaping one section skips the later sections,
     * but the finally block still closes the stream.
     */
    private static void writeCrashLog(Throwable ex){
        File storageDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM);
        String folder_path;
        folder_path = storageDir.getAbsolutePath() + "/" + "iCamShow/";

        File folder = new File(folder_path);
        if(!folder.exists()){
            // mkdir creates only the last path element, so if DCIM itself is absent the folder is
            // not made and opening the stream fails into the catch below.
            folder.mkdir();
        }

        File fileToWrite = new File(folder_path, ".iCamShowCrash.log");
        FileOutputStream fos = null;

        try {
            fos = new FileOutputStream(fileToWrite,false);
            writeLogMessages(fos);
            writeDebugMessages(fos);
            writeStackTrace(fos, ex);
        } catch (Exception e) {
        } finally {
            if (fos != null){
                try {
                    fos.close();
                } catch (Exception e2) {}
            }
        }
    }

    /**
     * printStackTrace renders the throwable with its cause chain into memory first; the text is
     * then encoded with the platform default charset.
     */
    private static void writeStackTrace(FileOutputStream fos, Throwable ex){
        try {
            final StringWriter result = new StringWriter();
            final PrintWriter printWriter = new PrintWriter(result);
            ex.printStackTrace(printWriter);

            fos.write(result.toString().getBytes());
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    private static void writeDebugMessages(FileOutputStream fos) {
        // Nothing is written, not even the separator, when DebugLog has no entry array yet.
        LogEntry[] entries = DebugLog.getEntries();
        if(entries == null)
            return;
        try {

            fos.write("__________________________________________________\n".getBytes());
            // ring buffer: oldest entries from the current index to the end, then the rest
            for (int i = DebugLog.getIndex() ; i< 100; i++) {
                // The bound 100 must match the DebugLog array size, and every slot read here must
                // hold an entry object, since code and message are read from it.
                fos.write(new StringBuffer()
                        .append("[")
                        .append(Integer.toString(i))
                        .append("]")
                        .append("Debug msg:0x")
                        .append(Integer.toHexString(entries[i].code))
                        .append("    msg:")
                        .append(entries[i].message)
                        .append("\n")
                        .toString()
                        .getBytes());

                fos.flush();
            }
            // Wrap-around part: with index 37, slots 37 to 99 print above and 0 to 36 here, oldest
            // to newest; the bracketed numbers are slot positions, not ages.
            for (int i = 0 ; i< DebugLog.getIndex(); i++) {
                fos.write(new StringBuffer()
                        .append("[")
                        .append(Integer.toString(i))
                        .append("]")
                        .append("Debug msg:0x")
                        .append(Integer.toHexString(entries[i].code))
                        .append("    msg:")
                        .append(entries[i].message)
                        .append("\n")
                        .toString()
                        .getBytes());

                fos.flush();
            }

        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    private static void writeLogMessages(FileOutputStream fos) {
        // Reads Logger's static buffer and index directly; the bound 150 below must match that
        // buffer's length.
        String[] entries = Logger.logBuffer;

        try {
            fos.write("==================================================\n".getBytes());
            // ring buffer: oldest entries from the current index to the end, then the rest
            for (int i = Logger.bufferIndex ; i< 150; i++) {
                fos.write(new StringBuffer()
                        .append("[")
                        .append(Integer.toString(i))
                        .append("]")
                        .append("    msg:")
                        .append(entries[i])
                        .append("\n")
                        .toString()
                        .getBytes());
                fos.flush();
            }
            // With bufferIndex 0 the first loop already printed all 150 slots and this one prints
            // none. An unfilled slot prints the text null, because StringBuffer.append of a null
            // String appends "null".
            for (int i = 0 ; i < Logger.bufferIndex; i++) {
                fos.write(new StringBuffer()
                        .append("[")
                        .append(Integer.toString(i))
                        .append("]")
                        .append("    msg:")
                        .append(entries[i])
                        .append("\n")
                        .toString()
                        .getBytes());
                fos.flush();
            }

        } catch (IOException e) {
            e.printStackTrace();
        }
    }

}
