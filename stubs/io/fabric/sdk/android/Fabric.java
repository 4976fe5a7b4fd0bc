/*
 * Stand-in for Fabric, which no registry here serves. There is no crash service: with() only logs
 * the kits it is given.
 */
package io.fabric.sdk.android;

import android.content.Context;
import android.util.Log;

public class Fabric {
    private Fabric() {
    }

    public static void with(Context context, Object... kits) {
        for (Object kit : kits) {
            Log.i("Fabric", "kit " + kit.getClass().getSimpleName() + " (stand-in: nothing is reported)");
        }
    }
}
