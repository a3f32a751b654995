/*
 * Stand-in for the Flurry analytics service: the calls the app makes, writing each session and
 * event to the Android log. Nothing is sent anywhere.
 */
package com.flurry.android;

import android.content.Context;
import android.util.Log;

import java.util.Map;

public final class FlurryAgent {

    private static final String TAG = "FlurryAgent";

    private FlurryAgent() {
    }

    public static void onStartSession(Context context, String apiKey) {
        Log.d(TAG, "session started: " + context);
    }

    public static void onEndSession(Context context) {
        Log.d(TAG, "session ended: " + context);
    }

    public static void logEvent(String eventId) {
        Log.d(TAG, "event: " + eventId);
    }

    public static void logEvent(String eventId, Map<String, String> parameters) {
        Log.d(TAG, "event: " + eventId + " " + parameters);
    }
}
