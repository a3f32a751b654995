/*
 * Shows the user's past workouts in a list that is filled off the main thread:
 * LoadWorkoutsHistoryTask queries the workouts, each workout's exercises and each exercise's body
 * parts, then hands the list and a workout-to-body-parts map to a new adapter. Tapping a row opens
 * the detailed history screen for a result, and a returned modified flag triggers a fresh load. A
 * long press starts a multi-select action mode whose delete item asks for confirmation. After
 * confirmation the rows leave the adapter at once while RemoveWorkoutsTask deletes them from the
 * database. The click and selection handlers use mAdapter, which is assigned only by initAdapter
 * after a successful load.
 */
package com.bellato.gymjournal.fragments;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.ActionBar;
import android.util.SparseBooleanArray;
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.bellato.gymjournal.R;
import com.bellato.gymjournal.activities.WorkoutDetailedHistoryActivity;
import com.bellato.gymjournal.adapters.WorkoutsHistoryAdapter;
import com.bellato.gymjournal.database.DatabaseOpenHelper;
import com.bellato.gymjournal.database.daos.ExerciseBodyPartsDao;
import com.bellato.gymjournal.database.daos.WorkoutDao;
import com.bellato.gymjournal.database.daos.WorkoutExerciseDao;
import com.bellato.gymjournal.database.entities.BodyPart;
import com.bellato.gymjournal.database.entities.Exercise;
import com.bellato.gymjournal.database.entities.Workout;
import com.bellato.gymjournal.database.entities.WorkoutExercise;
import com.bellato.gymjournal.fragments.base.BaseDatabaseFragment;
import com.bellato.gymjournal.fragments.base.IAdFragment;
import com.bellato.gymjournal.utils.CommonUtils;
import com.bellato.gymjournal.utils.TypefacesHelper;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class WorkoutsHistoryFragment extends BaseDatabaseFragment implements IAdFragment {

    private static final String TAG = WorkoutsHistoryFragment.class.getSimpleName();

    /**
     * Matched in onActivityResult to recognise the result coming back from the detailed history
     * screen.
     */
    private static final int VIEW_WORKOUT_DETAILS_REQUEST_CODE = 38100;

    private ListView mListView;
    private ProgressBar mLoadingProgressBar;
    private View mEmptyView;

    /**
     * Set in onCreateActionMode and cleared in onDestroyActionMode, so it is non-null only while a
     * selection is active.
     */
    private ActionMode mActionMode;

    /**
     * Replaced by a new instance on every successful load, not updated in place.
     */
    private WorkoutsHistoryAdapter mAdapter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_workouts_history, container, false);
        createUI(view);
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The dimension is read as whole pixels and widened to float for setElevation.
        float elevation = getResources().getDimensionPixelSize(R.dimen.app_bar_elevation);
        getAppCompatActivity().getSupportActionBar().setElevation(elevation);
        updateAbTitles();

        // Runs on every activity creation, after the action bar is configured.
        loadWorkoutsHistory();
    }

    @Override
    public void onPause() {
        super.onPause();
        CommonUtils.logDebug(TAG, "onPause");
    }

    @Override
    public void onStop() {
        // Finishing the mode runs onDestroyActionMode, which resets the adapter's checked states
        // and the status bar colour, so no selection survives the stop.
        if(mActionMode != null) mActionMode.finish();
        super.onStop();
        CommonUtils.logDebug(TAG, "onStop");
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // The history is reloaded only when the detail screen reports a change through the boolean
        // extra, which defaults to false.
        if(requestCode == VIEW_WORKOUT_DETAILS_REQUEST_CODE) {
            // if some modifications were made, we should reload history
            boolean workoutModified = data.getBooleanExtra(WorkoutDetailedHistoryActivity.WORKOUT_MODIFIED_EXTRA_KEY, false);
            if(workoutModified) {
                loadWorkoutsHistory();
            }
        }
    }

    @Override public boolean shouldDisplayAd() {
        // Always true, so through IAdFragment this screen always asks for an ad.
        return true;
    }

    private void updateAbTitles() {
        ActionBar actionBar = getAppCompatActivity().getSupportActionBar();
        actionBar.setTitle(getString(R.string.workout_history));
        // Clearing the subtitle keeps text set by another screen from staying on this one.
        actionBar.setSubtitle(null);
    }

    private void createUI(View v) {
        mLoadingProgressBar = (ProgressBar) v.findViewById(R.id.workouts_history_progress_bar);

        mListView = (ListView) v.findViewById(R.id.workouts_history_list_view);
        TextView noHistoryTextView = (TextView) v.findViewById(R.id.history_empty_view_text);

        // empty footer to add some space below the last item
        View footerView = new View(getActivity());
        // The spacer is 8dp tall, converted to pixels for the layout params.
        AbsListView.LayoutParams footerLP = new AbsListView.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, CommonUtils.dpToPx(8));
        footerView.setLayoutParams(footerLP);
        // Passing false for isSelectable keeps the footer from being clicked or checked. It sits
        // after the items, so it does not shift adapter positions.
        mListView.addFooterView(footerView, null, false);

        // In this mode a long press starts the contextual action mode handled by
        // HistoryItemMultiChoiceModeListener.
        mListView.setChoiceMode(AbsListView.CHOICE_MODE_MULTIPLE_MODAL);
        mListView.setMultiChoiceModeListener(new HistoryItemMultiChoiceModeListener());

        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The list position is used as the adapter index unchanged. Only a footer is added
                // here, so the two line up.
                Workout workout = mAdapter.getItem(position);
                Set<BodyPart> bodyPartsSet = mAdapter.getAffectedBodyPartsForWorkout(position);
                // start detailed history screen
                Intent detailedHistoryIntent = new Intent(getActivity(), WorkoutDetailedHistoryActivity.class);
                detailedHistoryIntent.putExtra(WorkoutDetailedHistoryActivity.WORKOUT_EXTRA_KEY, workout);
                // The set is copied into an ArrayList because this extra takes an ArrayList of
                // Parcelables.
                detailedHistoryIntent.putParcelableArrayListExtra(
                        WorkoutDetailedHistoryActivity.WORKOUT_AFFECTED_PARTS_EXTRA_KEY, new ArrayList<>(bodyPartsSet));
                //noinspection all
                startActivityForResult(detailedHistoryIntent, VIEW_WORKOUT_DETAILS_REQUEST_CODE);
            }
        });

        // UI for empty list case:
        mEmptyView = v.findViewById(R.id.history_empty_view);
        Typeface typeface = TypefacesHelper.getTypeface(
                TypefacesHelper.TypefaceType.ROBOTO_REGULAR_CONDENSED);
        noHistoryTextView.setTypeface(typeface);
    }

    /**
     * A new task is created on each call because an AsyncTask instance can be executed only once.
     */
    private void loadWorkoutsHistory() {
        LoadWorkoutsHistoryTask task = new LoadWorkoutsHistoryTask();
        task.execute();
    }

    private void initAdapter(List<Workout> list, Map<Workout, Set<BodyPart>> map) {
        mAdapter = new WorkoutsHistoryAdapter(getActivity(), list, map);
        mListView.setAdapter(mAdapter);
    }

    /**
     * Both arguments are captured as finals for the OK listener. Cancel does nothing, so the
     * action mode and its selection stay open.
     */
    private void showRemoveWorkoutsConfirmationDialog(
            final ActionMode actionMode, final SparseBooleanArray checkedItems) {
        String okTitle = getString(android.R.string.ok);
        String cancelTitle = getString(android.R.string.cancel);
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        //noinspection all
        AlertDialog alertDialog = builder.setMessage(R.string.workouts_removing_warning_message)
                .setPositiveButton(okTitle, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // The checked workouts are removed before the mode is finished, so the
                        // checked positions are read while the selection still exists.
                        removeCheckedWorkouts(checkedItems);
                        actionMode.finish();
                    }
                })
                .setNegativeButton(cancelTitle, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {}
                }).create();
        alertDialog.show();
    }

    private void removeCheckedWorkouts(SparseBooleanArray checkedPositions) {
        int size = checkedPositions.size();
        List<Integer> checkedPositionsList = new ArrayList<>();
        List<Workout> workoutsToRemove = new ArrayList<>();
        // Keys can map to false when a row was checked and then unchecked. For example, after
        // checking rows 0 and 2 and then unchecking 0, the array holds {0:false, 2:true}, and only
        // row 2 is removed.
        for(int i=0; i < size; i++) {
            int position = checkedPositions.keyAt(i);
            boolean isChecked = checkedPositions.get(position);
            // fix position in case of header offsets
            position = position - mListView.getHeaderViewsCount();
            if(isChecked) {
                Workout w = mAdapter.getItem(position);
                workoutsToRemove.add(w);
                checkedPositionsList.add(position);
            }
        }
        RemoveWorkoutsTask task = new RemoveWorkoutsTask(workoutsToRemove);
        task.execute();
        mAdapter.removeItems(checkedPositionsList);
    }

    /**
     * The results are kept in fields so onPostExecute, which runs on the main thread, can pass
     * them to initAdapter.
     */
    private class LoadWorkoutsHistoryTask extends AsyncTask<Void, Void, Boolean> {

        private List<Workout> historyList;
        private Map<Workout, Set<BodyPart>> workoutSetMap;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            mLoadingProgressBar.setVisibility(View.VISIBLE);
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            // If the fragment is detached, the database work is skipped and failure is reported.
            if(!isAdded()) {
                CommonUtils.logWarn(TAG,
                        "LoadWorkoutsHistoryTask:doInBackground - fragment isn't added, skipping doInBackground");
                return false;
            }
            DatabaseOpenHelper dbHelper = getDatabaseHelper();
            WorkoutDao workoutDao = dbHelper.getWorkoutDao();
            WorkoutExerciseDao workoutExerciseDao = dbHelper.getWorkoutExerciseDao();
            ExerciseBodyPartsDao exerciseBodyPartsDao = dbHelper.getExerciseBodyPartsDao();
            // The initial capacity of 50 only presizes the map; more workouts simply grow it.
            workoutSetMap = new HashMap<>(50);
            boolean isSuccess;
            try {
                isSuccess = true;
                historyList = workoutDao.getWorkoutHistory();
                CommonUtils.logDebug(TAG,
                        "LoadWorkoutsHistoryTask:doInBackground workouts loaded = " + historyList.size());
                // One query runs per workout and one per exercise. For example, 10 workouts with 5
                // exercises each take 1 + 10 + 50 queries.
                for(Workout w : historyList) {
                    CommonUtils.logDebug(TAG,
                            "LoadWorkoutsHistoryTask:doInBackground - fetching exercises for workout {" + w + "}");
                    List<WorkoutExercise> exerciseList = workoutExerciseDao.getExercisesForWorkout(w);
                    Set<BodyPart> affectedMusclesSet = new HashSet<>(10);
                    // fetch body parts for the corresponding exercise
                    for(WorkoutExercise we : exerciseList) {
                        Exercise exercise = we.getExercise();
                        List<BodyPart> bodyPartList = exerciseBodyPartsDao.getBodyPartsForExercise(exercise);

                        // The set merges body parts shared by several exercises of one workout,
                        // using BodyPart's equals and hashCode.
                        affectedMusclesSet.addAll(bodyPartList);
                    }
                    // The count is the number of WorkoutExercise rows found for this workout,
                    // stored on the Workout itself for the adapter.
                    w.setExercisesAmount(exerciseList.size());
                    workoutSetMap.put(w, affectedMusclesSet);
                }
                CommonUtils.logDebug(TAG,
                        "LoadWorkoutsHistoryTask:doInBackground - history loading task finished. Workouts fetched: "
                        + historyList.size());
            } catch (SQLException e) {
                CommonUtils.logError(TAG,
                        "SQL error during attempt to load history {isAdded = " + isAdded() + "}", e);
                isSuccess = false;
            } catch (Exception e) {
                CommonUtils.logError(TAG,
                        "Unknown error during attempt to load history {isAdded = " + isAdded() + "}", e);
                isSuccess = false;
            }
            return isSuccess;
        }

        @Override
        protected void onPostExecute(Boolean success) {
            super.onPostExecute(success);
            // Resources and views are not touched once the fragment is detached.
            if(!isAdded()) {
                CommonUtils.logWarn(TAG,
                        "LoadWorkoutsHistoryTask:onPostExecute - fragment isn't added, skipping doInBackground");
                return;
            }
            mLoadingProgressBar.setVisibility(View.GONE);
            // show correct state
            mListView.setEmptyView(mEmptyView);
            // initialize the adapter
            if(!success) {
                // On failure no adapter is created, and an adapter from an earlier load, if any,
                // stays in place.
                CommonUtils.showToast(getString(R.string.critical_error));
            } else {
                initAdapter(historyList, workoutSetMap);
            }
        }
    }

    private class RemoveWorkoutsTask extends AsyncTask<Void, Void, Integer> {
        private List<Workout> mWorkoutsToRemove;

        public RemoveWorkoutsTask(List<Workout> workoutsToRemove) {
            mWorkoutsToRemove = workoutsToRemove;
        }

        @Override
        protected Integer doInBackground(Void... params) {
            DatabaseOpenHelper dbHelper = getDatabaseHelper();
            WorkoutDao workoutDao = dbHelper.getWorkoutDao();
            int rowsDeleted = 0;
            try {
                // rowsDeleted stays 0 when an SQLException is caught.
                rowsDeleted = workoutDao.removeWorkouts(mWorkoutsToRemove);
            } catch (SQLException e) {
                CommonUtils.logError(TAG,
                        "SQL exception during removing workouts: " + e.getMessage(), e);
            }
            return rowsDeleted;
        }

        @Override
        protected void onPostExecute(Integer rowsDeleted) {
            super.onPostExecute(rowsDeleted);
            if(!isAdded()) return;
            boolean isSuccess = false;
            // Success means every requested workout was deleted. For example, 2 rows deleted out
            // of 3 requested shows the error toast.
            if(rowsDeleted == mWorkoutsToRemove.size()) {
                isSuccess = true;
            }
            if(isSuccess) {
                CommonUtils.logDebug(TAG, rowsDeleted + " workouts were successfully removed from DB");
            } else {
                CommonUtils.logError(TAG, "Something went wrong during deleting workouts from DB");
                CommonUtils.showToast(getString(R.string.deleting_workouts_error));
            }
        }
    }

    private class HistoryItemMultiChoiceModeListener implements ListView.MultiChoiceModeListener {

        @Override
        public void onItemCheckedStateChanged(ActionMode mode, int position, long id, boolean checked) {
            // fix position in case of header offsets
            position = position - mListView.getHeaderViewsCount();
            int checkedCount = mListView.getCheckedItemCount();
            // The title shows how many rows are checked in the list.
            mode.setTitle(String.valueOf(checkedCount));
            mAdapter.updateCheckedStateForItem(position, checked);
        }

        @SuppressLint("NewApi")
        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            mode.getMenuInflater().inflate(R.menu.context_menu_with_delete_item, menu);
            // Kept so onStop can finish the mode.
            mActionMode = mode;
            // in LL and up we could tint statusBar color
            if(CommonUtils.hasLollipop()){
                Window window = getActivity().getWindow();
                window.setStatusBarColor(getResources().getColor(R.color.cab_status_bar_background));
            }
            return true;
        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            // Returns false because the menu needs no changes after it is inflated.
            return false;
        }

        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            boolean handled = false;
            if(item.getItemId() == R.id.delete_item) {
                // These are list positions including headers. removeCheckedWorkouts converts them
                // to adapter indices.
                SparseBooleanArray checkedPositions = mListView.getCheckedItemPositions();
                showRemoveWorkoutsConfirmationDialog(mode, checkedPositions);
                handled = true;
            }
            return handled;
        }

        @SuppressLint("NewApi")
        @Override
        public void onDestroyActionMode(ActionMode mode) {
            // The adapter's per-item checked flags are cleared to match the ended selection.
            mAdapter.resetCheckedStates();
            mActionMode = null;
            // in LL and up we could tint statusBar color
            if(CommonUtils.hasLollipop()) {
                Window window = getActivity().getWindow();
                // Restores the primary_dark colour that the action mode replaced.
                window.setStatusBarColor(ContextCompat.getColor(getActivity(), R.color.primary_dark));
            }
        }
    }
}
