/*
 * Maps one row of the sets table: the reps and weight recorded for one workout-exercise entry. The
 * row is tied to its workout_exercises parent by a non-null foreign key that cascades deletes.
 * There are no setters, so values are fixed by the three-argument constructor, and the id comes
 * from the database on insert.
 */
package com.bellato.gymjournal.database.entities;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable(tableName = "sets")
public class Set {

    public final static String SET_ID_FIELD_NAME = "set_id";
    public final static String SET_WORKOUT_EXERCISE_ID_FIELD_NAME = "workout_exercise_id";
    public final static String SET_REPS_FIELD_NAME = "reps";
    public final static String SET_WEIGHT_FIELD_NAME = "weight";

    @DatabaseField(columnName = SET_ID_FIELD_NAME, generatedId = true)
    private int mSetId;

    /**
     * foreignAutoRefresh loads the parent WorkoutExercise when a set is read; deleting that parent
     * deletes its sets.
     */
    @DatabaseField(columnName = SET_WORKOUT_EXERCISE_ID_FIELD_NAME, canBeNull = false,
            columnDefinition = "REFERENCES workout_exercises(workout_exercise_id) ON DELETE CASCADE",
            foreign = true, foreignAutoRefresh = true)
    private WorkoutExercise mWorkoutExercise;

    /**
     * Reps and weight default to 0 in the table when no value is given.
     */
    @DatabaseField(columnName = SET_REPS_FIELD_NAME, defaultValue = "0")
    private int mReps;

    @DatabaseField(columnName = SET_WEIGHT_FIELD_NAME, defaultValue = "0")
    private int mWeight;

    public Set() {
        // need for ORMLite
    }

    public Set(WorkoutExercise workoutExercise, int reps, int weight) {
        mWorkoutExercise = workoutExercise;
        mReps = reps;
        mWeight = weight;
    }

    @Override
    public String toString() {
        return "reps: " + mReps + ", weight: " + mWeight;
    }

    public int getSetId() {
        return mSetId;
    }

    public WorkoutExercise getWorkoutExercise() {
        return mWorkoutExercise;
    }

    public int getReps() {
        return mReps;
    }

    public int getWeight() {
        return mWeight;
    }
}
