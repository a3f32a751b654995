/*
 * Queries and deletes the Set rows that belong to one workout exercise, and works out the weight
 * last recorded for an exercise. getLastWeightForExercise goes from this DAO into a
 * WorkoutExerciseDao built on the same connection source. It collects every workout-exercise row
 * for the exercise, then walks them backwards to find the latest earlier entry that has any sets.
 */
package com.bellato.gymjournal.database.daos;

import com.bellato.gymjournal.database.entities.Exercise;
import com.bellato.gymjournal.database.entities.Set;
import com.bellato.gymjournal.database.entities.WorkoutExercise;
import com.bellato.gymjournal.utils.CommonUtils;
import com.j256.ormlite.dao.BaseDaoImpl;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.PreparedDelete;
import com.j256.ormlite.stmt.PreparedQuery;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.support.ConnectionSource;

import java.sql.SQLException;
import java.util.List;

//------------------------------------------------------------------------------------------------
// SetDao
//------------------------------------------------------------------------------------------------
public class SetDao extends BaseDaoImpl<Set, Integer> {

    private static final String TAG = SetDao.class.getSimpleName();

    //------------------------------------------------------------------------------------------------
    // Constructors
    //------------------------------------------------------------------------------------------------
    public SetDao(ConnectionSource connectionSource, Class<Set> dataClass) throws SQLException {
        super(connectionSource, dataClass);
    }

    //------------------------------------------------------------------------------------------------
    // Public methods
    //------------------------------------------------------------------------------------------------
    public List<Set> getSetsForWorkoutExercise(WorkoutExercise workoutExercise) throws SQLException {
        QueryBuilder<Set, Integer> queryBuilder = queryBuilder();
        // Filters on the WorkoutExercise id. No ORDER BY is applied, so the sets come back in the
        // order the database returns them.
        queryBuilder.where().eq("workout_exercise_id", workoutExercise.getId());

        PreparedQuery<Set> preparedQuery = queryBuilder.prepare();
        return query(preparedQuery);
    }

    public void removeSetsForWorkoutExercise(WorkoutExercise workoutExercise) throws SQLException {
        DeleteBuilder<Set, Integer> deleteBuilder = deleteBuilder();
        deleteBuilder.where().eq("workout_exercise_id", workoutExercise.getId());

        PreparedDelete<Set> preparedDelete = deleteBuilder.prepare();
        // The deleted count is only logged, so a workout exercise with no sets is not treated as
        // an error.
        int rowsDeleted = delete(preparedDelete);
        CommonUtils.logDebug(TAG, "Removed " + rowsDeleted + " sets for exercise: {" + workoutExercise + "}");
    }

    public int getLastWeightForExercise(Exercise exercise) throws SQLException {
        // A new WorkoutExerciseDao is built on each call and shares this DAO's connection source.
        WorkoutExerciseDao workoutExerciseDao = new WorkoutExerciseDao(getConnectionSource(), WorkoutExercise.class);

        QueryBuilder<WorkoutExercise, Integer> weQueryBuilder = workoutExerciseDao.queryBuilder();
        weQueryBuilder.where().eq("exercise_id", exercise.getExerciseId());
        List<WorkoutExercise> weList = workoutExerciseDao.query(weQueryBuilder.prepare());

        // No earlier records exist
        if (weList.size() <= 1)
            return 0;

        // Try to find latest recorded weight
        int listSize = weList.size();
        // With five rows at indices 0 to 4, the loop checks 3, 2, 1 and 0 in that order. The first
        // entry that has sets wins.
        for (int index = (listSize - 2); index >= 0; index--) {
            WorkoutExercise we = weList.get(index);
            QueryBuilder<Set, Integer> queryBuilder = queryBuilder();
            // Here the WorkoutExercise object is passed and is matched by its id, while
            // getSetsForWorkoutExercise passes the id directly.
            queryBuilder.where().eq("workout_exercise_id", we);
            List<Set> setList = query(queryBuilder.prepare());
            if (!setList.isEmpty()) {
                // The weight comes from the last set in the returned order of that entry.
                Set lastSet = setList.get(setList.size() - 1);
                return lastSet.getWeight();
            }
        }
        // 0 is also returned when no earlier entry has any sets, which looks the same to the
        // caller as a recorded weight of 0.
        return 0;
    }
}
