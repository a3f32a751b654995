/*
 * Shows every exercise in a list with sticky section headers, where the user can tap an exercise
 * to edit it, add a new one from the toolbar, or long-press to select several and delete them.
 * LoadExercisesTask reads the per-body-part exercise lists from GlobalData on a background thread,
 * flattens them in order and hands them to the adapter. After a create or edit returns RESULT_OK,
 * the shared GlobalData exercise cache is invalidated and the list is reloaded. Deletion goes from
 * the contextual action mode to a confirmation dialog, then removes the rows from the adapter at
 * once while RemoveExercisesTask deletes them in the database. mActionMode is shared by the
 * action-mode listener and onStop.
 */
package com.bellato.gymjournal.fragments;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.util.SparseBooleanArray;
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ProgressBar;

import com.flurry.android.FlurryAgent;
import com.bellato.gymjournal.R;
import com.bellato.gymjournal.activities.CreateExerciseActivity;
import com.bellato.gymjournal.activities.EditExerciseActivity;
import com.bellato.gymjournal.adapters.ExercisesSectionedListAdapter;
import com.bellato.gymjournal.database.DatabaseOpenHelper;
import com.bellato.gymjournal.database.GlobalData;
import com.bellato.gymjournal.database.daos.ExerciseDao;
import com.bellato.gymjournal.database.daos.WorkoutExerciseDao;
import com.bellato.gymjournal.database.entities.BodyPart;
import com.bellato.gymjournal.database.entities.Exercise;
import com.bellato.gymjournal.fragments.base.BaseDatabaseFragment;
import com.bellato.gymjournal.fragments.base.IAdFragment;
import com.bellato.gymjournal.utils.CommonUtils;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

/**
 * Implements IAdFragment, and shouldDisplayAd always returns true, so an ad is allowed while this
 * fragment is shown.
 */
public class ExercisesFragment extends BaseDatabaseFragment implements IAdFragment
{

    /**
     * Tag passed to every CommonUtils log call in this class and its inner tasks.
     */
    private static final String TAG = ExercisesFragment.class.getSimpleName();

    /**
     * These request codes tell create and edit results apart in onActivityResult, although both
     * lead to the same cache invalidation and reload.
     */
    private static final int CREATE_EXERCISE_REQUEST_CODE = 3450;
    private static final int EDIT_EXERCISE_REQUEST_CODE = 3451;


    /**
     * Non-null only between onCreateActionMode and onDestroyActionMode, which lets onStop close a
     * contextual bar that is still open.
     */
    private ActionMode mActionMode;

    /**
     * Positions reported by this view include its header views, so code that indexes the adapter
     * subtracts getHeaderViewsCount first.
     */
    private StickyListHeadersListView mStickyListView;
    /**
     * Holds the flattened exercise list; deletions are applied to it directly instead of
     * reloading.
     */
    private ExercisesSectionedListAdapter mAdapter;
    private ProgressBar mLoadingProgressBar;



