/*
 * Manages Workout rows over their whole life. It lists finished workouts newest first and sets the
 * duration or finished flag of one workout by its id. It also finds the latest other finished
 * workout, finds an unfinished workout from the last 24 hours, and deletes workouts either in a
 * batch or by an age cutoff for unfinished ones. The 24-hour window is built from
 * epoch-millisecond longs on the "date" column, and deleteOldUnfinishedWorkouts compares that same
 * column with the long it receives.
 */
package com.bellato.gymjournal.database.daos;

import android.support.annotation.Nullable;

import com.bellato.gymjournal.database.entities.Workout;
import com.bellato.gymjournal.utils.CommonUtils;
import com.j256.ormlite.dao.BaseDaoImpl;
import com.j256.ormlite.dao.GenericRawResults;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.PreparedDelete;
import com.j256.ormlite.stmt.PreparedQuery;
import com.j256.ormlite.stmt.PreparedUpdate;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.UpdateBuilder;
import com.j256.ormlite.stmt.Where;
import com.j256.ormlite.support.ConnectionSource;

import java.sql.SQLException;
import java.util.Date;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang3.StringUtils;

//------------------------------------------------------------------------------------------------
// WorkoutDao
//------------------------------------------------------------------------------------------------
public class WorkoutDao extends BaseDaoImpl<Workout, Integer> {

    private static final String TAG = WorkoutDao.class.getSimpleName();

    //------------------------------------------------------------------------------------------------
    // Constructors
    //------------------------------------------------------------------------------------------------
    public WorkoutDao(ConnectionSource connectionSource, Class<Workout> dataClass) throws SQLException {
        super(connectionSource, dataClass);
    }

    //------------------------------------------------------------------------------------------------
    // Public methods
    //------------------------------------------------------------------------------------------------
    public List<Workout> getWorkoutHistory() throws SQLException {
        QueryBuilder<Workout, Integer> queryBuilder = queryBuilder();
        // Sorting descending by "date" puts the newest finished workout first. Unfinished workouts
        // are left out.
        queryBuilder.orderBy("date", false);
        queryBuilder.where().eq("is_finished", true);
        PreparedQuery<Workout> preparedQuery = queryBuilder.prepare();

        return query(preparedQuery);
    }

    public void updateWorkoutDuration(Workout workout, int duration) throws SQLException {
        UpdateBuilder<Workout, Integer> updateBuilder = updateBuilder();
        updateBuilder.where().eq("workout_id", workout.getWorkoutId());
        // Only "duration_seconds" is written. The Workout object passed in is not changed, so its
        // own duration field keeps its old value.
        updateBuilder.updateColumnValue("duration_seconds", duration);

        PreparedUpdate<Workout> preparedUpdate = updateBuilder.prepare();
        // Any row count other than 1 is logged, not thrown.
        if (update(preparedUpdate) != 1) {
            CommonUtils.logError(TAG, "Failed to update workout duration: it wasn't found in the DB {" + workout + "}");
        }
    }

    public void markWorkoutAsFinished(Workout workout) throws SQLException {
        UpdateBuilder<Workout, Integer> updateBuilder = updateBuilder();
        updateBuilder.where().eq("workout_id", workout.getWorkoutId());
        // This only sets "is_finished" on the database row. The in-memory workout is not updated.
        updateBuilder.updateColumnValue("is_finished", true);

        PreparedUpdate<Workout> preparedUpdate = updateBuilder.prepare();
        int rowsUpdated = update(preparedUpdate);
        if (rowsUpdated != 1) {
            CommonUtils.logError(TAG, "Failed to mark workout as finished: it wasn't found in the DB {" + workout + "}");
        }
    }

    public Workout getPreviousWorkout(Workout forWorkout) throws SQLException {
        // Get max date from workouts table, which is not forWorkout
        QueryBuilder<Workout, Integer> queryBuilder = queryBuilder();
        // Excludes the given workout and all unfinished workouts, so the maximum is taken only
        // over other finished workouts.
        queryBuilder.where().ne("workout_id", forWorkout.getWorkoutId())
                .and().eq("is_finished", true);
        // selectRaw replaces the column list, so the statement returns the single MAX value. It
        // runs through queryRaw because that result is not a Workout row.
        queryBuilder.selectRaw("MAX(date)");
        String statementString = queryBuilder.prepareStatementString();
        GenericRawResults<String[]> rawResults = queryRaw(statementString);
        // MAX over no matching rows yields null. getFirstResult()[0] is then null, and
        // StringUtils.isEmpty below treats it as empty.
        String maxDate = rawResults.getFirstResult()[0];
        // reset clears the WHERE clause and the raw select so that the same builder can be reused
        // for the second query.
        queryBuilder.reset();

        // Find workout with specified MAX(date)
        Workout previousWorkout;
        if (StringUtils.isEmpty(maxDate))
            previousWorkout = null;
        else {
            // This lookup filters on the date value alone. If several workouts share that date,
            // queryForFirst returns whichever row the database gives first.
            queryBuilder.where().eq("date", maxDate);
            PreparedQuery<Workout> preparedQuery = queryBuilder.prepare();
            previousWorkout = queryForFirst(preparedQuery);
        }

        // Return result
        return previousWorkout;
    }

    public int deleteOldUnfinishedWorkouts(long maxDate) throws SQLException {
        DeleteBuilder<Workout, Integer> deleteBuilder = deleteBuilder();
        Where<Workout, Integer> where = deleteBuilder.where();
        where.eq("is_finished", false);
        where.and();
        where.lt("date", maxDate);
        PreparedDelete<Workout> preparedDelete = deleteBuilder.prepare();
        int rowsDeleted = delete(preparedDelete);
        return rowsDeleted;
    }

    public int removeWorkouts(final List<Workout> workoutList) throws SQLException {
        // Uses the same batch pattern as ExerciseDao.removeExercises. Each workout is deleted by
        // id, and the per-row counts are summed, so workouts already gone add 0.
        return callBatchTasks(new Callable<Integer>() {
            @Override
            public Integer call() throws Exception {
                int totalRowsDeleted = 0;
                for (Workout w : workoutList) {
                    DeleteBuilder<Workout, Integer> deleteBuilder = deleteBuilder();
                    deleteBuilder.where().eq("workout_id", w.getWorkoutId());
                    PreparedDelete<Workout> preparedDelete = deleteBuilder.prepare();
                    int rowsDeleted = delete(preparedDelete);
                    totalRowsDeleted += rowsDeleted;
                }
                return totalRowsDeleted;
            }
        });
    }

    @Nullable
    public Workout getLastUnfinishedWorkout() throws SQLException {
        Date date = new Date();
        // The window runs from 24 hours (86,400,000 ms) before now up to now. For a current time
        // of 100,000,000 ms, minDate is 13,600,000. SQL BETWEEN includes both ends.
        Long minDate = date.getTime() - TimeUnit.HOURS.toMillis(24);
        Long maxDate = date.getTime();

        QueryBuilder<Workout, Integer> queryBuilder = queryBuilder();
        // Sorting descending by date makes queryForFirst return the newest unfinished workout in
        // the window. It returns null when there is none, as the @Nullable annotation states.
        queryBuilder
                .orderBy("date", false)
                .where()
                .eq("is_finished", false)
                .and()
                .between("date", minDate, maxDate);

        PreparedQuery<Workout> preparedQuery = queryBuilder.prepare();
        Workout workout = queryForFirst(preparedQuery);
        return workout;
    }
}
