/*
 * Gives each subclass Activity one ORMLite DatabaseOpenHelper for its lifetime. The helper is
 * obtained through OpenHelperManager when the Activity is created, or lazily on first request, and
 * handed back when the Activity is destroyed.
 */
package com.bellato.gymjournal.activities;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.bellato.gymjournal.database.DatabaseOpenHelper;
import com.bellato.gymjournal.utils.CommonUtils;
import com.j256.ormlite.android.apptools.OpenHelperManager;

/**
 * Base Activity class which takes care of initializing
 * {@link DatabaseOpenHelper} object.
 */
public abstract class BaseDatabaseActivity extends AppCompatActivity {


    private static final String TAG = BaseDatabaseActivity.class.getSimpleName();
    // Internal
    private DatabaseOpenHelper mDatabaseHelper;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The helper is fetched before super.onCreate, so it already exists when subclasses
        // continue with their own onCreate.
        mDatabaseHelper = getDatabaseHelper();
        super.onCreate(savedInstanceState);
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
        releaseHelper();
    }


    /**
     * Get the {@link DatabaseOpenHelper} object.
     */
    public synchronized DatabaseOpenHelper getDatabaseHelper() {
        // Lazy initialization is synchronized because subclasses' background tasks may call this
        // from worker threads as well as the UI thread.
        if (mDatabaseHelper == null) {
            CommonUtils.logDebug(TAG, "Initializing database helper...");
            mDatabaseHelper = OpenHelperManager.getHelper(this, DatabaseOpenHelper.class);
        }
        return mDatabaseHelper;
    }


    /**
     * Release the {@link DatabaseOpenHelper} object.
     */
    public void releaseHelper() {
        if (mDatabaseHelper != null) {
            CommonUtils.logDebug(TAG, "Releasing database helper...");
            OpenHelperManager.releaseHelper();
            // Clearing the field stops a second call from releasing the shared helper twice; a
            // later getDatabaseHelper call acquires it again.
            mDatabaseHelper = null;
        }
    }
}
