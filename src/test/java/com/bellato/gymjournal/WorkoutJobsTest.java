/*
 * Robolectric tests that drive today's workout through MainActivity, SelectExerciseActivity and
 * SettingsActivity as a user would, with helpers that tap views, fill dialog pickers and settle
 * the main looper. Results are checked both on screen, as row and label texts, and in the database
 * through the db helper from AppTestCase. Timer tests reach the workout timer through the binder
 * that AppHost.timerService returns from onBind. Saving, loading and counting work off the main
 * thread, so checks on stored rows wait with AppHost.waitUntil instead of asserting at once.
 */
package com.bellato.gymjournal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.support.v7.widget.RecyclerView;
import android.text.format.DateUtils;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.bellato.gymjournal.activities.MainActivity;
import com.bellato.gymjournal.activities.SelectExerciseActivity;
import com.bellato.gymjournal.activities.SettingsActivity;
import com.bellato.gymjournal.database.entities.Exercise;
import com.bellato.gymjournal.database.entities.Set;
import com.bellato.gymjournal.database.entities.Workout;
import com.bellato.gymjournal.database.entities.WorkoutExercise;
import com.bellato.gymjournal.fragments.WorkoutsHistoryFragment;
import com.bellato.gymjournal.model.ExercisesSortOrder;
import com.bellato.gymjournal.utils.PreferenceUtil;

import net.simonvt.numberpicker.NumberPicker;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowPopupMenu;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Today's workout (jobs 4 to 10) and the units setting (job 18), from MainActivity.
 */
public class WorkoutJobsTest extends AppTestCase {

    /**
     * Id of the seeded exercise whose row shows Bench press; usage and restore checks look it up
     * by this id.
     */
    private static final int BENCH_PRESS_ID = 8;
    private static final String PUSH_UPS = "Push-ups";
    /**
     * Position of the chest group in the select-exercise list, whose first child is compared under
     * each sort order.
     */
    private static final int CHEST_GROUP = 3;

    @Test
    public void addExerciseShowsItWithItsBodyPartsAndCountsItsUsage() throws Exception {
        MainActivity activity = launchMain();

        addExercise(activity, "Bench press");

        List<String> row = texts(row(recycler(activity), 0));
        assertTrue(row.contains("Bench press"));
        assertTrue(row.contains("No sets"));
        assertTrue(row.contains("CHEST"));
        assertEquals("1", counter(activity));
        // The usage count is written in the background, so the check polls until it reaches 1
        // instead of reading it once.
        AppHost.waitUntil(() -> db.getExerciseDao().queryForId(BENCH_PRESS_ID).getUsageAmount() == 1);
        assertEquals(1, db.getWorkoutExerciseDao().queryForAll().size());
    }

    @Test
    public void selectExerciseSortsItsGroupsByNameOrByUsageFromItsMenu() throws Exception {
        // Push-ups (id 10) get usage 3, so sorting by usage puts them ahead of Bench press, which
        // leads the chest group by name.
        Exercise pushUps = db.getExerciseDao().queryForId(10);
        pushUps.setUsageAmount(3);
        db.getExerciseDao().update(pushUps);
        SelectExerciseActivity select = Robolectric.buildActivity(SelectExerciseActivity.class).setup().get();
        ExpandableListView list = (ExpandableListView) select.findViewById(R.id.add_exercise_fragment_expandable_list_view);
        // The adapter is only set once the exercises have loaded, so its presence marks the list
        // as ready.
        AppHost.waitUntil(() -> list.getExpandableListAdapter() != null);
        assertEquals("BENCH PRESS", firstChestExercise(list));

        PopupMenu sortMenu = sortBy(select, R.id.sort_exercises_by_usage_item);
        // The popup opens with the by-name item checked, showing the order in effect before this
        // choice.
        assertTrue(sortMenu.getMenu().findItem(R.id.sort_exercises_by_name_item).isChecked());

        assertEquals("PUSH-UPS", firstChestExercise(list));
        // The chosen order is also stored through PreferenceUtil, not only applied to the open
        // list.
        assertEquals(ExercisesSortOrder.BY_USAGE, PreferenceUtil.getExercisesSortOrder());

        // chosen while the exercises still load, the order is kept for them
        List<Runnable> loading = new ArrayList<>();
        // Async tasks are queued instead of run, so the second screen gets its sort choice before
        // any exercises have loaded.
        ShadowPausedAsyncTask.overrideExecutor(loading::add);
        SelectExerciseActivity again = Robolectric.buildActivity(SelectExerciseActivity.class).setup().get();
        sortBy(again, R.id.sort_exercises_by_name_item);
        loading.forEach(Runnable::run);
        ExpandableListView loaded = (ExpandableListView) again.findViewById(R.id.add_exercise_fragment_expandable_list_view);
        AppHost.waitUntil(() -> loaded.getExpandableListAdapter() != null);
        // Bench press leads again, so the by-name order chosen during loading was applied to the
        // data that arrived afterwards.
        assertEquals("BENCH PRESS", firstChestExercise(loaded));
    }

