/*
 * Checks the DAO queries and entity rules on the database that AppTestCase provides. The checks
 * cover which workouts count as history or can be resumed, what finishing and removing a workout
 * writes and cascades, how the last weight, free titles and body-part links are looked up, and how
 * Exercise titles, usage order and Workout durations come out. Each test builds its own rows
 * through the workout and workoutExercise helpers. All dates are offsets from the single NOW, so
 * the 24-hour cases sit whole hours from the cut-off rather than on it.
 */
package com.bellato.gymjournal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.bellato.gymjournal.database.daos.WorkoutDao;
import com.bellato.gymjournal.database.entities.BodyPart;
import com.bellato.gymjournal.database.entities.Exercise;
import com.bellato.gymjournal.database.entities.Set;
import com.bellato.gymjournal.database.entities.Workout;
import com.bellato.gymjournal.database.entities.WorkoutExercise;

import org.junit.Test;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

/**
 * The queries and entity rules the jobs rest on, on the predefined database.
 */
public class DatabaseRulesTest extends AppTestCase {

    /**
     * Read once when the class loads, so every test in a run measures from the same instant; the
     * offsets used (1, 2, 3, 20, 25, 30, 48 hours) keep every date clear of the 24-hour cut-off by
     * at least an hour.
     */
    private static final long NOW = System.currentTimeMillis();
    private static final long HOUR = TimeUnit.HOURS.toMillis(1);

    @Test
    public void historyHoldsFinishedWorkoutsNewestFirstAndPreviousWorkoutSkipsTheGivenOne() throws Exception {
        WorkoutDao dao = db.getWorkoutDao();
        Workout old = workout(NOW - 48 * HOUR, true);
        Workout latest = workout(NOW - 2 * HOUR, true);
        // An unfinished workout newer than both finished ones; the expected history below leaves
        // it out, so history holds finished workouts only, newest first.
        workout(NOW - HOUR, false);

        assertEquals(Arrays.asList(latest.getWorkoutId(), old.getWorkoutId()), ids(dao.getWorkoutHistory()));
        // Asked about old, the DAO returns latest, which is newer: it skips the workout passed in
        // rather than picking one dated before it.
        assertEquals(latest.getWorkoutId(), dao.getPreviousWorkout(old).getWorkoutId());
        assertEquals(old.getWorkoutId(), dao.getPreviousWorkout(latest).getWorkoutId());
        dao.delete(old);
        // With old deleted, latest is the only finished workout left, and skipping it leaves
        // nothing, so the result is null.
        assertNull(dao.getPreviousWorkout(latest));
    }

    @Test
    public void onlyUnfinishedWorkoutsOfTheLast24HoursAreResumedAndOlderOnesDeleted() throws Exception {
        WorkoutDao dao = db.getWorkoutDao();
        // Of the three unfinished workouts only stale lies before the cut-off used below;
        // finishedOld is older still but finished, so it has to survive the delete.
        Workout stale = workout(NOW - 25 * HOUR, false);
        Workout older = workout(NOW - 20 * HOUR, false);
        Workout newest = workout(NOW - 3 * HOUR, false);
        Workout finishedOld = workout(NOW - 30 * HOUR, true);
        workout(NOW - HOUR, true);

        // Newest wins among the unfinished ones; the finished workout at NOW - HOUR is newer but
        // is not a candidate.
        assertEquals(newest.getWorkoutId(), dao.getLastUnfinishedWorkout().getWorkoutId());
        // The cut-off is NOW - 24h: stale at NOW - 25h is before it and unfinished, older at NOW -
        // 20h is after it, and finishedOld is finished, so the count is exactly 1.
        assertEquals(1, dao.deleteOldUnfinishedWorkouts(NOW - 24 * HOUR));
        assertNull(dao.queryForId(stale.getWorkoutId()));
        assertEquals(older.getDate(), dao.queryForId(older.getWorkoutId()).getDate());
        assertEquals(finishedOld.getDate(), dao.queryForId(finishedOld.getWorkoutId()).getDate());
        // Once the two remaining unfinished workouts are gone no candidate is left, so the lookup
        // returns null.
        dao.delete(Arrays.asList(older, newest));
        assertNull(dao.getLastUnfinishedWorkout());
    }

