package com.bellato.gymjournal.fragments.base;

import android.app.ActionBar;
import android.app.Activity;
import android.app.Fragment;

import com.bellato.gymjournal.R;
import com.bellato.gymjournal.activities.MainActivity;

/**
 * Base fragment to be used with {@link com.bellato.gymjournal.activities.MainActivity}.
 * Registers itself as the activity's
 * {@link com.bellato.gymjournal.activities.MainActivity.OnNavigationDrawerStateChangedListener}.
 */
public abstract class BaseDrawerFragment extends Fragment implements MainActivity.OnNavigationDrawerStateChangedListener
{
    /*
     * Lifecycle
     */

    @Override
    public void onAttach(Activity activity)
    {
        super.onAttach(activity);

        // Hosts other than MainActivity are accepted but never call the drawer callbacks.
        if (activity instanceof MainActivity)
        {
            MainActivity mainActivity = (MainActivity) activity;
            mainActivity.setDrawerStateListener(this);
        }
    }

    /*
     * Drawer state listener.
     */

    @Override
    public void onDrawerOpened()
    {
        // Set actionbar title and subtitle
        final String label = getString(R.string.app_name).toUpperCase();
        // While the drawer is open the action bar shows the upper-cased app name and no subtitle.
        final ActionBar actionBar = getActivity().getActionBar();
        actionBar.setTitle(label);
        actionBar.setSubtitle(null);
    }
}
