/*
 * Writes a frame's first position bytes to a .jpeg file in the public DCIM/iCamShow folder, named
 * after the current second. uniqueName keeps the last ten plain stamps in a small ring, so
 * repeated saves within one second get a count suffix. Write errors are logged and are not passed
 * to the caller.
 */
package com.melrizo.icamshow;

import android.os.Environment;

import com.melrizo.camera.FrameBuffer;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class PhotoSaver {

    private final byte capacity = 10;
    private byte nextIndex = 0;
    private String[] recentNames = new String[capacity];

    public PhotoSaver() {
    }

    public void savePhoto(FrameBuffer b) {

        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMdd_HHmmss");
        String timeStamp = dateFormat.format(new Date());
        String unique = uniqueName(timeStamp);
        String name = unique + ".jpeg";

        writeFile(b.getFrameBytes(), b.position, name);

    }

    private void writeFile(byte[] b, int length, String name) {
        String downfolder = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM).getAbsolutePath();
        downfolder = downfolder + "/iCamShow" + '/';
        File fDir = new File(downfolder);
        // mkdir creates only the last folder level. If the folder is still missing, opening the
        // file fails with FileNotFoundException, which is logged.
        if (!fDir.exists()) {
            fDir.mkdir();
        }
        try {
            FileOutputStream outputStream = new FileOutputStream(downfolder + name);

            BufferedOutputStream bos = new BufferedOutputStream(outputStream);
            try {
                bos.write(b, 0, length);
                bos.flush();
            } finally {
                bos.close();
            }
        } catch (FileNotFoundException e) {
            Logger.logError("File not Found : " + e.toString());
        } catch (IOException e) {
            Logger.logError("IOException : " + e.toString());
        }
    }

    private void rememberName(String s) {
        // The index wraps to 0 before each store once it reaches capacity, so the array holds the
        // ten most recent stamps.
        nextIndex = (byte) ((byte) nextIndex % capacity);
        recentNames[nextIndex++] = s;
    }

    /**
     * Counts earlier occurrences of the stamp among the remembered names. Three saves in one
     * second with stamp T are named T, T(1) and T(2). A stamp drops out of the count after ten
     * later saves.
     */
    private String uniqueName(String s) {
        int numberOfSameNames = 0;
        for (int i = 0; i < capacity; i++) {
            if (recentNames[i] != null && recentNames[i].equals(s)) {
                numberOfSameNames++;
            }
        }

        String name = s;
        if (numberOfSameNames > 0) {
            name = s + "(" + Integer.toString(numberOfSameNames) + ")";
        }


        // remember the plain time stamp so repeats keep counting up
        rememberName(s);


        return name;
    }

}