    /**
     * Opens the sort popup from the options menu, then calls its click listener directly with the
     * item of the given id, returning the popup so its check state can be read.
     */
    private static PopupMenu sortBy(SelectExerciseActivity select, int itemId) {
        shadowOf(select).clickMenuItem(R.id.select_exercise_sort_item);
        PopupMenu sortMenu = ShadowPopupMenu.getLatestPopupMenu();
        shadowOf(sortMenu).getOnMenuItemClickListener().onMenuItemClick(sortMenu.getMenu().findItem(itemId));
        return sortMenu;
    }

    @Test
    public void addSetStoresItAndPrefillsTheNextFromIt() throws Exception {
        MainActivity activity = launchMain();
        addExercise(activity, PUSH_UPS);

        // The first set is 8 reps at 60, which the second dialog shows as its starting values.
        addSet(activity, 8, 60);
        DialogFragment second = openAddSet(activity);
        NumberPicker weight = (NumberPicker) second.getView().findViewById(R.id.add_set_fragment_weight_picker);
        assertEquals(8, ((NumberPicker) second.getView().findViewById(R.id.add_set_fragment_reps_picker)).getValue());
        assertEquals(60, weight.getValue());
        // push-ups need no weight; kilograms go up to 300
        assertEquals(0, weight.getMinValue());
        assertEquals(300, weight.getMaxValue());
        confirmSet(second, 10, 0);

        List<String> row = texts(row(recycler(activity), 0));
        // The zero-weight second set appears as reps alone, giving 8x60kg + 10.
        assertTrue(row.toString(), row.contains("8x60kg + 10"));
        assertTrue(row.contains("CHEST") && row.contains("TRICEPS"));
        List<Set> sets = db.getSetDao().queryForAll();
        assertEquals(2, sets.size());
        // Sets come back in creation order, so the first holds weight 60 and the second 10 reps.
        assertEquals(60, sets.get(0).getWeight());
        assertEquals(10, sets.get(1).getReps());
    }

