/*
 * Shows exercises in an expandable list grouped by body part, lets the user change their sort
 * order, and hands the tapped exercise to the host activity. onAttach requires the host to be a
 * BaseDatabaseActivity that also implements OnExerciseSelectedListener. onCreateView starts
 * LoadExercisesTask, which reads cached lists from GlobalData off the main thread and then builds
 * the adapter with the saved sort order. Tapping a child starts LoadBodyPartsForExerciseTask,
 * which queries that exercise's body parts through the activity's database helper and passes both
 * to the listener. The sort popup saves the chosen order in PreferenceUtil before re-sorting the
 * adapter.
 */
package com.bellato.gymjournal.fragments;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.PopupMenu;
import android.widget.ProgressBar;

import com.bellato.gymjournal.R;
import com.bellato.gymjournal.activities.BaseDatabaseActivity;
import com.bellato.gymjournal.adapters.ExercisesExpandableListAdapter;
import com.bellato.gymjournal.database.DatabaseOpenHelper;
import com.bellato.gymjournal.database.GlobalData;
import com.bellato.gymjournal.database.daos.ExerciseBodyPartsDao;
import com.bellato.gymjournal.database.entities.BodyPart;
import com.bellato.gymjournal.database.entities.Exercise;
import com.bellato.gymjournal.fragments.base.BaseFragment;
import com.bellato.gymjournal.model.ExercisesSortOrder;
import com.bellato.gymjournal.utils.CommonUtils;
import com.bellato.gymjournal.utils.PreferenceUtil;

import java.lang.ref.WeakReference;
import java.sql.SQLException;
import java.util.List;

public class SelectExerciseFragment extends BaseFragment {

    /**
     * bodyPartsForExercise is null when the database query failed, so implementations receive the
     * exercise even without its body parts.
     */
    public interface OnExerciseSelectedListener {
        void onExerciseSelected(Exercise selectedExercise, List<BodyPart> bodyPartsForExercise);
    }

    private static final String TAG = SelectExerciseFragment.class.getSimpleName();

    /**
     * Holding the activity weakly means get() can return null once the activity has been
     * collected.
     */
    private WeakReference<BaseDatabaseActivity> mDatabaseActivity;
    private OnExerciseSelectedListener mSelectExerciseListener;

    private ExpandableListView mExercisesExpandableListView;
    private ProgressBar mLoadingProgressBar;

    private ExercisesExpandableListAdapter mAdapter;

