/*
 * Checks and requests external storage read and write permissions at runtime on Android M and
 * later. Both public methods return true on older versions, where no runtime request is made.
 */
package com.melrizo.icamshow;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Build;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

public class PermissionHelper {
    private static final int PERMISSIONS_REQUEST_READ = 837;
    private static final int PERMISSIONS_REQUEST_WRITE = 838;

    private void sleepBriefly() {
        try {
            Thread.sleep(200);
        } catch (InterruptedException e) {
            // Restores the interrupt flag that catching InterruptedException cleared, so the
            // calling thread can still see it.
            Thread.currentThread().interrupt();
        }
    }

    /**
     * Requests at most one permission per call: write first, and read only once write is granted.
     * requestPermissions is asynchronous, so the return value reflects the state before the
     * request, and a later call is needed to see the outcome.
     */
    public boolean requestStoragePermissions(Activity activity) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return true;
        }

        Logger.logVerbose("to request READ_EXTERNAL_STORAGE");
        boolean hasPermission = isPermissionGranted(activity, android.Manifest.permission.WRITE_EXTERNAL_STORAGE, PERMISSIONS_REQUEST_WRITE);
        if (!hasPermission) {

            //無權限就去申請
            requestPermission(activity, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, PERMISSIONS_REQUEST_WRITE);

            // The 200 ms pause does not wait for the user's answer, which arrives through the
            // activity's permission result callback.
            sleepBriefly();


        } else {
            Logger.logVerbose("to request WRITE_EXTERNAL_STORAGE");
            hasPermission = isPermissionGranted(activity, android.Manifest.permission.READ_EXTERNAL_STORAGE, PERMISSIONS_REQUEST_READ);
            if (!hasPermission) {

                //無權限就去申請
                requestPermission(activity, new String[]{android.Manifest.permission.READ_EXTERNAL_STORAGE}, PERMISSIONS_REQUEST_READ);

                sleepBriefly();
            }

        }
        return hasPermission;
    }

    /**
     * Returns true only when both write and read are granted; read is checked only if write is.
     */
    public boolean hasStoragePermissions(Activity activity) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return true;
        }
        boolean hasPermission = isPermissionGranted(activity, android.Manifest.permission.WRITE_EXTERNAL_STORAGE, PERMISSIONS_REQUEST_WRITE);
        if (!hasPermission) {
            return hasPermission;
        }
        hasPermission = isPermissionGranted(activity, android.Manifest.permission.READ_EXTERNAL_STORAGE, PERMISSIONS_REQUEST_READ);
        return hasPermission;
    }

    private boolean isPermissionGranted(Activity activity, String permissionName, int requestCode) {
        if (ContextCompat.checkSelfPermission(activity.getApplicationContext(), permissionName)
                != PackageManager.PERMISSION_GRANTED) {
            return false;
        }
        return true;
    }

    private void requestPermission(Activity activity, String[] permissionNames, int permissionsRequestCode) {
        Logger.logEnterMethod();
        ActivityCompat.requestPermissions(activity, permissionNames, permissionsRequestCode);

    }
}