    // ~ Lifecycle methods
    // --------------------------------------------------------------------------------------------


    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // enabling fragment to add it's own menu items to actionbar
        setHasOptionsMenu(true);
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_exercises, container, false);

        mStickyListView = (StickyListHeadersListView) view.findViewById(android.R.id.list);
        // Multiple-modal mode starts the contextual action mode on long press and sends every
        // check change to the listener set on the next line.
        mStickyListView.setChoiceMode(AbsListView.CHOICE_MODE_MULTIPLE_MODAL);
        mStickyListView.setMultiChoiceModeListener(new ExerciseItemMultiChoiceModeListener());
        mAdapter = new ExercisesSectionedListAdapter(getActivity());
        mStickyListView.setAdapter(mAdapter);

        mLoadingProgressBar = (ProgressBar) view.findViewById(R.id.fragment_exercises_progress_bar);


        mStickyListView.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id)
            {
                // The chosen exercise is sent as an extra, and the edit screen's result comes back
                // to onActivityResult under EDIT_EXERCISE_REQUEST_CODE.
                Exercise exercise = mAdapter.getItem(position);
                Intent editExerciseIntent = new Intent(getActivity(), EditExerciseActivity.class);
                editExerciseIntent.putExtra(EditExerciseActivity.EXERCISE_TO_EDIT_EXTRA_KEY, exercise);
                startActivityForResult(editExerciseIntent, EDIT_EXERCISE_REQUEST_CODE);
            }
        });


        return view;
    }


    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);

        // - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - -
        float elevation = getResources().getDimensionPixelSize(R.dimen.app_bar_elevation);
        // Done here rather than in onCreateView because the support action bar belongs to the host
        // activity.
        getAppCompatActivity().getSupportActionBar().setElevation(elevation);
        // - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - -

        updateAbTitles();
        // Runs every time the host activity is created, so the list is rebuilt from GlobalData,
        // cached or not.
        loadExercises();
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Results that are not RESULT_OK, such as a cancelled create or edit, fall through to
        // super and trigger no reload.
        if (requestCode == CREATE_EXERCISE_REQUEST_CODE && resultCode == Activity.RESULT_OK)
        {
            // Invalidating first makes the following load read fresh data instead of the cached
            // lists, which would not yet include the new exercise.
            GlobalData.getInstance().invalidateExercisesCache();
            loadExercises();
        }
        else if (requestCode == EDIT_EXERCISE_REQUEST_CODE && resultCode == Activity.RESULT_OK)
        {
            GlobalData.getInstance().invalidateExercisesCache();
            loadExercises();
        }
        else
        {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }


    @Override
    public void onStop()
    {
        // finishing contextual action bar (if created) if we navigating away from activity
        if (mActionMode != null)
        {
            // Finishing the mode calls onDestroyActionMode, which clears the adapter's checked
            // states, nulls mActionMode and restores the status bar color.
            mActionMode.finish();
        }

        super.onStop();
    }


    // This is called whenever fragment is "re-attached" to the actionbar
    // It allows fragments to "share" same toolbar - all fragments can create their set of items
    //
    // NOTE: this call will be ignored until setHasOptionsMenu(true) is called
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
    {
        // Adds the create-exercise item that onOptionsItemSelected checks for.
        inflater.inflate(R.menu.exercises_fragment_menu, menu );
    }


    // This is called when user clicks on some menu item inside actionbar (on toolbar)
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean handled = false;

        // Only the create item is handled here; any other item is passed to super so the activity
        // or other fragments can handle it.
        if (item.getItemId() == R.id.exercises_menu_create_exercise_item)
        {
            startCreateExerciseActivity();
            handled = true;
        }
        else
        {
            handled = super.onOptionsItemSelected(item);
        }

        return handled;
    }


    // ~ IAdFragment methods
    // --------------------------------------------------------------------------------------------

    @Override
    public boolean shouldDisplayAd()
    {
        return true;
    }


    // ~ Private methods
    // --------------------------------------------------------------------------------------------


    private void updateAbTitles()
    {
        // The title is the exercises navigation label in upper case, and the subtitle is cleared
        // so an earlier subtitle does not stay on the shared action bar.
        ActionBar actionBar = getAppCompatActivity().getSupportActionBar();
        String title = getString(R.string.nav_drawer_exercises).toUpperCase();
        actionBar.setTitle(title);
        actionBar.setSubtitle(null);
    }


    /**
     * A new task is built on each call because an AsyncTask instance can be executed only once.
     */
    private void loadExercises()
    {
        LoadExercisesTask loadExercisesTask = new LoadExercisesTask();
        loadExercisesTask.execute();
    }

    private void initAdapter(List<Exercise> loadedExercises)
    {
        mAdapter.initWithData(loadedExercises);
    }


    /**
     * Converts the list view's checked positions into adapter exercises. Entries may map to false
     * after an item is unchecked, so only true entries are kept. Example: with one header view,
     * list position 3 becomes adapter item 2.
     */
    private List<Exercise> prepareExerciseList(SparseBooleanArray checkedPositions)
    {
        int size = checkedPositions.size();

        List<Exercise> exercisesToRemove = new ArrayList<>();
        for (int i = 0; i < size; i++)
        {
            int position = checkedPositions.keyAt(i);
            boolean isChecked = checkedPositions.get(position);

            // need to fix position, as it also account for header views (but we need items only)
            int fixedPosition = position - mStickyListView.getHeaderViewsCount();

            if (isChecked)
            {
                Exercise e = mAdapter.getItem(fixedPosition);
                exercisesToRemove.add(e);
            }
        }

        return exercisesToRemove;
    }


    private void removeExercises(List<Exercise> exerciseList)
    {
        // The set drops duplicates for the database call, while the adapter still gets the
        // original list.
        Set<Exercise> exerciseSet = new HashSet<>();
        exerciseSet.addAll(exerciseList);

        // The database delete runs in the background, but the adapter is updated immediately on
        // the next line, so the rows vanish from the list before the delete finishes.
        RemoveExercisesTask task = new RemoveExercisesTask(exerciseSet);
        task.execute();

        mAdapter.removeExercises(exerciseList);

        // One analytics event is logged for each confirmed batch, whatever its size.
        FlurryAgent.logEvent("ExerciseRemoved");
    }

    private void showRemoveExercisesConfirmationDialog(
            final ActionMode actionMode,
            SparseBooleanArray checkedPositions)
    {
        // Built before the dialog opens and captured by the OK listener, so the removal uses the
        // selection as it stood when delete was pressed.
        final List<Exercise> exerciseList = prepareExerciseList(checkedPositions);

        // checking whether selected exercises are linked with some workout or not
        boolean isAnyExerciseLinkedWithWorkout = false;
        // If the query throws, the flag stays false and the dialog shows only the plain warning.
        WorkoutExerciseDao workoutExerciseDao = getDatabaseHelper().getWorkoutExerciseDao();
        try
        {
            long startTime = System.currentTimeMillis();
            isAnyExerciseLinkedWithWorkout = workoutExerciseDao.isAnyExerciseLinkedWithWorkout(exerciseList);
            long finishTime = System.currentTimeMillis();
            CommonUtils.logTimingMeasurement("isAnyExerciseLinkedWithWorkout(...) was finished for " +
                    (finishTime - startTime) + "ms");
        }
        catch (SQLException e)
        {
            CommonUtils.logError(TAG, "SQLException during attempt to call 'isAnyExerciseLinkedWithWorkout': "
                + e.getMessage(), e);
        }

        final String okTitle = getString(android.R.string.ok);
        final String cancelTitle = getString(android.R.string.cancel);
        // Starts as the base warning text and is replaced below by a longer, partly colored text
        // when any selected exercise is linked to a workout.
        SpannableString message = new SpannableString(getString(R.string.exercises_removing_warning_message));

        // if some of the exercises marked for removal is connected with existing workout
        // we will modify original message to imply serious consequences of such action
        if (isAnyExerciseLinkedWithWorkout)
        {
            final String warningPrefix = getString(R.string.warning);
            final String exercisesLinkedWithWorkoutsWarning =
                    getString(R.string.removing_non_empty_exercise_warning_message);

            //@formatter:off
            SpannableString spannableText = new SpannableString(new StringBuilder()
                    .append(message.toString())
                    .append(System.getProperty("line.separator"))
                    .append(System.getProperty("line.separator"))
                    .append(warningPrefix)
                    .append(" ")
                    .append(exercisesLinkedWithWorkoutsWarning)
            .toString());
            //@formatter:on


            // Apply different color to 'warning' word
            int warningPrefixStartIndex = spannableText.toString().indexOf(warningPrefix);
            // indexOf returns the first occurrence of the prefix in the combined text. Example:
            // with a 7-character base message and a one-character line separator, the prefix
            // starts at 7 + 1 + 1 = 9.
            ForegroundColorSpan fcs = new ForegroundColorSpan(getResources().getColor(
                    R.color.primary));
            // The span covers exactly the prefix characters, from its start index up to start plus
            // prefix length.
            spannableText.setSpan(fcs, warningPrefixStartIndex, warningPrefixStartIndex +
                    warningPrefix.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);

            message = spannableText;
        }


        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        // OK deletes and closes the action mode, while Cancel only dismisses the dialog, so the
        // selection and contextual bar stay.
        builder.setMessage(message)
                .setPositiveButton(okTitle, new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i)
                    {
                        removeExercises(exerciseList);
                        actionMode.finish();
                    }
                })
                .setNegativeButton(cancelTitle, new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i)
                    {
                        // do nothing
                    }
                });

        AlertDialog dialog = builder.create();
        dialog.show();
    }





    private void startCreateExerciseActivity()
    {
        Intent createExerciseIntent = new Intent(getActivity(), CreateExerciseActivity.class);
        // The result returns to onActivityResult under CREATE_EXERCISE_REQUEST_CODE.
        startActivityForResult(createExerciseIntent, CREATE_EXERCISE_REQUEST_CODE);
    }


    // ~ Private inner classes
    // --------------------------------------------------------------------------------------------


    private class ExerciseItemMultiChoiceModeListener implements AbsListView.MultiChoiceModeListener {

        // Called when the action mode is created; startActionMode() was called
        @SuppressLint("NewApi")
        @Override
        public boolean onCreateActionMode(ActionMode actionMode, Menu menu)
        {
            // Inflate a menu resource providing context menu items
            MenuInflater inflater = actionMode.getMenuInflater();
            // Saving the mode lets onStop finish it if the user leaves while items are still
            // selected.
            inflater.inflate(R.menu.context_menu_with_delete_item, menu);
            mActionMode = actionMode;

            // changing the status bar color to achieve the 'immersive' effect
            if (CommonUtils.hasLollipop())
            {
                Window window = getActivity().getWindow();
                // The status bar color is changed only on Lollipop and newer, which
                // onDestroyActionMode checks again when it restores primary_dark.
                window.setStatusBarColor(getResources().getColor(R.color.cab_status_bar_background));
            }


            return true;
        }


        // Called each time the action mode is shown. Always called after onCreateActionMode,
        // but may be called multiple times if the mode is invalidated.
        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu)
        {
            // The menu is never changed after creation, so false tells the framework nothing was
            // updated.
            return false; // Return false if nothing is done
        }


        // Called when the user selects a contextual menu item
        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item)
        {
            boolean handled = false;

            switch (item.getItemId())
            {
                case R.id.delete_item:
                    // These are list positions that still include header views;
                    // prepareExerciseList converts them to adapter indexes.
                    SparseBooleanArray checkedPositions = mStickyListView.getCheckedItemPositions();
                    // The mode is not finished here; it closes only after the user confirms with
                    // OK.
                    showRemoveExercisesConfirmationDialog(mode, checkedPositions);
                    handled = true;
                    break;

                default:
                    break;
            }

            return handled;
        }


        // Called when the user exits the action mode
        @SuppressLint("NewApi")
        @Override
        public void onDestroyActionMode(ActionMode mode)
        {
            // resetting all checked states on all list items
            mAdapter.resetCheckedStates();
            // Cleared so onStop does not try to finish a mode that has already ended.
            mActionMode = null;

            // changing the status bar color to achieve the 'immersive' effect
            if (CommonUtils.hasLollipop())
            {
                Window window = getActivity().getWindow();
                window.setStatusBarColor(getResources().getColor(R.color.primary_dark));
            }
        }


        // Called when an item is checked or unchecked during selection mode
        @Override
        public void onItemCheckedStateChanged(ActionMode mode, int position, long id, boolean checked)
        {
            // need to fix position, as it also account for header views (but we need items only)
            int fixedPosition = position - mStickyListView.getHeaderViewsCount();

            // The count comes from the list view, so the title shows how many rows are selected,
            // for example "3".
            int checkedItemsNumber = mStickyListView.getCheckedItemCount();

            // adjusting the 'action mode' title
            String title = String.valueOf(checkedItemsNumber);
            mode.setTitle(title);

            // updating item's checked state
            mAdapter.updateCheckedStateForItem(fixedPosition, checked);
        }
    }



    /**
     * Deletes the given exercises on a background thread and reports through a toast if fewer rows
     * were removed than requested.
     */
    private class RemoveExercisesTask extends AsyncTask<Void, Void, Integer>
    {
        /**
         * The set is deduplicated by removeExercises, so its size is the number of rows expected
         * to be deleted.
         */
        private Set<Exercise> mExercisesToRemove;

        public RemoveExercisesTask(Set<Exercise> exercisesToRemove)
        {
            mExercisesToRemove = exercisesToRemove;
        }

        /**
         * Method returns number of deleted rows from DB
         **/
        @Override
        protected Integer doInBackground(Void... voids)
        {
            // getDatabaseHelper is called from the worker thread, so the DAO work stays off the UI
            // thread.
            DatabaseOpenHelper dbHelper = getDatabaseHelper();
            ExerciseDao exerciseDao = dbHelper.getExerciseDao();
            int rowsDeleted = 0;
            try
            {
                // If this throws, rowsDeleted stays 0 and onPostExecute treats the delete as
                // failed.
                rowsDeleted = exerciseDao.removeExercises(mExercisesToRemove);
            }
            catch (SQLException e)
            {
                CommonUtils.logError(TAG, "SQL exception during removing exercises: " + e.getMessage(), e);
            }

            return rowsDeleted;
        }


        @Override
        protected void onPostExecute(Integer rowsDeleted)
        {
            // The cache is invalidated before the isAdded check, so it still happens if the
            // fragment has been detached meanwhile.
            super.onPostExecute(rowsDeleted);

            // As after a create or an edit, the next load reads the exercises from the database.
            GlobalData.getInstance().invalidateExercisesCache();

            // if fragment was already detached return
            if (!isAdded()) return;

            // Success requires an exact match. Example: three exercises were requested but two
            // rows deleted, so 2 != 3 and the error toast is shown even though the adapter already
            // dropped all three.
            boolean isSuccess = (rowsDeleted == mExercisesToRemove.size());

            if (isSuccess)
            {
                CommonUtils.logDebug(TAG, rowsDeleted + " exercises were successfully removed from DB");

                // no need to update views here
                // since the exercises were already removed from the adapter
            }
            else
            {
                CommonUtils.logError(TAG, "Something went wrong during deleting exercises from DB");
                CommonUtils.showToast(getString(R.string.deleting_exercises_error));
            }
        }
    }


    /**
     * Turns GlobalData's grouped exercises into the flat list the adapter needs, showing the
     * progress bar while it runs.
     */
    private class LoadExercisesTask extends AsyncTask<Void, Void, List<Exercise>>
    {

        @Override
        protected void onPreExecute()
        {
            super.onPreExecute();

            // INVISIBLE rather than GONE keeps the list's layout space while the progress bar
            // shows.
            mLoadingProgressBar.setVisibility(View.VISIBLE);
            mStickyListView.setVisibility(View.INVISIBLE);
        }

        @Override
        protected List<Exercise> doInBackground(Void... voids)
        {
            List<Exercise> exercises = new ArrayList<>();

            // The two lists are parallel: the i-th exercise list belongs to the i-th body part.
            // Either one being null ends the load with a null result.
            List<List<Exercise>> exercisesByBodyPart = GlobalData.getInstance().getExercises();
            List<BodyPart> bodyParts = GlobalData.getInstance().getBodyParts();
            if (exercisesByBodyPart == null || bodyParts == null)
            {
                // a failed load reaches onPostExecute as null
                return null;
            }

            int size = exercisesByBodyPart.size();
            for (int i = 0; i < size; i++)
            {
                List<Exercise> bodyPartExercises = exercisesByBodyPart.get(i);
                BodyPart bodyPart = bodyParts.get(i);

                for (Exercise exercise : bodyPartExercises)
                {
                    // Each exercise is tagged with the body part of the group it came from, and
                    // group order is kept, so exercises of one body part stay together.
                    exercise.setCurrentlyTargetedBodyPart(bodyPart);
                    exercises.add(exercise);
                }
            }
            return exercises;
        }

        @Override
        protected void onPostExecute(List<Exercise> exercises)
        {
            super.onPostExecute(exercises);

            // if fragment was already detached return
            if (!isAdded()) return;

            // Visibility is restored only once the fragment is still attached; a detached
            // fragment's views are left untouched.
            mLoadingProgressBar.setVisibility(View.GONE);
            mStickyListView.setVisibility(View.VISIBLE);

            // handling possible error
            if (exercises == null || exercises.isEmpty())
            {
                // An empty list is reported like a failure, and the adapter is not re-initialized,
                // so it keeps whatever it showed before.
                CommonUtils.showToast(getString(R.string.failed_to_load_exercises_error));
            }
            else
            {
                // Only a non-empty result replaces the adapter's data.
                initAdapter(exercises);
            }
        }
    }

}
