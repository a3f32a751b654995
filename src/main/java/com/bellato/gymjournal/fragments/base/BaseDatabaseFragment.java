package com.bellato.gymjournal.fragments.base;

import com.bellato.gymjournal.GymjournalApplication;
import com.bellato.gymjournal.activities.BaseDatabaseActivity;
import com.bellato.gymjournal.database.DatabaseOpenHelper;
import com.j256.ormlite.android.apptools.OpenHelperManager;

/**
 * Base class for database fragments that provides method to get DatabaseOpenHelper.
 * Note: the hosting activity MUST extend {@link com.bellato.gymjournal.activities.BaseDatabaseActivity}
 */
public abstract class BaseDatabaseFragment extends BaseFragment {
    
    /**
     * Throws a ClassCastException naming the host activity when the host does not extend
     * BaseDatabaseActivity.
     */
    protected synchronized DatabaseOpenHelper getDatabaseHelper() {
        BaseDatabaseActivity databaseActivity;
        try {
            databaseActivity = (BaseDatabaseActivity) getActivity();
        } catch (ClassCastException e) {
            throw new ClassCastException(getActivity().toString() + " must be subclass of BaseDatabaseActivity");
        }
        // The helper belongs to the hosting activity, so every fragment on one activity shares the
        // same instance. A late callback after detaching gets the application's shared helper;
        // that reference is never released, so the database then stays open.
        if (databaseActivity == null) {
            return OpenHelperManager.getHelper(GymjournalApplication.getInstance(), DatabaseOpenHelper.class);
        }
        return databaseActivity.getDatabaseHelper();
    }
    
}