    /**
     * One try block checks both host requirements; either failing cast is rethrown with a message
     * that names both.
     */
    @Override
    public void onAttach(Context activity) {
        super.onAttach(activity);
        try {
            mDatabaseActivity = new WeakReference<>((BaseDatabaseActivity) activity);
            mSelectExerciseListener = (OnExerciseSelectedListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must subclass "
                    + BaseDatabaseActivity.class.getSimpleName() + " and implement "
                    + OnExerciseSelectedListener.class.getSimpleName() + " interface");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this call onCreateOptionsMenu would never be invoked, and the sort item would
        // not appear.
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_select_excercise, container, false);
        mExercisesExpandableListView = (ExpandableListView) view.findViewById(R.id.add_exercise_fragment_expandable_list_view);
        // A null indicator removes the default expand arrow from each group row.
        mExercisesExpandableListView.setGroupIndicator(null);
        mExercisesExpandableListView.setFooterDividersEnabled(false);
        // Returning false leaves the list's default expand and collapse behaviour in place.
        mExercisesExpandableListView.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
            @Override
            public boolean onGroupClick(ExpandableListView expandableListView, View view, int groupPosition, long id) {
                return false;
            }
        });
        // Child rows exist only after initAdapter has set mAdapter, so the lookup always has an
        // adapter; returning true marks the click as consumed.
        mExercisesExpandableListView.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
            @Override
            public boolean onChildClick(ExpandableListView expandableListView, View view, int groupPosition, int childPosition, long id) {
                Exercise exercise = mAdapter.getChild(groupPosition, childPosition);
                LoadBodyPartsForExerciseTask task = new LoadBodyPartsForExerciseTask();
                task.execute(exercise);
                return true;
            }
        });
        mLoadingProgressBar = (ProgressBar) view.findViewById(R.id.loading_progress_bar);

        // loading exercises
        LoadExercisesTask task = new LoadExercisesTask();
        task.execute();

        return view;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // The listener is cleared when the fragment detaches; LoadBodyPartsForExerciseTask checks
        // isAdded before calling it.
        mSelectExerciseListener = null;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.select_exercise_fragment_menu, menu);
    }

    /**
     * The popup is anchored to the menu item's view, found in the activity by the same id, and any
     * other item falls through to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;
        int id = item.getItemId();
        if (id == R.id.select_exercise_sort_item) {
            View sortItemView = getActivity().findViewById(R.id.select_exercise_sort_item);
            showSortPopupMenu(sortItemView);
        } else {
            handled = super.onOptionsItemSelected(item);
        }
        return handled;
    }

    /**
     * Builds a new adapter from the loaded lists and sorts it after attaching it, so the list
     * opens in the order last saved in preferences.
     */
    private void initAdapter(List<BodyPart> bodyPartsList, List<List<Exercise>> exercisesList) {
        mAdapter = new ExercisesExpandableListAdapter(getActivity(), bodyPartsList, exercisesList);
        mExercisesExpandableListView.setAdapter(mAdapter);
        // setting sort order
        ExercisesSortOrder sortOrder = PreferenceUtil.getExercisesSortOrder();
        mAdapter.sort(sortOrder);
    }

    /**
     * The saved order is read once, when the popup opens, and used only to tick the current
     * choice; a click saves and applies the new order.
     */
    private void showSortPopupMenu(View menuItemView) {
        final ExercisesSortOrder sortOrder = PreferenceUtil.getExercisesSortOrder();
        PopupMenu popupMenu = new PopupMenu(getActivity(), menuItemView);
        popupMenu.getMenuInflater().inflate(R.menu.sort_exercises_popup_menu, popupMenu.getMenu());
        popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem menuItem) {
                boolean handled = true;
                int id = menuItem.getItemId();
                if (id == R.id.sort_exercises_by_name_item) {
                    // The choice is saved before re-sorting, so the next initAdapter starts with
                    // the same order. Until the exercises are loaded there is nothing to re-sort.
                    PreferenceUtil.saveExercisesSortOrder(ExercisesSortOrder.BY_NAME);
                    if (mAdapter != null) {
                        mAdapter.sort(ExercisesSortOrder.BY_NAME);
                    }
                } else if (id == R.id.sort_exercises_by_usage_item) {
                    PreferenceUtil.saveExercisesSortOrder(ExercisesSortOrder.BY_USAGE);
                    if (mAdapter != null) {
                        mAdapter.sort(ExercisesSortOrder.BY_USAGE);
                    }
                } else {
                    handled = false;
                }
                return handled;
            }
        });

        // checking currently selected radiobox
        Menu menu = popupMenu.getMenu();
        // Positions 0 and 1 are assumed to be the by-name and by-usage items of the popup menu
        // resource; any other saved order leaves both unticked.
        if (sortOrder == ExercisesSortOrder.BY_NAME) {
            menu.getItem(0).setChecked(true);
        } else if (sortOrder == ExercisesSortOrder.BY_USAGE) {
            menu.getItem(1).setChecked(true);
        }
        popupMenu.show();
    }

    /**
     * Shows the progress bar on the main thread, reads both lists in the background and builds the
     * adapter only if the fragment is still added.
     */
    private class LoadExercisesTask extends AsyncTask<Void, Void, Boolean> {

        private List<BodyPart> bodyPartsList;
        private List<List<Exercise>> exercisesList;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            mLoadingProgressBar.setVisibility(View.VISIBLE);
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            bodyPartsList = GlobalData.getInstance().getBodyParts();
            exercisesList = GlobalData.getInstance().getExercises();
            // Both lists are required; for example, body parts loaded while exercises are null
            // gives false, which leads to the failure toast instead of an adapter.
            return (bodyPartsList != null) && (exercisesList != null);
        }

        @Override
        protected void onPostExecute(Boolean success) {
            super.onPostExecute(success);
            if (isAdded()) {
                mLoadingProgressBar.setVisibility(View.GONE);
                if (success) {
                    initAdapter(bodyPartsList, exercisesList);
                } else {
                    CommonUtils.showToast(getString(R.string.failed_load_exercises));
                }
            }
        }
    }

    /**
     * The database helper is taken from the activity on the main thread in onPreExecute; the query
     * runs in the background, and even a null result is handed to the listener.
     */
    private class LoadBodyPartsForExerciseTask extends AsyncTask<Exercise, Void, List<BodyPart>> {

        private DatabaseOpenHelper dbHelper;
        private Exercise exercise;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Dereferences the weak reference straight away, while the activity that started the
            // task by a click is still attached.
            dbHelper = mDatabaseActivity.get().getDatabaseHelper();
        }

        @Override
        protected List<BodyPart> doInBackground(Exercise... params) {
            exercise = params[0];
            ExerciseBodyPartsDao exerciseBodyPartsDao = dbHelper.getExerciseBodyPartsDao();
            List<BodyPart> bodyPartsList = null;
            try {
                bodyPartsList = exerciseBodyPartsDao.getBodyPartsForExercise(exercise);
            } catch (SQLException e) {
                String errorMsg = "Failed to get body parts list for the selected exercise: " + e.getMessage();
                CommonUtils.logError(TAG, errorMsg, e);
                CommonUtils.showToast(getString(R.string.critical_error));
            }
            // Still null here if the query threw SQLException.
            return bodyPartsList;
        }

        @Override
        protected void onPostExecute(List<BodyPart> bodyParts) {
            super.onPostExecute(bodyParts);
            // The isAdded check means the listener is not called after onDetach, when it has been
            // cleared.
            if (isAdded()) {
                mSelectExerciseListener.onExerciseSelected(exercise, bodyParts);
            }
        }
    }
}