    @Test
    public void finishingWritesDurationAndStateAndRemovingCascadesToExercisesAndSets() throws Exception {
        Workout workout = workout(NOW, false);
        WorkoutExercise workoutExercise = workoutExercise(workout, 8, 60);
        // Duration and finished state are written by two separate DAO calls; the reloaded row
        // below must show both.
        db.getWorkoutDao().updateWorkoutDuration(workout, 1800);
        db.getWorkoutDao().markWorkoutAsFinished(workout);

        Workout stored = db.getWorkoutDao().queryForId(workout.getWorkoutId());
        assertTrue(stored.isFinished());
        assertEquals(1800, stored.getDuration());
        assertEquals(1, db.getWorkoutExerciseDao().getExercisesAmountForWorkout(workout));
        // One workout is reported removed, and the asserts after it show its WorkoutExercise and
        // its only set are gone as well, so the removal reaches child rows.
        assertEquals(1, db.getWorkoutDao().removeWorkouts(Collections.singletonList(workout)));
        assertNull(db.getWorkoutExerciseDao().queryForId(workoutExercise.getId()));
        assertTrue(db.getSetDao().queryForAll().isEmpty());
    }

    @Test
    public void aWorkoutExerciseLoadedTwiceIsOneKeyOfAMap() throws Exception {
        // The map is keyed by one loaded instance and read with a second load of the same id, so
        // the lookup succeeds only if equals and hashCode treat the two loads as equal.
        int id = workoutExercise(workout(NOW, false)).getId();
        Map<WorkoutExercise, String> map = new HashMap<>();
        map.put(db.getWorkoutExerciseDao().queryForId(id), "loaded first");

        assertEquals("loaded first", map.get(db.getWorkoutExerciseDao().queryForId(id)));
    }

    @Test
    public void lastWeightComesFromTheNewestEarlierEntryWithSets() throws Exception {
        // Exercise 8 is bench press, the exercise the workoutExercise helper always adds.
        Exercise benchPress = db.getExerciseDao().queryForId(8);
        Workout first = workout(NOW - 48 * HOUR, true);
        workoutExercise(first, 8, 60, 8, 70);
        Workout second = workout(NOW - 24 * HOUR, true);
        // second is newer than first but has no sets; the expected 70 shows it is passed over.
        workoutExercise(second);
        Workout today = workout(NOW, false);
        // today is the newest entry, again without sets, and is passed over too.
        workoutExercise(today);

        // 70 comes from first, the only entry with sets; it is both the later and the heavier of
        // its two sets (8x60, 8x70).
        assertEquals(70, db.getSetDao().getLastWeightForExercise(benchPress));
        // Exercise 11 has no sets anywhere, and the result is 0 rather than an error.
        assertEquals(0, db.getSetDao().getLastWeightForExercise(db.getExerciseDao().queryForId(11)));
    }

    @Test
    public void titlesAreFreeUntilAnExerciseIsRenamedToThem() throws Exception {
        assertTrue(db.getExerciseDao().isTitleFree("Back squat"));
        Exercise squat = db.getExerciseDao().queryForId(11);
        // Only the updated title is set, yet the check below reports the title taken, so
        // isTitleFree looks at updated titles as well.
        squat.setUpdatedTitle("Back squat");
        db.getExerciseDao().update(squat);
        assertFalse(db.getExerciseDao().isTitleFree("Back squat"));
    }

