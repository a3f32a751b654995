/*
 * Stand-in for the Fabric crash-reporting service: it only remembers that it was started, so
 * that the app's Crashlytics log lines are written (to the Android log, by the Crashlytics stand-in).
 */
package io.fabric.sdk.android;

import android.content.Context;

public final class Fabric {

    private static volatile boolean sInitialized;

    private Fabric() {
    }

    public static void with(Context context, Object... kits) {
        sInitialized = true;
    }

    public static boolean isInitialized() {
        return sInitialized;
    }
}
