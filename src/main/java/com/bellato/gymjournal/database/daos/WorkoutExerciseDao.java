/*
 * Reads the rows that link workouts to exercises. It can return all rows for one workout or only
 * their count, and it can check whether any exercise in a list has been used in a workout. Every
 * query filters one foreign-key column by the id taken from the entity passed in.
 */
package com.bellato.gymjournal.database.daos;

import com.bellato.gymjournal.database.entities.Exercise;
import com.bellato.gymjournal.database.entities.Workout;
import com.bellato.gymjournal.database.entities.WorkoutExercise;
import com.j256.ormlite.dao.BaseDaoImpl;
import com.j256.ormlite.stmt.PreparedQuery;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.support.ConnectionSource;

import java.sql.SQLException;
import java.util.List;

//------------------------------------------------------------------------------------------------
// WorkoutExerciseDao
//------------------------------------------------------------------------------------------------
public class WorkoutExerciseDao extends BaseDaoImpl<WorkoutExercise, Integer> {

    //------------------------------------------------------------------------------------------------
    // Constructors
    //------------------------------------------------------------------------------------------------
    public WorkoutExerciseDao(ConnectionSource connectionSource, Class<WorkoutExercise> dataClass) throws SQLException {
        super(connectionSource, dataClass);
    }

    //------------------------------------------------------------------------------------------------
    // Public methods
    //------------------------------------------------------------------------------------------------
    public List<WorkoutExercise> getExercisesForWorkout(Workout workout) throws SQLException {
        QueryBuilder<WorkoutExercise, Integer> queryBuilder = queryBuilder();
        // No ORDER BY is applied, so the rows come back in the order the database returns them.
        queryBuilder.where().eq("workout_id", workout.getWorkoutId());

        PreparedQuery<WorkoutExercise> preparedQuery = queryBuilder.prepare();
        List<WorkoutExercise> exerciseList = query(preparedQuery);
        return exerciseList;
    }

    public boolean isAnyExerciseLinkedWithWorkout(List<Exercise> exerciseList) throws SQLException {
        // One query runs per exercise, and the loop stops at the first exercise that has a link.
        // An empty list returns false without querying.
        for (Exercise e : exerciseList) {
            QueryBuilder<WorkoutExercise, Integer> queryBuilder = queryBuilder();
            queryBuilder.where().eq("exercise_id", e.getExerciseId());
            PreparedQuery<WorkoutExercise> preparedQuery = queryBuilder.prepare();
            // queryForFirst is enough here, because only the existence of a link matters, not how
            // many links there are.
            WorkoutExercise workoutExercise = queryForFirst(preparedQuery);
            if (workoutExercise != null)
                return true; // yes
        }

        // no
        return false;
    }

    public long getExercisesAmountForWorkout(Workout workout) throws SQLException {
        QueryBuilder<WorkoutExercise, Integer> queryBuilder = queryBuilder();
        // setCountOf(true) turns the select into a COUNT query, which is the form countOf expects.
        // A workout with no exercises gives 0.
        queryBuilder.setCountOf(true).where().eq("workout_id", workout.getWorkoutId());

        PreparedQuery<WorkoutExercise> preparedQuery = queryBuilder.prepare();
        long count = countOf(preparedQuery);
        return count;
    }
}