    @Test
    public void bodyPartLinksGoBothWaysSortedByName() throws Exception {
        Exercise pushUps = db.getExerciseDao().queryForId(10);
        BodyPart chest = db.getBodyPartDao().queryForId(4);

        // The list prints lower-case names in alphabetical order, one per linked body part.
        assertEquals("[chest, triceps]", db.getExerciseBodyPartsDao().getBodyPartsForExercise(pushUps).toString());
        List<String> chestTitles = new ArrayList<>();
        for (Exercise exercise : db.getExerciseBodyPartsDao().getExercisesByBodyPart(chest)) {
            chestTitles.add(exercise.getTitle());
        }
        // Chest exercises come back sorted by title.
        assertEquals(Arrays.asList("Bench press", "Dumbbell flyes", "Push-ups"), chestTitles);
        // Returns the number of links deleted: 2 for the chest and triceps links of push-ups.
        assertEquals(2, db.getExerciseBodyPartsDao().removeAssociatedBodyParts(pushUps));
        assertTrue(db.getExerciseBodyPartsDao().getBodyPartsForExercise(pushUps).isEmpty());
    }

    @Test
    public void exerciseTitlePrefersTheUpdatedOneThenACustomTitleThenTheResource() {
        Exercise exercise = new Exercise();
        exercise.setTitle("custom title");
        exercise.setTitleResId("exercise_squat");
        // Not yet custom, so the resource name wins over the custom title.
        assertEquals("Squat", exercise.getTitle());
        exercise.setCustomExercise(true);
        assertEquals("custom title", exercise.getTitle());
        // An empty updated title does not count, so the custom title still shows.
        exercise.setUpdatedTitle("");
        assertEquals("custom title", exercise.getTitle());
        exercise.setUpdatedTitle("renamed");
        assertEquals("renamed", exercise.getTitle());
    }

    @Test
    public void usageOrderIsMostUsedFirstThenByTitle() throws Exception {
        List<Exercise> exercises = Arrays.asList(db.getExerciseDao().queryForId(11),
                db.getExerciseDao().queryForId(3), db.getExerciseDao().queryForId(8));
        // Bench press gets usage 5; the other two tie on the usage they were loaded with, so their
        // title decides their order.
        exercises.get(2).setUsageAmount(5);

        Collections.sort(exercises, Exercise.USAGE_COMPARATOR);

        List<String> titles = new ArrayList<>();
        for (Exercise exercise : exercises) {
            titles.add(exercise.getTitle());
        }
        assertEquals(Arrays.asList("Bench press", "Deadlift", "Squat"), titles);
    }

    @Test
    public void workoutDurationIsFormattedAsHoursMinutesSeconds() {
        // 3725 s is 1 h (3600), 2 min (120) and 5 s, giving "1:02:05"; minutes and seconds are
        // padded to two digits, the hour is not.
        assertEquals("1:02:05", new Workout(NOW, 3725).getFormattedDuration());
        assertEquals("0:00:59", new Workout(NOW, 59).getFormattedDuration());
    }

    private Workout workout(long date, boolean finished) throws SQLException {
        // Every helper workout has a duration of 600 seconds.
        Workout workout = new Workout(date, 600, finished);
        db.getWorkoutDao().create(workout);
        return workout;
    }

    /**
     * Bench press in the workout, with sets given as reps and weight pairs.
     */
    private WorkoutExercise workoutExercise(Workout workout, int... repsAndWeights) throws SQLException {
        WorkoutExercise workoutExercise = new WorkoutExercise(workout, db.getExerciseDao().queryForId(8));
        db.getWorkoutExerciseDao().create(workoutExercise);
        // The values must come in pairs (reps, then weight); an odd count makes the read of i + 1
        // overrun the array, and no values means no sets.
        for (int i = 0; i < repsAndWeights.length; i += 2) {
            db.getSetDao().create(new Set(workoutExercise, repsAndWeights[i], repsAndWeights[i + 1]));
        }
        return workoutExercise;
    }

    /**
     * Keeps the list order, so comparisons against the result check order as well as membership.
     */
    private static List<Integer> ids(List<Workout> workouts) {
        List<Integer> ids = new ArrayList<>();
        for (Workout workout : workouts) {
            ids.add(workout.getWorkoutId());
        }
        return ids;
    }
}
