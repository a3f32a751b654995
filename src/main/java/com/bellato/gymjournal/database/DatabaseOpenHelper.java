package com.bellato.gymjournal.database;

import android.content.Context;
import android.database.DatabaseErrorHandler;
import android.database.DefaultDatabaseErrorHandler;
import android.database.sqlite.SQLiteDatabase;

import com.bellato.gymjournal.GymjournalApplication;
import com.bellato.gymjournal.database.daos.BodyPartDao;
import com.bellato.gymjournal.database.daos.ExerciseBodyPartsDao;
import com.bellato.gymjournal.database.daos.ExerciseDao;
import com.bellato.gymjournal.database.daos.SetDao;
import com.bellato.gymjournal.database.daos.WorkoutDao;
import com.bellato.gymjournal.database.daos.WorkoutExerciseDao;
import com.bellato.gymjournal.database.entities.BodyPart;
import com.bellato.gymjournal.database.entities.Exercise;
import com.bellato.gymjournal.database.entities.ExerciseBodyParts;
import com.bellato.gymjournal.database.entities.Set;
import com.bellato.gymjournal.database.entities.Workout;
import com.bellato.gymjournal.database.entities.WorkoutExercise;
import com.bellato.gymjournal.utils.CommonUtils;
import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.sql.SQLException;
import java.util.List;

import org.apache.commons.io.IOUtils;

/**
 * DatabaseOpenHelper class is used to manage the creation and upgrading of your database.
 * This class also usually provides the DAOs used by the other classes.
 */
public class DatabaseOpenHelper extends OrmLiteSqliteOpenHelper {

    private final static String TAG = DatabaseOpenHelper.class.getSimpleName();

    /**
     * The same name is used for the bundled file in assets and for the internal database path, so
     * both must stay in step.
     */
    public static final String DB_NAME = "gymjournal.db";

    // Increment this every time you change the database structure.
    // Every DB structure upgrade also has to be applied to the predefined
    // copy of the DB in the assets folder.
    private static final int DB_VERSION = 5;

    /* DAOs */
    private ExerciseDao mExerciseDao;
    private BodyPartDao mBodyPartDao;
    private ExerciseBodyPartsDao mExerciseBodyPartsDao;
    private WorkoutDao mWorkoutDao;
    private WorkoutExerciseDao mWorkoutExerciseDao;
    private SetDao mSetDao;

    /**
     * Constant, used to upgrade DB to version 3
     */
    private final int exerciseIdsWithZeroWeight[] = new int[] {
            2, 3, 4, 57, 60, 61, 62, 63,
            64, 65, 66, 67, 68, 69, 70,
            72, 73, 74, 75, 102, 109, 110
    };

    /* Constructor */

    public DatabaseOpenHelper(Context context) {
        // A null cursor factory means SQLite's default cursors are used.
        super(context, DB_NAME, null, DB_VERSION);
    }

    /* OrmLiteSqliteOpenHelper overriden methods + DB connection handlers */

    /**
     * Callback used with DB creation.
     */
    @Override
    public void onCreate(SQLiteDatabase database, ConnectionSource connectionSource) {
        CommonUtils.logDebug(TAG, "Creating database...");
        try{
        	
            // Create-if-not-exists makes this callback harmless when tables are already there. On
            // a fresh install, this schema is replaced by the asset copy straight after.
            TableUtils.createTableIfNotExists(connectionSource, Exercise.class);
            TableUtils.createTableIfNotExists(connectionSource, BodyPart.class);
            TableUtils.createTableIfNotExists(connectionSource, ExerciseBodyParts.class);
            TableUtils.createTableIfNotExists(connectionSource, Workout.class);
            TableUtils.createTableIfNotExists(connectionSource, WorkoutExercise.class);
            TableUtils.createTableIfNotExists(connectionSource, Set.class);

        } catch (java.sql.SQLException e){
            CommonUtils.logError(TAG, "Can't create database: " + e.getMessage(), e);
        	// The override cannot throw a checked exception, so the failure is wrapped. This
        	// aborts the open.
        	throw new RuntimeException(e);
        }
    }

    /**
     * Called when your application is upgraded and it has a higher version number. This allows you to adjust
     * the various data to match the new version number.
     *
     */
    @Override
    public void onUpgrade(SQLiteDatabase sqLiteDatabase, ConnectionSource connectionSource, int oldVersion, int newVersion) {
        CommonUtils.logDebug(TAG, "Upgrading database. Old version: " + oldVersion + ", new version: " + newVersion);
        
        if (oldVersion < 5) {
        	upgradeDatabaseToVersionFive();
        }
        
        if (oldVersion < 3) {
            upgradeDatabaseToVersionThree();
        }
        
        if (oldVersion < 2) {
            upgradeDatabaseToVersionTwo();
        }

        if (oldVersion < 4) {
            upgradeDatabaseToVersionFour();
        }
    }

