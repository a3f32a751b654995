package com.bellato.gymjournal.database.entities;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.util.ArrayList;
import java.util.List;

/**
 * One exercise performed within a workout. Its sets are loaded into mSetList separately.
 */
@DatabaseTable(tableName = "workout_exercises")
public class WorkoutExercise {

    public final static String WORKOUT_EXERCISE_ID_FIELD_NAME = "workout_exercise_id";
    public final static String WORKOUT_EXERCISE_PARENT_WORKOUT_FIELD_NAME = "workout_id";
    public final static String WORKOUT_EXERCISE_EXERCISE_FIELD_NAME = "exercise_id";

    @DatabaseField(columnName = WORKOUT_EXERCISE_ID_FIELD_NAME, generatedId = true)
    private int mId;

    /**
     * Deleting a workout cascades to its workout exercise rows, and from there to their sets.
     */
    @DatabaseField(columnName = WORKOUT_EXERCISE_PARENT_WORKOUT_FIELD_NAME, canBeNull = false,
            columnDefinition = "REFERENCES workouts(workout_id) ON DELETE CASCADE",
            foreign = true, foreignAutoRefresh = true)
    private Workout mWorkout;

    @DatabaseField(columnName = WORKOUT_EXERCISE_EXERCISE_FIELD_NAME, canBeNull = false,
            columnDefinition = "REFERENCES exercises(exercise_id) ON DELETE CASCADE",
            foreign = true, foreignAutoRefresh = true)
    private Exercise mExercise;

    // not stored in the DB, has to be set manually
    @DatabaseField(persisted = false)
    private List<Set> mSetList;

    /**
     * This constructor leaves mSetList null. Call setSetsList before addSet, getSetsAmount or
     * clearSetList.
     */
    public WorkoutExercise() {
        // need for ORMLite
    }

    public WorkoutExercise(Workout workout, Exercise exercise) {
        mWorkout = workout;
        mExercise = exercise;
        // The initial capacity of 10 is only a sizing hint. The list still grows beyond it.
        mSetList = new ArrayList<Set>(10);
    }

    /**
     * WorkoutExercises are considered equal if their IDs are equal
     * If one of them has ID which is 0 (not loaded from DB yet)
     * then super implementation of .equals() is used (compare references)
     */
    @Override
    public boolean equals(Object o) {
        boolean toReturn = true;

        if(this != o) {
           WorkoutExercise workoutExerciseToCompare = (WorkoutExercise) o;

            // An id of 0 means the row has not been inserted yet. In that case equality falls back
            // to reference identity, so two distinct unsaved instances are never equal.
            if(getId() == 0 || workoutExerciseToCompare.getId() == 0)
                toReturn = super.equals(o);
            else
                if(getId() != workoutExerciseToCompare.getId())
                    toReturn = false;
        }

        return toReturn;
    }

    /**
     * Follows equals: equal ids give equal hash codes. Unsaved instances (id 0) all hash to 0.
     */
    @Override
    public int hashCode() {
        return getId();
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();

        builder.append("ID: " + mId);
        builder.append(", workout: " + mWorkout);
        builder.append(", exercise: " + mExercise);

        // Guards against instances that came from the ORMLite constructor, where no list is set.
        if(mSetList != null) {
            builder.append(", sets amount: " + mSetList.size());
        }

        return builder.toString();
    }

    public int getId() {
        return mId;
    }

    public Workout getWorkout() {
        return mWorkout;
    }

    public void setWorkout(Workout workout) {
        mWorkout = workout;
    }

    public Exercise getExercise() {
        return mExercise;
    }

    public void setExercise(Exercise exercise) {
        this.mExercise = exercise;
    }

    public List<Set> getSetsList() {
        return mSetList;
    }

    public void setSetsList(List<Set> setList) {
        mSetList = setList;
    }

    public void addSet(Set set) {
        mSetList.add(set);
    }

    public int getSetsAmount() {
        return mSetList.size();
    }

    public void clearSetList() {
        mSetList.clear();
    }
}
