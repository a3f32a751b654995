/*
 * Turns the create screen into the edit screen by overriding only its title and fragment hooks;
 * the toolbar, the up button and the cancel result stay those of CreateExerciseActivity.
 */
package com.bellato.gymjournal.activities;

import android.support.v4.app.Fragment;

import com.bellato.gymjournal.R;
import com.bellato.gymjournal.database.entities.Exercise;
import com.bellato.gymjournal.fragments.EditExerciseFragment;

/**
 * Hosts {@link EditExerciseFragment} for the exercise that ExercisesFragment sends.
 */
public class EditExerciseActivity extends CreateExerciseActivity {

    public static final String EXERCISE_TO_EDIT_EXTRA_KEY = "exercise_to_edit";

    @Override
    protected int getTitleResId() {
        return R.string.edit_exercise;
    }

    @Override
    protected Fragment createFragment() {
        // Read once, on a fresh start only, because the parent calls createFragment only when
        // there is no saved state.
        Exercise exercise = getIntent().getParcelableExtra(EXERCISE_TO_EDIT_EXTRA_KEY);
        return EditExerciseFragment.newInstance(exercise);
    }
}
