package com.bellato.gymjournal;

import android.app.Application;
import android.preference.PreferenceManager;

import com.crashlytics.android.Crashlytics;

import io.fabric.sdk.android.Fabric;

/**
 * The application object. It turns the resource names stored in the database (body parts,
 * built-in exercises) into resources of this package.
 */
public class GymjournalApplication extends Application {

    // null until onCreate has run
    private static GymjournalApplication sInstance;

    @Override
    public void onCreate() {
        super.onCreate();
        sInstance = this;
        Fabric.with(this, new Crashlytics());
        // the units of measurement show before the settings screen is ever opened
        PreferenceManager.setDefaultValues(this, R.xml.settings, false);
    }

    public static GymjournalApplication getInstance() {
        return sInstance;
    }

    public String getStringValueByResName(String resName) {
        return getString(getIdByResName(resName, "string"));
    }

    public int getDrawableIdByResName(String resName) {
        return getIdByResName(resName, "drawable");
    }

    public int getColorIdByResName(String resName) {
        return getIdByResName(resName, "color");
    }

    private int getIdByResName(String resName, String resType) {
        return getResources().getIdentifier(resName, resType, getPackageName());
    }
}
