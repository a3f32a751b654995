/*
 * Runs the main screen: a toolbar with a drawer toggle, a drawer list whose row positions pick
 * what fills the container, and an ad area. Every fragment shown, new or restored, goes through
 * joinFragment, which wires the workout's finish callback and decides whether the ad area shows.
 * EventBus registration lives between onStart and onStop, so the premium purchase event hides the
 * ads only while the screen is visible. On each creation a background thread deletes unfinished
 * workouts older than 24 hours from the database.
 */
package com.bellato.gymjournal.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.bellato.gymjournal.R;
import com.bellato.gymjournal.adapters.NavigationDrawerAdapter;
import com.bellato.gymjournal.database.entities.Workout;
import com.bellato.gymjournal.events.OnPremiumPurchasedEvent;
import com.bellato.gymjournal.fragments.ExercisesFragment;
import com.bellato.gymjournal.fragments.GoPremiumDialogFragment;
import com.bellato.gymjournal.fragments.WorkoutFragment;
import com.bellato.gymjournal.fragments.WorkoutsHistoryFragment;
import com.bellato.gymjournal.fragments.base.IAdFragment;
import com.bellato.gymjournal.model.NavigationDrawerItem;
import com.bellato.gymjournal.utils.CommonUtils;
import com.bellato.gymjournal.utils.PreferenceUtil;

import de.greenrobot.event.EventBus;

import java.sql.SQLException;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * The start of the app: a navigation drawer over today's workout, the history, the exercises, the
 * settings and the premium dialog, with the ad area under the content.
 */
public class MainActivity extends BaseDatabaseActivity implements WorkoutFragment.OnWorkoutFinishedCallback {

    private static final String TAG = MainActivity.class.getSimpleName();

    private static final String GO_PREMIUM_FRAGMENT_TAG = "GoPremiumDialogFragment";

    // the window WorkoutDao.getLastUnfinishedWorkout looks back in
    private static final long UNFINISHED_WORKOUT_MAX_AGE_HOURS = 24;

    // drawer rows, in the order of createDrawerItems
    private static final int DRAWER_WORKOUT_POSITION = 0;
    private static final int DRAWER_HISTORY_POSITION = 1;
    private static final int DRAWER_EXERCISES_POSITION = 2;
    private static final int DRAWER_SETTINGS_POSITION = 3;
    private static final int DRAWER_GO_PREMIUM_POSITION = 4;

    /**
     * Lets the shown fragment react when the user opens the drawer; only one listener is held at a
     * time.
     */
    public interface OnNavigationDrawerStateChangedListener {
        void onDrawerOpened();
    }

    private DrawerLayout mDrawerLayout;
    private ListView mDrawerListView;
    private View mAdView;
    private OnNavigationDrawerStateChangedListener mDrawerStateListener;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        mAdView = findViewById(R.id.ad_view);
        mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        mDrawerListView = (ListView) findViewById(R.id.nav_drawer_list_view);

        // the toggle also makes the toolbar's home button open and close the drawer
        ActionBarDrawerToggle drawerToggle = new ActionBarDrawerToggle(this, mDrawerLayout, toolbar,
                R.string.drawer_open, R.string.drawer_close) {
            @Override
            public void onDrawerOpened(View drawerView) {
                super.onDrawerOpened(drawerView);
                if (mDrawerStateListener != null) {
                    mDrawerStateListener.onDrawerOpened();
                }
            }
        };
        // The toggle is also the drawer listener, so it can both animate the hamburger icon and
        // forward onDrawerOpened to mDrawerStateListener.
        mDrawerLayout.setDrawerListener(drawerToggle);
        // Makes the toolbar icon match the drawer's current state, open or closed, when the screen
        // is created.
        drawerToggle.syncState();

