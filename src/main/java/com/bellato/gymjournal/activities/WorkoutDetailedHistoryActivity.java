/*
 * Shows one past workout, received as a Parcelable extra, with its duration, date, affected body
 * parts and totals for exercises, sets and weight lifted. onCreate builds the header from the
 * extras and attaches a WorkoutExercisesAdapter in past-workout mode to the RecyclerView. It then
 * starts LoadWorkoutHistoryTask, which reads each workout exercise's sets and body parts off the
 * UI thread and hands them to the adapter. When the adapter reports a removed exercise, the
 * counters are refreshed from the adapter, the row and its sets are deleted in the background, and
 * the body-part icons are rebuilt from the remaining exercises. Leaving by up or back returns
 * RESULT_OK with a flag telling the caller whether anything was removed.
 */
package com.bellato.gymjournal.activities;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.util.TypedValue;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.bellato.gymjournal.R;
import com.bellato.gymjournal.adapters.WorkoutExercisesAdapter;
import com.bellato.gymjournal.database.DatabaseOpenHelper;
import com.bellato.gymjournal.database.daos.ExerciseBodyPartsDao;
import com.bellato.gymjournal.database.daos.SetDao;
import com.bellato.gymjournal.database.daos.WorkoutExerciseDao;
import com.bellato.gymjournal.database.entities.BodyPart;
import com.bellato.gymjournal.database.entities.Exercise;
import com.bellato.gymjournal.database.entities.Workout;
import com.bellato.gymjournal.database.entities.WorkoutExercise;
import com.bellato.gymjournal.model.WorkoutExerciseAdapterMode;
import com.bellato.gymjournal.utils.CommonUtils;
import com.bellato.gymjournal.utils.TypefacesHelper;
import com.bellato.gymjournal.views.BodyPartsFlowLayout;

import java.sql.SQLException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang3.time.DurationFormatUtils;

