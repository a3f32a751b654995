/*
 * Hosts SelectExerciseFragment in a container under an up-button toolbar. When the fragment
 * reports a chosen exercise, it returns that exercise and the body parts it affects to the calling
 * Activity as a RESULT_OK Intent. On Lollipop and later the screen slides in and out from the
 * bottom edge. Every exit path goes through finishActivity, so the slide also plays on the way
 * out.
 */
package com.bellato.gymjournal.activities;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.widget.Toolbar;
import android.transition.Slide;
import android.view.Gravity;
import android.view.MenuItem;

import com.bellato.gymjournal.R;
import com.bellato.gymjournal.database.entities.BodyPart;
import com.bellato.gymjournal.database.entities.Exercise;
import com.bellato.gymjournal.fragments.SelectExerciseFragment;
import com.bellato.gymjournal.utils.CommonUtils;

import java.util.ArrayList;
import java.util.List;

public class SelectExerciseActivity extends BaseDatabaseActivity
        implements SelectExerciseFragment.OnExerciseSelectedListener {


    // Result extras
    public static final String SELECTED_EXERCISE_AFFECTED_BODY_PARTS_EXTRA_KEY = "affected_body_parts";
    public static final String SELECTED_EXERCISE_EXTRA_KEY = "selected_exercise";


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_with_fragment_container);

        // Set up the action bar.
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        final String titleString = getString(R.string.select_exercise);
        getSupportActionBar().setTitle(titleString);
        getSupportActionBar().setSubtitle(null);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(false);

        // The fragment is added only on a fresh start. After recreation the FragmentManager
        // restores the existing fragment, and adding it again would stack a second copy in the
        // container.
        if (savedInstanceState == null) {
            FragmentManager fm = getSupportFragmentManager();
            Fragment fragment = new SelectExerciseFragment();
            fm.beginTransaction().add(R.id.container, fragment).commit();
        }

        if (CommonUtils.hasLollipop()) {
            setupTransitions();
        }
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        if (item.getItemId() == android.R.id.home) {
            finishActivity();
            handled = true;
        } else {
            handled = super.onOptionsItemSelected(item);
        }
        return handled;
    }


    @Override
    public void onExerciseSelected(Exercise selectedExercise, List<BodyPart> affectedBodyParts) {
        // Convert List to ArrayList supported by Intent
        ArrayList<BodyPart> affectedPartsArrayList = new ArrayList<>(affectedBodyParts.size());
        // putParcelableArrayListExtra accepts only an ArrayList, so the incoming List is copied
        // into one sized to match it.
        affectedPartsArrayList.addAll(affectedBodyParts);

        // Sending result object back to parent Activity
        Intent result = new Intent();
        result.putExtra(SELECTED_EXERCISE_EXTRA_KEY, selectedExercise);
        result.putParcelableArrayListExtra(SELECTED_EXERCISE_AFFECTED_BODY_PARTS_EXTRA_KEY, affectedPartsArrayList);
        // The result has to be set before finishing, or the caller receives RESULT_CANCELED
        // instead.
        setResult(Activity.RESULT_OK, result);

        finishActivity();
    }


    /**
     * Setup Slide transitions
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private void setupTransitions() {

        // Slide in from the bottom edge
        Slide slideTransition = new Slide();
        // Slides for 200 ms from the bottom edge. The status and navigation bar backgrounds are
        // excluded so they stay still while the content moves.
        slideTransition.setDuration(200);
        slideTransition.setSlideEdge(Gravity.BOTTOM);
        slideTransition.excludeTarget(android.R.id.statusBarBackground, true);
        slideTransition.excludeTarget(android.R.id.navigationBarBackground, true);

        // With overlap disabled, the entering slide starts only after the previous window's exit
        // transition has completed.
        getWindow().setAllowEnterTransitionOverlap(false);

        // Same transition for entering and exiting
        getWindow().setEnterTransition(slideTransition);
        getWindow().setExitTransition(slideTransition);
    }


    /**
     * Finish Activity, after the transitions on Lollipop or higher.
     */
    private void finishActivity() {
        if (CommonUtils.hasLollipop()) {
            // finishAfterTransition runs the exit transition before finishing. Older platforms
            // have no window transitions, so they finish directly.
            finishAfterTransition();
        } else {
            finish();
        }
    }
}