        mDrawerListView.setAdapter(new NavigationDrawerAdapter(this, createDrawerItems()));
        mDrawerListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                onDrawerItemClicked(position);
            }
        });

        // A fresh start always opens on today's workout.
        if (savedInstanceState == null) {
            showWorkoutFragment();
        } else {
            // the restored fragment is joined as a new one would be
            joinFragment(getSupportFragmentManager().findFragmentById(R.id.container));
        }
        // Runs on every creation, rotations included; repeated runs only find fewer rows to
        // delete.
        deleteOldUnfinishedWorkouts();
    }

    @Override
    protected void onStart() {
        super.onStart();
        EventBus.getDefault().register(this);
    }

    @Override
    protected void onStop() {
        EventBus.getDefault().unregister(this);
        super.onStop();
    }

    @Override
    public void onBackPressed() {
        Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.container);
        // Closing an open drawer comes first, then an active workout asks for confirmation instead
        // of leaving the screen, and only otherwise does back go to the default handling.
        if (mDrawerLayout.isDrawerOpen(mDrawerListView)) {
            mDrawerLayout.closeDrawer(mDrawerListView);
        } else if (fragment instanceof WorkoutFragment && ((WorkoutFragment) fragment).isWorkoutActive()) {
            ((WorkoutFragment) fragment).showCancelWorkoutWarningDialog();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void onWorkoutFinished(Workout workout, int exercisesAmount, int setsAmount, int totalWeight) {
        // the history lists the workout that was just finished
        showFragment(new WorkoutsHistoryFragment());
    }

    /**
     * The premium dialog stays open after a purchase; it is closed here.
     */
    public void onEventMainThread(OnPremiumPurchasedEvent event) {
        // Ads hide at once here, while joinFragment keeps them hidden for later fragments through
        // the premium preference.
        mAdView.setVisibility(View.GONE);
        DialogFragment goPremiumFragment =
                (DialogFragment) getSupportFragmentManager().findFragmentByTag(GO_PREMIUM_FRAGMENT_TAG);
        if (goPremiumFragment != null) {
            goPremiumFragment.dismiss();
        }
    }

    public void setDrawerStateListener(OnNavigationDrawerStateChangedListener listener) {
        mDrawerStateListener = listener;
    }

    /**
     * The list order must match the DRAWER_*_POSITION constants, since clicks are mapped by
     * position alone.
     */
    private List<NavigationDrawerItem> createDrawerItems() {
        return Arrays.asList(
                new NavigationDrawerItem(android.R.drawable.ic_menu_today, R.string.nav_drawer_workout),
                new NavigationDrawerItem(android.R.drawable.ic_menu_recent_history, R.string.nav_drawer_history),
                new NavigationDrawerItem(android.R.drawable.ic_menu_agenda, R.string.nav_drawer_exercises),
                new NavigationDrawerItem(android.R.drawable.ic_menu_preferences, R.string.nav_drawer_settings),
                new NavigationDrawerItem(android.R.drawable.btn_star_big_on, R.string.nav_drawer_go_premium));
    }

    /**
     * Settings opens a new activity and go premium opens a dialog, so the container keeps its
     * fragment for those two rows.
     */
    private void onDrawerItemClicked(int position) {
        if (position == DRAWER_WORKOUT_POSITION) {
            showWorkoutFragment();
        } else if (position == DRAWER_HISTORY_POSITION) {
            showFragment(new WorkoutsHistoryFragment());
        } else if (position == DRAWER_EXERCISES_POSITION) {
            showFragment(new ExercisesFragment());
        } else if (position == DRAWER_SETTINGS_POSITION) {
            startActivity(new Intent(this, SettingsActivity.class));
        } else if (position == DRAWER_GO_PREMIUM_POSITION) {
            new GoPremiumDialogFragment().show(getSupportFragmentManager(), GO_PREMIUM_FRAGMENT_TAG);
        }
        // The drawer closes after every row, including the ones that open an activity or a dialog.
        mDrawerLayout.closeDrawer(mDrawerListView);
    }

    private void showWorkoutFragment() {
        showFragment(new WorkoutFragment());
    }

    /**
     * replace drops the fragment shown before, and commit runs later, so joinFragment works on the
     * fragment object before it is attached.
     */
    private void showFragment(Fragment fragment) {
        getSupportFragmentManager().beginTransaction().replace(R.id.container, fragment).commit();
        joinFragment(fragment);
    }

    /**
     * Hands the finish callback to the workout and shows the ad area when the fragment asks for it.
     */
    private void joinFragment(Fragment fragment) {
        if (fragment instanceof WorkoutFragment) {
            ((WorkoutFragment) fragment).setOnWorkoutFinishedCallback(this);
        }
        // The ad area shows only when all three hold: the fragment implements IAdFragment, it asks
        // for an ad, and premium mode is off; any other fragment hides it.
        final boolean shouldDisplayAd = fragment instanceof IAdFragment
                && ((IAdFragment) fragment).shouldDisplayAd()
                && !PreferenceUtil.isPremiumModeEnabled();
        mAdView.setVisibility(shouldDisplayAd ? View.VISIBLE : View.GONE);
    }

    /**
     * Removes, off the main thread, the unfinished workouts that can no longer be resumed.
     */
    private void deleteOldUnfinishedWorkouts() {
        // Rows older than this cutoff go; for example, with now at 100,000,000 ms, maxDate is
        // 100,000,000 − 86,400,000 = 13,600,000 ms.
        final long maxDate = System.currentTimeMillis() - TimeUnit.HOURS.toMillis(UNFINISHED_WORKOUT_MAX_AGE_HOURS);
        // A plain thread keeps the database work off the main thread; nothing is posted back, so
        // the screen is never told the result.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // A failure is only logged; the old workouts stay until the next creation
                    // tries again.
                    int rowsDeleted = getDatabaseHelper().getWorkoutDao().deleteOldUnfinishedWorkouts(maxDate);
                    CommonUtils.logDebug(TAG, "Old unfinished workouts removed: " + rowsDeleted);
                } catch (SQLException e) {
                    CommonUtils.logError(TAG, "Failed to remove old unfinished workouts: " + e.getMessage(), e);
                }
            }
        }).start();
    }
}
