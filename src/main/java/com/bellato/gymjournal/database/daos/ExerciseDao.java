/*
 * Exercise operations beyond ORMLite's base CRUD: raising a usage counter, deleting a set of
 * exercises as one batch, and checking whether a title is already in use. If a single-row update
 * matches no row, the method logs it instead of throwing. Database errors still propagate as
 * SQLException.
 */
package com.bellato.gymjournal.database.daos;

import com.bellato.gymjournal.database.entities.Exercise;
import com.bellato.gymjournal.utils.CommonUtils;
import com.j256.ormlite.dao.BaseDaoImpl;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.PreparedDelete;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.support.ConnectionSource;

import java.sql.SQLException;
import java.util.Set;
import java.util.concurrent.Callable;

//------------------------------------------------------------------------------------------------
// ExerciseDao
//------------------------------------------------------------------------------------------------
public class ExerciseDao extends BaseDaoImpl<Exercise, Integer> {

    private static final String TAG = ExerciseDao.class.getSimpleName();

    //------------------------------------------------------------------------------------------------
    // Constructors
    //------------------------------------------------------------------------------------------------
    public ExerciseDao(ConnectionSource connectionSource, Class<Exercise> dataClass) throws SQLException {
        super(connectionSource, dataClass);
    }

    //------------------------------------------------------------------------------------------------
    // Public methods
    //------------------------------------------------------------------------------------------------
    public void increaseUsageAmount(Exercise exercise) throws SQLException {
        // The counter is raised on the in-memory object before writing, for example from 4 to 5.
        // The object keeps the new value even if the update below matches no row.
        int updatedValue = exercise.getUsageAmount() + 1;
        exercise.setUsageAmount(updatedValue);

        // update(Object) writes every column of the row with this id and returns the number of
        // rows changed. Any result other than 1 is only logged.
        if (update(exercise) != 1) {
            CommonUtils.logError(TAG, "Failed to update usageAmount field for exercise: " + exercise.toString());
        }
    }

    public int removeExercises(final Set<Exercise> exerciseList) throws SQLException {
        // callBatchTasks runs the callable as one batch, with auto-commit turned off. The
        // per-exercise deletes are therefore grouped instead of being committed one at a time.
        return callBatchTasks(new Callable<Integer>() {
            @Override
            public Integer call() throws Exception {
                int totalRowsDeleted = 0;

                // One DELETE runs per exercise, and the counts are summed. If three exercises are
                // passed and one is already gone, the method returns 2, and the missing one is
                // logged with success false.
                for (Exercise e : exerciseList) {
                    DeleteBuilder<Exercise, Integer> deleteBuilder = deleteBuilder();
                    deleteBuilder.where().eq("exercise_id", e.getExerciseId());

                    PreparedDelete<Exercise> preparedDelete = deleteBuilder.prepare();
                    int rowsDeleted = delete(preparedDelete);
                    totalRowsDeleted += rowsDeleted;
                    CommonUtils.logDebug(TAG, "Removing exercise: " + e.toString()
                            + ", success: " + (rowsDeleted == 1));
                }

                return totalRowsDeleted;
            }
        });
    }

    public boolean isTitleFree(String updatedTitle) throws SQLException {
        QueryBuilder<Exercise, Integer> queryBuilder = queryBuilder();
        // The match is exact equality on the "updated_title" column, so the title is free only
        // when no row holds that value.
        queryBuilder.where().eq("updated_title", updatedTitle);

        Exercise exercise = queryForFirst(queryBuilder.prepare());
        return (exercise == null);
    }
}