public class WorkoutDetailedHistoryActivity extends BaseDatabaseActivity
        implements WorkoutExercisesAdapter.OnExerciseActionCallback {


    /**
     * Intent keys: the workout is required, the body parts list is optional, and the modified flag
     * is the boolean sent back in the result.
     */
    public static final String WORKOUT_EXTRA_KEY = "workout";
    public static final String WORKOUT_AFFECTED_PARTS_EXTRA_KEY = "body_parts";
    public static final String WORKOUT_MODIFIED_EXTRA_KEY = "workout_modified";
    private static final String TAG = WorkoutDetailedHistoryActivity.class.getSimpleName();
    private static final String DATE_FORMAT = "d MMM, yyyy"; // Example: 23 Oct, 2015
    // UI
    private RecyclerView mRecyclerView;
    private ProgressBar mLoadingProgressBar;
    private BodyPartsFlowLayout mBodyPartsFlowLayout;
    private TextView mExercisesAmountTextView;
    private TextView mSetsAmountTextView;
    private TextView mWeightLiftedTextView;
    // Data
    private WorkoutExercisesAdapter mAdapter;
    private Workout mWorkout;
    private List<BodyPart> mBodyPartsList; // List of affected body parts
    private boolean mIsWorkoutModified; // True if workout's exercise list was modified


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_workout_detailed_history);

        // Fails fast, because both createUI and the load task dereference mWorkout.
        if (!getIntent().hasExtra(WORKOUT_EXTRA_KEY)) {
            throw new IllegalArgumentException(TAG + " didn't receive required Workout object as an extra");
        }

        // Set up the action bar.
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(false);

        // Load data
        mWorkout = getIntent().getParcelableExtra(WORKOUT_EXTRA_KEY);
        // Defaults to an empty list so that sorting and drawing icons still work when no body
        // parts were passed.
        mBodyPartsList = new ArrayList<>();
        if (getIntent().hasExtra(WORKOUT_AFFECTED_PARTS_EXTRA_KEY)) {
            mBodyPartsList = getIntent().getParcelableArrayListExtra(WORKOUT_AFFECTED_PARTS_EXTRA_KEY);
        }
        mIsWorkoutModified = false;

        // Sort the list
        Collections.sort(mBodyPartsList);

        // createUI needs mWorkout and mBodyPartsList set above. It also assigns mRecyclerView,
        // which the adapter setup below relies on.
        createUI();

        // Create adapter
        mAdapter = new WorkoutExercisesAdapter(this, WorkoutExerciseAdapterMode.VIEW_PAST_WORKOUT_MODE);
        mAdapter.setExerciseActionCallback(this);

        // Setup RecyclerView
        RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(this);
        mRecyclerView.setLayoutManager(layoutManager);
        mRecyclerView.setHasFixedSize(false);
        mRecyclerView.setAdapter(mAdapter);

        // Load data
        LoadWorkoutHistoryTask task = new LoadWorkoutHistoryTask();
        // Started only after the adapter is attached, since onPostExecute fills mAdapter.
        task.execute(mWorkout);
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        if (item.getItemId() == android.R.id.home) {
            closePage();
            handled = true;
        } else {
            handled = super.onOptionsItemSelected(item);
        }
        return handled;
    }


    @Override
    public void onBackPressed() {
        // Routed through closePage so that system back also delivers the modified flag rather than
        // finishing without a result.
        closePage();
    }


    @Override
    public void onSetsCleared(WorkoutExercise exercise) {
        // Do nothing
    }


    @Override
    public void onExerciseRemoved(int exerciseId) {
        // Remembered so that closePage can tell the caller the workout changed.
        mIsWorkoutModified = true;

        // The totals are recomputed from the adapter's current contents.
        setExercisesAmount(mAdapter.getExercisesAmount());
        setSetsAmount(mAdapter.getTotalSetsAmount());
        setWeightLifted(mAdapter.getTotalWeightLifted());

        // Remove it from DB
        RemoveExerciseFromWorkoutTask task = new RemoveExerciseFromWorkoutTask();
        // Deleting from the database and refreshing the icons run as separate tasks. The icon
        // refresh takes its exercise list from the adapter rather than reading the workout's rows
        // back.
        task.execute(exerciseId);

        // Update used bodyparts
        UpdateMuscleGroupsTask bodyPartsTask = new UpdateMuscleGroupsTask();
        bodyPartsTask.execute(mAdapter.getExercisesList());
    }


    @Override
    public void onLastSetRemoved(WorkoutExercise workoutExercise, int setId) {
    }


    private void createUI() {

        // Get UI References
        mRecyclerView = (RecyclerView) findViewById(R.id.workout_detailed_history_recycler_view);
        mLoadingProgressBar = (ProgressBar) findViewById(R.id.loading_progress_bar);
        mBodyPartsFlowLayout = (BodyPartsFlowLayout) findViewById(R.id.workout_detailed_history_muscles_flow_layout);

        final TextView durationTextView = (TextView) findViewById(R.id.workout_detailed_history_duration_text_view);
        final TextView totalTimeTextView = (TextView) findViewById(R.id.workout_detailed_history_total_text_view);
        final TextView musclesTextView = (TextView) findViewById(R.id.workout_detailed_history_muscles_text_view);

        mExercisesAmountTextView = (TextView) findViewById(R.id.workout_detailed_history_exercises_amount_text_view);
        mSetsAmountTextView = (TextView) findViewById(R.id.workout_detailed_history_sets_amount_text_view);
        mWeightLiftedTextView = (TextView) findViewById(R.id.workout_detailed_history_weight_lifted_text_view);

        final TextView exercisesAmountLabelTextView = (TextView) findViewById(R.id.workout_detailed_history_exercises_amount_label_text_view);
        final TextView setsAmountLabelTextView = (TextView) findViewById(R.id.workout_detailed_history_exercises_sets_label_text_view);
        final TextView weightLiftedLabelTextView = (TextView) findViewById(R.id.workout_detailed_history_exercises_weight_lifted_label_text_view);

        // Set Fonts
        final Typeface robotoTypeface = TypefacesHelper.getTypeface(TypefacesHelper.TypefaceType.ROBOTO_REGULAR_CONDENSED);
        final Typeface robotoLightTypeface = TypefacesHelper.getTypeface(TypefacesHelper.TypefaceType.ROBOTO_LIGHT);

        durationTextView.setTypeface(robotoTypeface);
        totalTimeTextView.setTypeface(robotoTypeface);
        musclesTextView.setTypeface(robotoTypeface);

        mExercisesAmountTextView.setTypeface(robotoLightTypeface);
        mSetsAmountTextView.setTypeface(robotoLightTypeface);
        mWeightLiftedTextView.setTypeface(robotoLightTypeface);

        exercisesAmountLabelTextView.setTypeface(robotoTypeface);
        setsAmountLabelTextView.setTypeface(robotoTypeface);
        weightLiftedLabelTextView.setTypeface(robotoTypeface);

        // Format & set workout duration
        long workoutDurationInSeconds = mWorkout.getDuration();
        // The duration is in seconds. Under 60 whole minutes it shows mm:ss, so 1500 s is 25
        // minutes and reads 25:00. From 3600 s upward it shows HH:mm:ss, so 3725 s reads 01:02:05
        // in the smaller font.
        if (TimeUnit.MINUTES.convert(workoutDurationInSeconds, TimeUnit.SECONDS) < 60) {
            // Less than hour
            String durationString = DurationFormatUtils.formatDuration(1000 * workoutDurationInSeconds, "mm:ss");
            durationTextView.setText(durationString);
        } else {
            // More than hour
            String durationString = DurationFormatUtils.formatDuration(1000 * workoutDurationInSeconds, "HH:mm:ss");
            durationTextView.setText(durationString);
            // Adjust font size
            float reducedSize = getResources().getDimension(R.dimen.workout_timer_text_size_reduced);
            durationTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, reducedSize);
        }

        // Format & set workout date
        long workoutDateInMillis = mWorkout.getDate();
        // The title is the date formatted with DATE_FORMAT in the default locale, then a dash,
        // then the time in the device's 12- or 24-hour setting, all uppercased.
        SimpleDateFormat dateFormat = new SimpleDateFormat(DATE_FORMAT, Locale.getDefault());
        String formattedDateString = dateFormat.format(workoutDateInMillis);
        DateFormat timeFormat = android.text.format.DateFormat.getTimeFormat(this);
        formattedDateString += " - " + timeFormat.format(new Date(workoutDateInMillis));
        getSupportActionBar().setTitle(formattedDateString.toUpperCase());

        // Draws the icons from the extras right away, before the load task finishes.
        updateMuscleGroupsView(mBodyPartsList);
    }


    private void setExercisesAmount(int amount) {
        mExercisesAmountTextView.setText(String.valueOf(amount));
    }


    private void setSetsAmount(int amount) {
        mSetsAmountTextView.setText(String.valueOf(amount));
    }


    private void setWeightLifted(int value) {
        mWeightLiftedTextView.setText(String.valueOf(value));
    }


    private void updateMuscleGroupsView(List<BodyPart> bodyParts) {
        // The layout is cleared first because this runs again after each removal; an empty list
        // leaves it empty.
        mBodyPartsFlowLayout.removeAllViews();
        ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        for (BodyPart part : bodyParts) {
            // Adds one wrap-content ImageView per body part, all sharing a single LayoutParams
            // instance.
            ImageView childView = new ImageView(this);
            childView.setLayoutParams(layoutParams);
            childView.setImageResource(part.getAffectedPartImageResId());
            mBodyPartsFlowLayout.addView(childView);
        }
    }


    private void closePage() {
        // Sending result object back to parent Activity
        Intent result = new Intent();
        // Pass back
        result.putExtra(WORKOUT_MODIFIED_EXTRA_KEY, mIsWorkoutModified);
        // Always RESULT_OK; the caller tells whether anything changed from the boolean extra.
        setResult(Activity.RESULT_OK, result);
        finish();
    }


    private class LoadWorkoutHistoryTask extends AsyncTask<Workout, Void, Boolean> {


        /**
         * Filled in doInBackground and read in onPostExecute; AsyncTask makes those writes visible
         * to the UI thread.
         */
        private List<WorkoutExercise> mExerciseList;
        /**
         * Maps each loaded workout exercise to the body parts of its exercise, for the adapter.
         */
        private Map<WorkoutExercise, List<BodyPart>> mAffectedPartsMap;


        public LoadWorkoutHistoryTask() {
            mExerciseList = new ArrayList<>(15);
            mAffectedPartsMap = new HashMap<>(mExerciseList.size());
        }


        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The spinner stays visible until onPostExecute hides it, on success or failure.
            mLoadingProgressBar.setVisibility(View.VISIBLE);
        }


        @Override
        protected Boolean doInBackground(Workout... params) {
            // Only the first argument is used; execute is called with the single workout.
            Workout workout = params[0];
            DatabaseOpenHelper dbHelper = getDatabaseHelper();
            WorkoutExerciseDao workoutExerciseDao = dbHelper.getWorkoutExerciseDao();
            SetDao setDao = dbHelper.getSetDao();
            ExerciseBodyPartsDao exerciseBodyPartsDao = dbHelper.getExerciseBodyPartsDao();
            boolean success = true;
            try {
                // For each workout exercise, two more queries run: one for its sets, which are
                // attached to the object, and one for the body parts of its exercise.
                mExerciseList = workoutExerciseDao.getExercisesForWorkout(workout);
                for (WorkoutExercise we : mExerciseList) {
                    // Load sets
                    List<com.bellato.gymjournal.database.entities.Set> setList = setDao.getSetsForWorkoutExercise(we);
                    we.setSetsList(setList);

                    // Get exercise's body parts
                    Exercise e = we.getExercise();
                    // Get body parts for exercise & add to map
                    List<BodyPart> bodyPartList = exerciseBodyPartsDao.getBodyPartsForExercise(e);
                    mAffectedPartsMap.put(we, bodyPartList);
                }
            } catch (SQLException e) {
                CommonUtils.logError(TAG, "" + e.getMessage(), e);
                success = false;
            }
            return success;
        }


        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            mLoadingProgressBar.setVisibility(View.GONE);
            if (!result) {
                CommonUtils.showToast(getString(R.string.failed_to_load_history));
            } else {
                // Pass data to adapter
                mAdapter.updateWithExerciseList(mExerciseList, mAffectedPartsMap);
                // The exercise count comes from the loaded list, while the set and weight totals
                // are taken from the adapter after it has received that list.
                setExercisesAmount(mExerciseList.size());
                setSetsAmount(mAdapter.getTotalSetsAmount());
                setWeightLifted(mAdapter.getTotalWeightLifted());
            }
        }
    }


    /**
     * Recomputes the union of body parts across the given exercises after a removal.
     */
    private class UpdateMuscleGroupsTask extends AsyncTask<List<Exercise>, Void, Set<BodyPart>> {


        @SafeVarargs
        @Override
        protected final Set<BodyPart> doInBackground(List<Exercise>... params) {
            DatabaseOpenHelper dbHelper = getDatabaseHelper();
            ExerciseBodyPartsDao exerciseBodyPartsDao = dbHelper.getExerciseBodyPartsDao();
            // A HashSet drops parts shared by several exercises: two exercises that both hit the
            // same part yield one icon.
            Set<BodyPart> bodyParts = new HashSet<>();
            List<Exercise> exercises = params[0];
            for (Exercise e : exercises) {
                // Errors are caught per exercise, so one failed lookup omits only that exercise's
                // parts while the rest are still collected.
                try {
                    List<BodyPart> exerciseParts = exerciseBodyPartsDao.getBodyPartsForExercise(e);
                    bodyParts.addAll(exerciseParts);
                } catch (SQLException exception) {
                    CommonUtils.logError(TAG, "", exception);
                }
            }
            return bodyParts;
        }


        @Override
        protected void onPostExecute(Set<BodyPart> bodyParts) {
            super.onPostExecute(bodyParts);
            if (bodyParts != null) {
                // The list follows the HashSet's iteration order, not the sort applied in
                // onCreate.
                List<BodyPart> bodyPartList = new ArrayList<>(bodyParts);
                updateMuscleGroupsView(bodyPartList);
            }
        }
    }


    private class RemoveExerciseFromWorkoutTask extends AsyncTask<Integer, Void, Void> {


        @Override
        protected Void doInBackground(Integer... params) {
            // Receives the workout exercise id reported by the adapter.
            int id = params[0];
            WorkoutExerciseDao workoutExerciseDao = getDatabaseHelper().getWorkoutExerciseDao();
            SetDao setDao = getDatabaseHelper().getSetDao();
            try {
                // The row is loaded by id first because both deletions below take the entity.
                WorkoutExercise workoutExercise = workoutExerciseDao.queryForId(id);
                // First remove all exercise sets
                setDao.removeSetsForWorkoutExercise(workoutExercise);
                // Then remove everything else
                int rowsDeleted = workoutExerciseDao.delete(workoutExercise);
                // Simple error-check
                if (rowsDeleted == 0) {
                    // Zero deleted rows means no matching row was found; this is only logged, and
                    // nothing is reported to the UI.
                    CommonUtils.logError(TAG, "Failed to find workout exercise in DB {id: " + id + "}");
                }
            } catch (SQLException e) {
                // Failures are only logged; the adapter and counters already reflect the removal.
                CommonUtils.logError(TAG, "SQL error during attempt to remove workout exercise: " + e.getMessage(), e);
            }
            return null;
        }
    }


}
