/*
 * Exercises the history list and the workout detail activity. The tests cover which workouts are
 * listed and in what order, the figures on each card and in the detail totals, removing an
 * exercise from a finished workout and how that flows back to the list, and deleting several
 * workouts at once. Data comes from finishedWorkout, whose fixed sets let every total be worked
 * out by hand. The history list carries footer views, so row counts subtract getFooterViewsCount
 * before comparing.
 */
package com.bellato.gymjournal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.bellato.gymjournal.activities.MainActivity;
import com.bellato.gymjournal.activities.WorkoutDetailedHistoryActivity;
import com.bellato.gymjournal.database.entities.Set;
import com.bellato.gymjournal.database.entities.Workout;
import com.bellato.gymjournal.database.entities.WorkoutExercise;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;

import java.sql.SQLException;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * The history of finished workouts (jobs 11 to 13).
 */
public class HistoryJobsTest extends AppTestCase {

    private static final int CRUNCHES_ID = 1;
    private static final int BENCH_PRESS_ID = 8;
    private static final int SQUAT_ID = 11;

    @Test
    public void historyShowsItsEmptyViewWithoutFinishedWorkouts() throws Exception {
        // This workout is not finished and is the only row, yet the empty view shows, so
        // unfinished workouts stay out of history.
        db.getWorkoutDao().create(new Workout(System.currentTimeMillis(), 600));
        MainActivity activity = openHistory();

        assertEquals(View.VISIBLE, activity.findViewById(R.id.history_empty_view).getVisibility());
        assertEquals(0, historyList(activity).getAdapter().getCount() - historyList(activity).getFooterViewsCount());
    }

    @Test
    public void historyListsFinishedWorkoutsNewestFirstWithTheirFigures() throws Exception {
        long now = System.currentTimeMillis();
        // 1500 s is shown as 0:25:00, and 3725 s below as 1:02:05.
        finishedWorkout(now - TimeUnit.DAYS.toMillis(2), 1500, CRUNCHES_ID);
        finishedWorkout(now - TimeUnit.HOURS.toMillis(3), 3725, BENCH_PRESS_ID, SQUAT_ID);
        // An unfinished workout, left out of the two expected rows.
        db.getWorkoutDao().create(new Workout(now, 100));

        MainActivity activity = openHistory();

        ListView list = historyList(activity);
        assertEquals(2, list.getAdapter().getCount() - list.getFooterViewsCount());
        List<String> newest = texts(listRow(list, 0));
        // The row texts are the failure message, to show what the card held.
        assertTrue(newest.toString(), newest.contains("Total time: 1:02:05"));
        assertTrue(newest.contains("Exercises: 2"));
        // Headers come from the body parts of bench press (chest) and squat (legs).
        assertTrue(newest.contains("CHEST") && newest.contains("LEGS"));
        List<String> older = texts(listRow(list, 1));
        assertTrue(older.contains("Total time: 0:25:00"));
        assertTrue(older.contains("ABS"));
    }

    @Test
    public void detailsShowTheWorkoutAndRemovingAnExerciseUpdatesThemAndTheHistory() throws Exception {
        // Two exercises with two sets each: 8x60 twice for bench press, 5x100 twice for squat.
        finishedWorkout(System.currentTimeMillis() - TimeUnit.HOURS.toMillis(3), 1500, BENCH_PRESS_ID, SQUAT_ID);
        MainActivity activity = openHistory();

        // a tap on the blank strip under the last card does nothing
        ListView list = historyList(activity);
        // The last child is the footer strip below the final card; tapping its middle must start
        // nothing.
        View footer = list.getChildAt(list.getChildCount() - 1);
        tap(list, footer.getTop() + footer.getHeight() / 2);
        assertNull(shadowOf(activity).getNextStartedActivity());

        list.performItemClick(null, 0, 0);
        Intent request = shadowOf(activity).getNextStartedActivity();
        WorkoutDetailedHistoryActivity details =
                Robolectric.buildActivity(WorkoutDetailedHistoryActivity.class, request).setup().get();
        // The detail figures fill in later, so this waits until the exercise count text is set.
        AppHost.waitUntil(() -> !text(details, R.id.workout_detailed_history_exercises_amount_text_view).isEmpty());

        // Without hours here, unlike the list's "0:25:00".
        assertEquals("25:00", text(details, R.id.workout_detailed_history_duration_text_view));
        assertEquals("2", text(details, R.id.workout_detailed_history_exercises_amount_text_view));
        assertEquals("4", text(details, R.id.workout_detailed_history_sets_amount_text_view));
        // Weight lifted sums reps times weight: 2·8·60 = 960 plus 2·5·100 = 1000, giving 1960.
        assertEquals(String.valueOf(2 * 8 * 60 + 2 * 5 * 100),
                text(details, R.id.workout_detailed_history_weight_lifted_text_view));
        assertEquals(2, ((ViewGroup) details.findViewById(R.id.workout_detailed_history_muscles_flow_layout)).getChildCount());
        RecyclerView exercises = (RecyclerView) details.findViewById(R.id.workout_detailed_history_recycler_view);
        // The first row is bench press, with its sets joined by " + ".
        assertTrue(texts(row(exercises, 0)).contains("8x60kg + 8x60kg"));

        // Removing bench press leaves squat alone: 1 exercise, 2 sets and 2·5·100 = 1000 kg, shown
        // at once.
        chooseFromOverflow(exercises, 0, R.id.workout_exercise_menu_remove_exercise_item);
        assertEquals("1", text(details, R.id.workout_detailed_history_exercises_amount_text_view));
        assertEquals("2", text(details, R.id.workout_detailed_history_sets_amount_text_view));
        assertEquals("1000", text(details, R.id.workout_detailed_history_weight_lifted_text_view));
        // The database delete and the muscles refresh complete later, so both are awaited.
        AppHost.waitUntil(() -> db.getWorkoutExerciseDao().queryForAll().size() == 1
                && ((ViewGroup) details.findViewById(R.id.workout_detailed_history_muscles_flow_layout)).getChildCount() == 1);

        // Back press sets RESULT_OK; handing it to MainActivity makes the card show the new count.
        details.onBackPressed();
        ShadowActivity shadowDetails = shadowOf(details);
        assertEquals(Activity.RESULT_OK, shadowDetails.getResultCode());
        shadowOf(activity).receiveResult(request, shadowDetails.getResultCode(), shadowDetails.getResultIntent());
        AppHost.waitUntil(() -> texts(listRow(historyList(activity), 0)).contains("Exercises: 1"));
    }