    @Test
    public void overflowMenuRemovesLastSetClearsSetsAndRemovesTheExercise() throws Exception {
        MainActivity activity = launchMain();
        addExercise(activity, PUSH_UPS);
        addSet(activity, 8, 60);
        addSet(activity, 9, 60);
        addSet(activity, 10, 60);

        chooseFromOverflow(activity, R.id.workout_exercise_menu_remove_last_set_item);
        // Each overflow action changes the database off the main thread, so the test waits for the
        // row count before reading the screen.
        AppHost.waitUntil(() -> db.getSetDao().queryForAll().size() == 2);
        assertTrue(texts(row(recycler(activity), 0)).contains("8x60kg + 9x60kg"));

        chooseFromOverflow(activity, R.id.workout_exercise_menu_clear_sets_item);
        AppHost.waitUntil(() -> db.getSetDao().queryForAll().isEmpty());
        assertTrue(texts(row(recycler(activity), 0)).contains("No sets"));

        chooseFromOverflow(activity, R.id.workout_exercise_menu_remove_exercise_item);
        AppHost.waitUntil(() -> db.getWorkoutExerciseDao().queryForAll().isEmpty());
        // After the last row is gone the looper is settled so the counter and the empty view have
        // been updated.
        AppHost.settle();
        assertEquals("0", counter(activity));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.exercises_empty_view).getVisibility());
    }

    @Test
    public void timerTicksFromTheServicePausesOnTapAndOutlivesTheScreen() throws Exception {
        ActivityController<MainActivity> controller = AppHost.launch();
        MainActivity activity = controller.get();
        // The binder is fetched from the same service instance the activity uses, so its state
        // matches the screen.
        WorkoutTimerService.TimerServiceBinder timer = timer();
        TextView chronometer = (TextView) activity.findViewById(R.id.workout_chronometer_text_view);
        // a fresh start waits for Resume
        assertEquals(View.VISIBLE, activity.findViewById(R.id.resume_workout_button).getVisibility());

        click(activity, R.id.resume_workout_button);
        assertTrue(timer.isRunning());
        // Idling three seconds of virtual time lets the service tick; the duration is in seconds,
        // so it is at least 3.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertTrue(timer.getWorkoutDuration() >= 3);
        // The chronometer shows the service's count formatted by formatElapsedTime, for example 3
        // seconds as 00:03.
        assertEquals(DateUtils.formatElapsedTime(timer.getWorkoutDuration()), chronometer.getText().toString());

        chronometer.performClick();
        AppHost.settle();
        // The count at the pause must stay the same over the next two idled seconds, while the
        // workout stays active.
        int pausedAt = timer.getWorkoutDuration();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertFalse(timer.isRunning());
        assertEquals(pausedAt, timer.getWorkoutDuration());
        assertTrue(timer.isWorkoutActive());

        // Pausing and stopping the screen leaves the service running and still linked to the
        // workout.
        controller.pause().stop();
        assertFalse(shadowOf(AppHost.timerService).isStoppedBySelf());
        assertTrue(timer.isWorkoutActive() && timer.isLinkedWithWorkout());
    }

    @Test
    public void finishWithNoExercisesIsRefused() throws Exception {
        MainActivity activity = launchMain();

        click(activity, R.id.finish_workout_button);

        // The refusal appears as text inside the workout fragment rather than as a dialog.
        assertTrue(texts(activity.findViewById(R.id.workout_fragment_root))
                .contains(activity.getString(R.string.cannot_complete_workout_with_no_exercises)));
    }

    @Test
    public void finishWithAnEmptyExerciseWarnsThreeTimesThenOnlyShowsASnackbar() throws Exception {
        MainActivity activity = launchMain();
        addExercise(activity, "Squat");

        // The first three finish attempts each open the unfilled-items warning, which is dismissed
        // and settled before the next try.
        for (int i = 0; i < 3; i++) {
            click(activity, R.id.finish_workout_button);
            DialogFragment warning = (DialogFragment) activity.getSupportFragmentManager()
                    .findFragmentByTag("WorkoutHasUnfilledItemsFragment");
            assertNotNull("warning " + i, warning);
            warning.dismiss();
            AppHost.settle();
        }
        click(activity, R.id.finish_workout_button);

        // On the fourth attempt no dialog is shown, only the warning text inside the workout
        // fragment.
        assertNull(activity.getSupportFragmentManager().findFragmentByTag("WorkoutHasUnfilledItemsFragment"));
        assertTrue(texts(activity.findViewById(R.id.workout_fragment_root))
                .contains(activity.getString(R.string.cannot_complete_workout_warning)));
    }

    @Test
    public void finishWithoutTimerAsksTheDurationThenListsTheWorkoutInHistory() throws Exception {
        MainActivity activity = launchMain();
        addExercise(activity, "Squat");
        addSet(activity, 5, 100);

        click(activity, R.id.finish_workout_button);
        DialogFragment durationDialog = (DialogFragment) activity.getSupportFragmentManager()
                .findFragmentByTag("WorkoutDurationFragment");
        ((NumberPicker) durationDialog.getView()
                .findViewById(R.id.specify_workout_duration_fragment_duration_picker)).setValue(45);
        // The picker value is in minutes: 45 is stored as 45 * 60 = 2700 seconds, which the
        // history card shows as 0:45:00.
        durationDialog.getView().findViewById(R.id.specify_workout_duration_fragment_ok_button).performClick();
        AppHost.settle();
        confirmLatestDialog();

        Workout workout = db.getWorkoutDao().queryForAll().get(0);
        assertTrue(workout.isFinished());
        assertEquals(45 * 60, workout.getDuration());
        assertTrue(shownFragment(activity) instanceof WorkoutsHistoryFragment);
        // The history list fills in the background, so the test waits until one workout row is
        // counted.
        AppHost.waitUntil(() -> historyCount(activity) == 1);
        List<String> card = texts(listRow((ListView) activity.findViewById(R.id.workouts_history_list_view), 0));
        assertTrue(card.toString(), card.contains("Total time: 0:45:00"));
    }

    @Test
    public void finishAfterTheTimerRanStoresTheTimedDurationAlsoAfterARotation() throws Exception {
        ActivityController<MainActivity> controller = AppHost.launch();
        addExercise(controller.get(), "Squat");
        addSet(controller.get(), 5, 100);
        click(controller.get(), R.id.resume_workout_button);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));

        // recreate rebuilds the activity as a rotation does, five seconds into the timed workout.
        MainActivity activity = controller.recreate().get();
        AppHost.settle();
        // the restored workout shows the running timer and no ad
        assertEquals(activity.getString(R.string.elapsed_time),
                ((TextView) activity.findViewById(R.id.workout_fragment_elapsed_text)).getText().toString());
        assertEquals(View.GONE, activity.findViewById(R.id.resume_workout_button).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.ad_view).getVisibility());
        int timed = timer().getWorkoutDuration();

        click(activity, R.id.finish_workout_button);
        confirmLatestDialog();

        Workout workout = db.getWorkoutDao().queryForAll().get(0);
        assertTrue(workout.isFinished());
        // The stored duration comes from the timer, so it is at least the count read just before
        // finishing, itself at least the 5 idled seconds.
        assertTrue(workout.getDuration() >= timed && timed >= 5);
        // Finishing also ends the workout in the service.
        assertFalse(timer().isWorkoutActive());
        assertTrue(shownFragment(activity) instanceof WorkoutsHistoryFragment);
    }

    @Test
    public void backDuringAnActiveWorkoutWarnsAndOkStopsTheServiceAndCloses() throws Exception {
        MainActivity activity = launchMain();
        click(activity, R.id.resume_workout_button);

        activity.onBackPressed();
        AppHost.settle();
        assertNotNull(activity.getSupportFragmentManager().findFragmentByTag("StopWorkoutWarningFragment"));
        // Back only shows the warning; the activity keeps running until OK is pressed.
        assertFalse(activity.isFinishing());
        confirmLatestDialog();

        assertTrue(shadowOf(AppHost.timerService).isStoppedBySelf());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void unfinishedWorkoutOfTheLastDayIsRestoredOnStart() throws Exception {
        // A workout started two hours ago with duration 0, built with the two-argument
        // constructor, which the test treats as unfinished.
        Workout workout = new Workout(System.currentTimeMillis() - TimeUnit.HOURS.toMillis(2), 0);
        db.getWorkoutDao().create(workout);
        WorkoutExercise workoutExercise = new WorkoutExercise(workout, db.getExerciseDao().queryForId(BENCH_PRESS_ID));
        db.getWorkoutExerciseDao().create(workoutExercise);
        db.getSetDao().create(new Set(workoutExercise, 6, 80));

        MainActivity activity = launchMain();

        assertEquals("1", counter(activity));
        List<String> row = texts(row(recycler(activity), 0));
        assertTrue(row.contains("Bench press"));
        assertTrue(row.contains("6x80kg"));
        // On start the timer is linked to the restored workout's id.
        assertEquals(workout.getWorkoutId(), timer().getLinkedWorkoutId());
    }

    @Test
    public void poundsChosenInSettingsShowOnTheSetsAndRaiseTheWeightLimit() throws Exception {
        ActivityController<MainActivity> controller = AppHost.launch();
        MainActivity activity = controller.get();
        addExercise(activity, "Squat");
        addSet(activity, 5, 100);
        assertTrue(texts(row(recycler(activity), 0)).contains("5x100kg"));

        // The workout is paused while Settings is in front, as when another activity covers it.
        controller.pause();
        chooseUnits(1);
        controller.resume();
        AppHost.settle();

        // The stored weight of 100 is shown unchanged with the new unit, not converted.
        assertTrue(texts(row(recycler(activity), 0)).contains("5x100lbs"));
        DialogFragment addSet = openAddSet(activity);
        // In pounds the weight picker goes up to 600, against 300 in kilograms.
        assertEquals(600, ((NumberPicker) addSet.getView().findViewById(R.id.add_set_fragment_weight_picker)).getMaxValue());
        addSet.dismiss();
        // beside Settings in split screen, the resumed workout takes the event at once
        chooseUnits(0);
        // No resume or settle comes before this check, so the resumed workout applies the change
        // at once.
        assertTrue(texts(row(recycler(activity), 0)).contains("5x100kg"));
    }

    /**
     * Opens Settings and taps the units row, then the entry at the position in its dialog.
     */
    private static void chooseUnits(int position) {
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        AppHost.settle();
        ((ListView) settings.findViewById(android.R.id.list)).performItemClick(null, 0, 0);
        android.app.AlertDialog dialog = (android.app.AlertDialog) latestDialog();
        dialog.getListView().performItemClick(null, position, position);
        // the preference posts this dismiss to the dialog's window, which Robolectric does not run
        dialog.dismiss();
        AppHost.settle();
        settings.finish();
    }

    private static String firstChestExercise(ExpandableListView list) {
        // Builds the first child view of the chest group straight from the adapter; that view is a
        // TextView holding the exercise name in upper case.
        View row = list.getExpandableListAdapter().getChildView(CHEST_GROUP, 0, false, null, list);
        return ((TextView) row).getText().toString();
    }

    private static WorkoutTimerService.TimerServiceBinder timer() {
        // Binding with an empty Intent returns the service's binder, which is cast to reach the
        // timer's state.
        return (WorkoutTimerService.TimerServiceBinder) AppHost.timerService.onBind(new Intent());
    }

    private static RecyclerView recycler(MainActivity activity) {
        return (RecyclerView) activity.findViewById(R.id.exercises_recycler_view);
    }

    private static String counter(MainActivity activity) {
        return ((TextView) activity.findViewById(R.id.workout_fragment_exercises_amount_text)).getText().toString();
    }

    private static int historyCount(MainActivity activity) {
        ListView list = (ListView) activity.findViewById(R.id.workouts_history_list_view);
        // Footer rows are not workouts, so they are subtracted; before the adapter is set the
        // count is 0.
        return list.getAdapter() == null ? 0 : list.getAdapter().getCount() - list.getFooterViewsCount();
    }

    private DialogFragment openAddSet(MainActivity activity) {
        row(recycler(activity), 0).findViewById(R.id.doing_exercise_item_add_set_button).performClick();
        AppHost.settle();
        // The dialog is found by its tag after settling; the lookup gives null if the tap opened
        // none.
        return (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("AddSetFragment");
    }

    private void addSet(MainActivity activity, int reps, int weight) {
        confirmSet(openAddSet(activity), reps, weight);
    }

    private static void confirmSet(DialogFragment dialog, int reps, int weight) {
        ((NumberPicker) dialog.getView().findViewById(R.id.add_set_fragment_reps_picker)).setValue(reps);
        ((NumberPicker) dialog.getView().findViewById(R.id.add_set_fragment_weight_picker)).setValue(weight);
        // Both pickers are set before OK is pressed, so the set is stored with exactly these reps
        // and weight.
        dialog.getView().findViewById(R.id.add_set_fragment_ok_button).performClick();
        AppHost.settle();
    }

    private static void chooseFromOverflow(MainActivity activity, int itemId) {
        // Overflow actions always target the first exercise row.
        chooseFromOverflow(recycler(activity), 0, itemId);
    }
}