    /**
     * The Android framework defaults to NOT enforcing foreign key constraints.
     * This means that "ON DELETE CASCADE" constraints are ignored by default.
     * There are two solutions: either (a) execute "PRAGMA foreign_keys=ON" for every
     *   database connection, or (b) compile sqlite3 with -DSQLITE_DEFAULT_FOREIGN_KEYS=1
     * When SQLite eventually enforces foreign keys by default,
     *   option (a) will be the solution most developers want.
     */
    @Override
    public void onOpen(SQLiteDatabase db) {
    	super.onOpen(db);
        CommonUtils.logDebug(TAG, "DB connection was opened");
        if (!db.isReadOnly()) {
            // Read-only connections are left without foreign key enforcement.
            db.execSQL("PRAGMA foreign_keys=ON;");
        }
    }
    
    /**
     * {@inheritDoc}
     * Overriden to check if database file exists.
     * If not, copy predefined one to location.
     */
    @Override
    public synchronized SQLiteDatabase getWritableDatabase() {
    	// Synchronized so that two threads cannot both find the file missing and copy the assets
    	// over each other.
    	final SQLiteDatabase database;

        /* If our internal DB file doesn't exist, let's copy one from assets */
        if (!isDbExists()) {
            CommonUtils.logDebug(TAG, "DB doesn't exist, copying from assets");
            try {
                
                // Opening through the helper first makes the framework create the database file
                // and its directory, which the copy below writes into. The connection is closed
                // before the file is overwritten.
                SQLiteDatabase tempDb = super.getWritableDatabase();
                tempDb.close();
                
                CommonUtils.logDebug(TAG, "Starting to copy DB file.");
                copyPredefinedDbFromAssets();
                CommonUtils.logDebug(TAG, "DB was successfully copied from assets");
                
                File fileDb = GymjournalApplication.getInstance().getDatabasePath(DB_NAME);
                database = SQLiteDatabase.openDatabase(fileDb.getPath(), null,
                        SQLiteDatabase.OPEN_READWRITE, new DatabaseCorruptionHandler());
                database.execSQL("PRAGMA foreign_keys=ON;");
            }
            catch (Exception e) {
                final String errorMsg = "Failed to copy DB from assets: " + e.getMessage();
                CommonUtils.logError(TAG, errorMsg, e);
                // Any failure during creation, copy or open surfaces as IllegalStateException,
                // carrying the message but not the cause.
                throw new IllegalStateException(errorMsg);
            }
        }
        else {
            CommonUtils.logDebug(TAG, "DB already exists, returning it");
            database = super.getWritableDatabase();
        }
        return database;
    }

    @Override
    public void close() {
        // DAOs are bound to the connection source of the closed helper. They are dropped so the
        // getters build new ones on next use.
        super.close();
        CommonUtils.logDebug(TAG, "DB connection closed");
        /* Nullify all DAOs, created from previous DB connection */
        mExerciseDao = null;
        mBodyPartDao = null;
        mExerciseBodyPartsDao = null;
        mWorkoutDao = null;
        mWorkoutExerciseDao = null;
        mSetDao = null;
    }

    /* DB check, copy and custom error handler */

    /**
     * Checks if internal app's DB exists (/data/data/package.name/databases/DB_NAME)
     */
    public static boolean isDbExists() {
        // Existence of the file alone decides whether the asset copy runs. Its contents and
        // version are not checked.
        File database = GymjournalApplication.getInstance().getDatabasePath(DB_NAME);
        return database.exists();
    }

    private void copyPredefinedDbFromAssets() {

        InputStream is = null;
        FileOutputStream os = null;

        try {
            /* Open file in assets */
            is = GymjournalApplication.getInstance().getAssets().open(DB_NAME);

            /* Create empty file in internal dir */
            File fileDb = GymjournalApplication.getInstance().getDatabasePath(DB_NAME);
            // The return value is ignored. If the file already exists, FileOutputStream below
            // truncates it, so the asset copy always replaces the whole file.
            fileDb.createNewFile();

            /* Copy */
            os = new FileOutputStream(fileDb);
            IOUtils.copy(is, os);

        }
        catch (IOException e) {
            final String errorMsg = "Failed to copy predefined DB file from assets: " + e.getMessage();
            CommonUtils.logError(TAG, errorMsg, e);
            throw new IllegalStateException(errorMsg);
        }
        finally {
            // Both streams are closed on every path. closeQuietly accepts the null left when
            // opening failed.
            IOUtils.closeQuietly(os);
            IOUtils.closeQuietly(is);
        }
    }

