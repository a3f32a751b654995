/*
 * Shows the create-exercise screen: a toolbar whose title and up button this activity sets, over a
 * container that holds the fragment doing the work. Subclasses change only the title and the
 * fragment, through the two protected hooks, so the toolbar setup, the one-time fragment add and
 * the up-button handling stay shared.
 */
package com.bellato.gymjournal.activities;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

import com.bellato.gymjournal.R;
import com.bellato.gymjournal.fragments.CreateExerciseFragment;

/**
 * Hosts {@link CreateExerciseFragment}, which sets the result and finishes this activity.
 */
public class CreateExerciseActivity extends BaseDatabaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_with_fragment_container);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // The title comes from the hook, so a subclass such as EditExerciseActivity can change it
        // without repeating this setup.
        getSupportActionBar().setTitle(getTitleResId());
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // After recreation the fragment manager restores the fragment itself.
        if (savedInstanceState == null) {
            // Without this check a rotation would add a second fragment over the restored one.
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.container, createFragment()).commit();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;
        if (item.getItemId() == android.R.id.home) {
            // up cancels, like the fragment's cancel button
            setResult(Activity.RESULT_CANCELED);
            finish();
            handled = true;
        } else {
            handled = super.onOptionsItemSelected(item);
        }
        return handled;
    }

    /**
     * Overridden by subclasses to give the toolbar title.
     */
    protected int getTitleResId() {
        return R.string.create_exercise;
    }

    /**
     * Called only on a fresh start, so a subclass can read its intent here without it being read
     * again after recreation.
     */
    protected Fragment createFragment() {
        return new CreateExerciseFragment();
    }
}