    @Test
    public void selectedWorkoutsAreDeletedAfterConfirmation() throws Exception {
        long now = System.currentTimeMillis();
        finishedWorkout(now - TimeUnit.DAYS.toMillis(2), 1500, CRUNCHES_ID);
        finishedWorkout(now - TimeUnit.DAYS.toMillis(1), 1500, SQUAT_ID);
        Workout kept = finishedWorkout(now - TimeUnit.HOURS.toMillis(1), 1500, BENCH_PRESS_ID);
        MainActivity activity = openHistory();

        // Newest is first, so positions 1 and 2 are the two older workouts and kept stays.
        selectAndDelete(historyList(activity), 1, 2);
        confirmLatestDialog();

        AppHost.waitUntil(() -> db.getWorkoutDao().getWorkoutHistory().size() == 1);
        assertEquals(kept.getWorkoutId(), db.getWorkoutDao().getWorkoutHistory().get(0).getWorkoutId());
        // the cascade takes their exercises and sets along
        assertEquals(1, db.getWorkoutExerciseDao().queryForAll().size());
        // Only the two sets of kept remain.
        assertEquals(2, db.getSetDao().queryForAll().size());
        assertEquals(1, historyList(activity).getAdapter().getCount() - historyList(activity).getFooterViewsCount());
    }

    private MainActivity openHistory() throws Exception {
        MainActivity activity = launchMain();
        ((ListView) activity.findViewById(R.id.nav_drawer_list_view)).performItemClick(null, 1, 0);
        AppHost.settle();
        // The adapter is set only once the history has loaded, so its presence is the signal.
        AppHost.waitUntil(() -> historyList(activity).getAdapter() != null);
        return activity;
    }

    private static void tap(View view, float y) {
        long time = SystemClock.uptimeMillis();
        // Down and up at x = 10, 50 ms apart, make a single tap; settling lets any click handling
        // run.
        view.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, 10, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(time, time + 50, MotionEvent.ACTION_UP, 10, y, 0));
        AppHost.settle();
    }

    private static ListView historyList(MainActivity activity) {
        return (ListView) activity.findViewById(R.id.workouts_history_list_view);
    }

    private static String text(Activity activity, int viewId) {
        return ((TextView) activity.findViewById(viewId)).getText().toString();
    }

    /**
     * A finished workout with two sets of each exercise: 8x60 for bench press, 5x100 for others.
     */
    private Workout finishedWorkout(long date, int durationInSeconds, int... exerciseIds) throws SQLException {
        // Built finished, so it shows in history; each exercise gets exactly two sets.
        Workout workout = new Workout(date, durationInSeconds, true);
        db.getWorkoutDao().create(workout);
        for (int exerciseId : exerciseIds) {
            WorkoutExercise workoutExercise = new WorkoutExercise(workout, db.getExerciseDao().queryForId(exerciseId));
            db.getWorkoutExerciseDao().create(workoutExercise);
            for (int i = 0; i < 2; i++) {
                // Bench press gets 8x60 and every other exercise 5x100, the figures the detail
                // totals rely on.
                db.getSetDao().create(exerciseId == BENCH_PRESS_ID
                        ? new Set(workoutExercise, 8, 60) : new Set(workoutExercise, 5, 100));
            }
        }
        return workout;
    }
}
