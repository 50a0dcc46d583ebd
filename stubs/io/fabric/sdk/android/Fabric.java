/*
 * Stand-in for the Fabric SDK that starts the crash-report service, which can't be had here:
 * it only notes which kits were asked for.
 */
package io.fabric.sdk.android;

import android.content.Context;
import android.util.Log;

public class Fabric {

    public static void with(Context context, Object... kits) {
        for (Object kit : kits) {
            Log.i("Fabric", "kit " + kit.getClass().getName() + " for " + context.getPackageName());
        }
    }
}
