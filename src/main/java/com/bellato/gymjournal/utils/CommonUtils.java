/*
 * Static helpers shared across the app: toasts built on the application context, logging that fans
 * out to Flurry events and Crashlytics, SDK-level checks and pixel/density conversions. The
 * logging methods always send their Flurry event, but write to Crashlytics only once Fabric has
 * been initialized, so early calls still reach Flurry. Error methods put the caller's tag as the
 * event parameter key and the message as its value, and add an "exception" entry when a Throwable
 * is given. The in-app billing variants use a separate Flurry event name and prefix Crashlytics
 * lines with a fixed marker instead of the tag.
 */
package com.bellato.gymjournal.utils;

import android.app.Activity;
import android.os.Build;
import android.util.DisplayMetrics;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;
import com.flurry.android.FlurryAgent;
import com.bellato.gymjournal.GymjournalApplication;

import io.fabric.sdk.android.Fabric;

import java.util.HashMap;
import java.util.Map;

public class CommonUtils {

    private static final String TIMING_MEASUREMENT_TAG = "TimingMeasurement";

    private static final String IAB_MESSAGE_PREFIX = "InAppBilling: ";

    public static void showToast(String msg) {
        Toast.makeText(GymjournalApplication.getInstance(), msg, Toast.LENGTH_LONG).show();
    }

    public static void showToastShort(String msg) {
        Toast.makeText(GymjournalApplication.getInstance(), msg, Toast.LENGTH_SHORT).show();
    }

    /**
     * Debug and warning lines go only to the Crashlytics log, never to Flurry, and are dropped
     * when Fabric is not initialized.
     */
    public static void logDebug(String tag, String message) {
        if (Fabric.isInitialized()) {
            Crashlytics.log(tag + ": " + message);
        }
    }

    public static void logWarn(String tag, String message) {
        if (Fabric.isInitialized()) {
            Crashlytics.log(tag + ": " + message);
        }
    }

    /**
     * A one-entry map is enough because only the tag/message pair is sent; repeated calls with one
     * tag each produce a separate "GeneralError" event.
     */
    public static void logError(String tag, String message) {
        Map<String, String> flurryEventParams = new HashMap<String, String>(1);
        flurryEventParams.put(tag, message);
        FlurryAgent.logEvent("GeneralError", flurryEventParams);
        if (Fabric.isInitialized()) {
            Crashlytics.log(tag + ": " + message);
        }
    }

    /**
     * Logs the message as a breadcrumb before recording the throwable, so the Crashlytics report
     * carries that line; the Flurry event gets the throwable's message under "exception".
     */
    public static void logError(String tag, String message, Throwable throwable) {
        Map<String, String> flurryEventParams = new HashMap<String, String>(2);
        flurryEventParams.put(tag, message);
        flurryEventParams.put("exception", throwable.getMessage());
        FlurryAgent.logEvent("GeneralError", flurryEventParams);
        if (Fabric.isInitialized()) {
            Crashlytics.log(tag + ": " + message);
            Crashlytics.logException(throwable);
        }
    }

    /**
     * Intended for internal timing measurement messages; currently does nothing.
     */
    public static void logTimingMeasurement(String message) {
    }

    public static void logIab(String tag, String message) {
    }

    /**
     * The Flurry parameter still uses the caller's tag, but the Crashlytics line uses the billing
     * prefix, so billing errors can be told apart in the crash log.
     */
    public static void logIabError(String tag, String message) {
        Map<String, String> flurryEventParams = new HashMap<String, String>(1);
        flurryEventParams.put(tag, message);
        FlurryAgent.logEvent("PremiumPurchaseError", flurryEventParams);
        if (Fabric.isInitialized()) {
            Crashlytics.log(IAB_MESSAGE_PREFIX + message);
        }
    }

    public static void logIabError(String tag, String message, Throwable throwable) {
        Map<String, String> flurryEventParams = new HashMap<String, String>(2);
        flurryEventParams.put(tag, message);
        flurryEventParams.put("exception", throwable.getMessage());
        FlurryAgent.logEvent("PremiumPurchaseError", flurryEventParams);
        if (Fabric.isInitialized()) {
            Crashlytics.log(IAB_MESSAGE_PREFIX + message);
            Crashlytics.logException(throwable);
        }
    }

    public static boolean hasJellyBean() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN;
    }

    public static boolean hasKitKat() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT;
    }

    public static boolean hasLollipop() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
    }

    /**
     * Scales by densityDpi over the 160 dpi baseline and rounds to the nearest pixel, for example
     * 16 dp at 480 dpi gives 16 * 3 = 48 px, and 1 dp at 240 dpi gives 1.5, rounded to 2.
     */
    public static int dpToPx(int dp) {
        DisplayMetrics displayMetrics = GymjournalApplication.getInstance().getResources().getDisplayMetrics();
        int px = Math.round(dp * (displayMetrics.densityDpi / (float) DisplayMetrics.DENSITY_DEFAULT));
        return px;
    }

    /**
     * Reads the default display's metrics through the given activity's window manager, so the
     * activity must still be attached to a window; the height method below works the same way.
     */
    public static int getScreenWidth(Activity activity) {
        DisplayMetrics outMetrics = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(outMetrics);
        return outMetrics.widthPixels;
    }

    public static int getScreenHeight(Activity activity) {
        DisplayMetrics outMetrics = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(outMetrics);
        return outMetrics.heightPixels;
    }
}