    /* Custom error handler */

    private class DatabaseCorruptionHandler implements DatabaseErrorHandler {

        @Override
        public void onCorruption(SQLiteDatabase sqLiteDatabase) {
            CommonUtils.logError(TAG, "DATABASE FILE CORRUPTED");

            /* As of now, just call our default handler */
            DefaultDatabaseErrorHandler defaultHandler = new DefaultDatabaseErrorHandler();
            // The default handler deletes the database file. The next getWritableDatabase then
            // finds no file and copies the assets again.
            defaultHandler.onCorruption(sqLiteDatabase);
        }
    }

    /* DAO getters */

    public ExerciseDao getExerciseDao() {
        // Built lazily and cached until close(). If construction fails, the error is only logged
        // and null is returned. The next call retries.
        if (mExerciseDao == null) {
            try {
                mExerciseDao = new ExerciseDao(getConnectionSource(), Exercise.class);
            }
            catch (SQLException e) {
                CommonUtils.logError(TAG, "Failed to initialize 'Exercise' DAO: " + e.getMessage(), e);
            }
        }
        return mExerciseDao;
    }

    public BodyPartDao getBodyPartDao() {
        if (mBodyPartDao == null) {
            try {
                mBodyPartDao = new BodyPartDao(getConnectionSource(), BodyPart.class);
            }
            catch (SQLException e) {
                CommonUtils.logError(TAG, "Failed to initialize " + BodyPart.class.getSimpleName() + " DAO: " + e.getMessage(), e);
            }
        }
        return mBodyPartDao;
    }

    public ExerciseBodyPartsDao getExerciseBodyPartsDao() {
        if (mExerciseBodyPartsDao == null) {
            try {
                mExerciseBodyPartsDao = new ExerciseBodyPartsDao(getConnectionSource(), ExerciseBodyParts.class);
            }
            catch (SQLException e) {
                CommonUtils.logError(TAG, "Failed to initialize " + ExerciseBodyParts.class.getSimpleName() + " DAO: " + e.getMessage(), e);
            }
        }
        return mExerciseBodyPartsDao;
    }

    public WorkoutDao getWorkoutDao() {
        if (mWorkoutDao == null) {
            try {
                mWorkoutDao = new WorkoutDao(getConnectionSource(), Workout.class);
            }
            catch (SQLException e) {
                CommonUtils.logError(TAG, "Failed to initialize " + Workout.class.getSimpleName() + " DAO: " + e.getMessage(), e);
            }
        }
        return mWorkoutDao;
    }

    public WorkoutExerciseDao getWorkoutExerciseDao() {
        if (mWorkoutExerciseDao == null) {
            try {
                mWorkoutExerciseDao = new WorkoutExerciseDao(getConnectionSource(), WorkoutExercise.class);
            }
            catch (SQLException e) {
                CommonUtils.logError(TAG, "Failed to initialize " + WorkoutExercise.class.getSimpleName() + " DAO: " + e.getMessage(), e);
            }
        }
        return mWorkoutExerciseDao;
    }

    public SetDao getSetDao() {
        if (mSetDao == null) {
            try {
                mSetDao = new SetDao(getConnectionSource(), Set.class);
            }
            catch (SQLException e) {
                CommonUtils.logError(TAG, "Failed to initialize " + Set.class.getSimpleName() + " DAO: " + e.getMessage(), e);
            }
        }
        return mSetDao;
    }

    /* DB Upgrade routines */

    /**
     * Re-creates tables 'workout_exercises' and 'sets', restoring their
     * previous contents afterwards.
     */
    private void upgradeDatabaseToVersionTwo() {

        final long startTime = System.currentTimeMillis();

        final WorkoutExerciseDao workoutExerciseDao = getWorkoutExerciseDao();
        final SetDao setDao = getSetDao();

        try {

            /* Backup... */
            final List<WorkoutExercise> workoutExercisesBackup = workoutExerciseDao.queryForAll();
            // The backup exists only in these in-memory lists, so both reads must finish before
            // either table is dropped.
            final List<Set> setBackup = setDao.queryForAll();

            /* Drop tables */
            TableUtils.dropTable(connectionSource, WorkoutExercise.class, true);
            TableUtils.dropTable(connectionSource, Set.class, true);

            /* Re-Create tables */
            TableUtils.createTable(connectionSource, WorkoutExercise.class);
            TableUtils.createTable(connectionSource, Set.class);

            /* Restore... */
            for (WorkoutExercise we : workoutExercisesBackup) {
                // Rows are recreated from the backed-up entities in the order they were read:
                // workout exercises first, then sets.
                workoutExerciseDao.create(we);
            }
            for (Set set : setBackup) {
                setDao.create(set);
            }

            final long finishTime = System.currentTimeMillis();
            CommonUtils.logTimingMeasurement("DB was upgraded to v.2 for " + (finishTime - startTime) + "ms");
        }
        catch (SQLException e) {
            CommonUtils.logError(TAG, "SQL exception in 'onUpgrade': " + e.getMessage(), e);
            throw new IllegalStateException("Failed to upgrade DB to version 2: " + e.getMessage());
        }

    }

