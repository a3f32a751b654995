package com.bellato.gymjournal.fragments.base;

import com.bellato.gymjournal.GymjournalApplication;
import com.bellato.gymjournal.activities.BaseDatabaseActivity;
import com.bellato.gymjournal.database.DatabaseOpenHelper;
import com.bellato.gymjournal.utils.CommonUtils;
import com.j256.ormlite.android.apptools.OpenHelperManager;

public abstract class BaseDrawerDatabaseFragment extends BaseDrawerFragment
{
    private static final String TAG = BaseDrawerDatabaseFragment.class.getSimpleName();

    protected synchronized DatabaseOpenHelper getDatabaseHelper()
    {
        BaseDatabaseActivity baseDatabaseActivity = null;
        try
        {
            // A null activity also passes this cast.
            baseDatabaseActivity = (BaseDatabaseActivity) getActivity();
        }
        catch (ClassCastException e)
        {
            // Rethrown with a message naming the host activity so a wrong host is easy to spot.
            throw new ClassCastException(getActivity().toString() + " must be subclass of BaseDatabaseActivity");
        }

        if (!isAdded())
        {
            // Only logged; the helper is still requested from the activity while there is one.
            CommonUtils.logDebug(TAG, "Fragment isn't attached to its activity");
        }

        if (baseDatabaseActivity == null)
        {
            // A late callback after detaching gets the application's shared helper; that
            // reference is never released, so the database then stays open.
            return OpenHelperManager.getHelper(GymjournalApplication.getInstance(), DatabaseOpenHelper.class);
        }
        return baseDatabaseActivity.getDatabaseHelper();
    }
}
