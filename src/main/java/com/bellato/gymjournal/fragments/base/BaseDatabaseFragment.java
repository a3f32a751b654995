package com.bellato.gymjournal.fragments.base;

import com.bellato.gymjournal.activities.BaseDatabaseActivity;
import com.bellato.gymjournal.database.DatabaseOpenHelper;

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
        // same instance.
        return databaseActivity.getDatabaseHelper();
    }
    
}