    /**
     * In this scheme we need to:
     *  1) Add new column called "is_zero_weight_possible" to exercise table.
     *  2) Check for all the exercises that has to have this parameter true.
     */
    private void upgradeDatabaseToVersionThree() {

        final ExerciseDao exerciseDao = getExerciseDao();

        try {

            final long startTime = System.currentTimeMillis();

            /* Add column to 'exercises' table */
            final String statement = "ALTER TABLE exercises ADD COLUMN is_zero_weight_possible SMALLINT DEFAULT 0 NOT NULL;";
            exerciseDao.executeRaw(statement);

            /* Fetch exercises and set zeroWeightPossible field... */
            for (int id : exerciseIdsWithZeroWeight) {
                // Each listed id is loaded, flagged and written back one at a time. With 22 ids,
                // that is 22 queries and 22 updates.
                Exercise e = exerciseDao.queryForId(id);
                e.setZeroWeightPossible(true);
                exerciseDao.update(e);
            }

            final long finishTime = System.currentTimeMillis();
            CommonUtils.logTimingMeasurement("DB was upgraded v.3 for " + (finishTime - startTime) + "ms");
        }
        catch (SQLException e) {
            CommonUtils.logError(TAG, "SQL exception in 'onUpgrade: " + e.getMessage(),e);
            throw new IllegalStateException("Failed to upgrade DB to version 3: " + e.getMessage());
        }
    }

    /**
     * Re-creates tables 'workout_exercises' and 'sets' so that they match the current
     * entity structure, restoring their previous contents afterwards.
     */
    private void upgradeDatabaseToVersionFour() {
        final long startTime = System.currentTimeMillis();

        final WorkoutExerciseDao workoutExerciseDao = getWorkoutExerciseDao();
        final SetDao setDao = getSetDao();

        try {

            /* Backup... */
            final List<WorkoutExercise> workoutExercisesBackup = workoutExerciseDao.queryForAll();
            final List<Set> setBackup = setDao.queryForAll();

            /* Drop tables */
            TableUtils.dropTable(connectionSource, WorkoutExercise.class, true);
            TableUtils.dropTable(connectionSource, Set.class, true);

            /* Re-Create tables */
            TableUtils.createTable(connectionSource, WorkoutExercise.class);
            TableUtils.createTable(connectionSource, Set.class);

            /* Restore... */
            for (WorkoutExercise we : workoutExercisesBackup) {
                workoutExerciseDao.create(we);
            }
            for (Set set : setBackup) {
                setDao.create(set);
            }

            final long finishTime = System.currentTimeMillis();
            CommonUtils.logTimingMeasurement("DB was upgraded to v.4 for " + (finishTime - startTime) + "ms");
        }
        catch (SQLException e) {
            CommonUtils.logError(TAG, "SQL exception in 'onUpgrade': " + e.getMessage(), e);
            throw new IllegalStateException("Failed to upgrade DB to version 4: " + e.getMessage());
        }

    }

    /**
     * Here is what version five adds to our db:
     *  1) Support for custom exercises.
     *     It includes adding two new columns to the exercises table: updated title and custom exercise switch.
     */
    private void upgradeDatabaseToVersionFive() {
        final ExerciseDao exerciseDao = getExerciseDao();

        try {
            // No default is given, so existing exercises get NULL here.
            final String statement1 = "ALTER TABLE exercises ADD COLUMN updated_title VARCHAR";
            // The default of 0 marks every exercise already in the table as not custom.
            final String statement2 = "ALTER TABLE exercises ADD COLUMN is_custom_exercise SMALLINT DEFAULT 0 NOT NULL;";
            exerciseDao.executeRaw(statement1);
            exerciseDao.executeRaw(statement2);
            CommonUtils.logDebug(TAG, "DB successfully upgraded to version 5.");
        }
        catch (SQLException e) {
            CommonUtils.logError(TAG, "SQL exception in 'onUpgrade': " + e.getMessage(), e);
            throw new IllegalStateException("Failed to upgrade DB to version 5: " + e.getMessage());
        }
    }

}
