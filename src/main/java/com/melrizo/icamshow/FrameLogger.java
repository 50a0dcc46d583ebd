/*
 * Writes one tab-separated line per frame to a file in DCIM/iCamShow named by the local time and a
 * postfix. start opens the file, each logFrame writes and flushes a line, and stop closes it. Each
 * of these returns at once while enabled is false, and a failed open sets enabled to false.
 */
package com.melrizo.icamshow;

import android.os.Environment;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.text.SimpleDateFormat;
import java.util.Date;

public class FrameLogger {

    private boolean enabled = false;
    private OutputStreamWriter outputStreamWriter;

    public FrameLogger() {
    }

    public void start(String postfix) {
        openFile(postfix);
    }

    public void stop() {
        closeFile();
    }

    private void openFile(String postfix) {

        if (!enabled) {
            return;
        }

        // Names follow the pattern yyyyMMdd_HHmmss.fps.Preview, so two starts within the same
        // second use the same file name.
        String logFileName = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date()) + ".fps." + postfix;
        final String LOG_DIR = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM).getAbsolutePath() + "/iCamShow/"; //Locate into DCIM directory
        File logDir = new File(LOG_DIR);
        // mkdir creates only the last directory level, so DCIM must already exist.
        if (!logDir.exists()) {
            logDir.mkdir();
        }
        try {
            FileOutputStream fOut = new FileOutputStream(LOG_DIR + logFileName);
            outputStreamWriter = new OutputStreamWriter(fOut);
        } catch (FileNotFoundException e) {
            Logger.logError("File not Found : " + e.toString());
            enabled = false;
        }
    }

    private void closeFile() {

        if (!enabled) {
            return;
        }

        try {
            outputStreamWriter.close();
        } catch (IOException e) {
            Logger.logError("IOException : " + e.toString());
        }
    }

    /**
     * The timestamp becomes 8 zero-padded hex digits and frameIndex 6 decimal digits. Example: 255
     * and 42 give "000000ff\t000042".
     */
    private static String formatRecord(int timestamp, int frameIndex) {

        return String.format("%08x", timestamp) + "\t" + String.format("%06d", frameIndex);
    }

    public void logFrame(int timestamp, int frameIndex, long delay) {

        if (!enabled) {
            return;
        }

        try {
            outputStreamWriter.write(formatRecord(timestamp, frameIndex) + "\t" + delay + "\n");
            // Flushing after each line puts it in the file without waiting for stop.
            outputStreamWriter.flush();
        } catch (FileNotFoundException e) {
            Logger.logError("File not Found : " + e.toString());
        } catch (IOException e) {
            Logger.logError("IOException : " + e.toString());
        }
    }

    /**
     * Same as the three-argument form with a delay of 0.
     */
    public void logFrame(int timestamp, int frameIndex) {
        logFrame(timestamp, frameIndex, 0);
    }
}
