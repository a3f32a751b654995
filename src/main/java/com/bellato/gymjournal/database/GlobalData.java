package com.bellato.gymjournal.database;

import com.bellato.gymjournal.GymjournalApplication;
import com.bellato.gymjournal.database.daos.BodyPartDao;
import com.bellato.gymjournal.database.daos.ExerciseBodyPartsDao;
import com.bellato.gymjournal.database.entities.BodyPart;
import com.bellato.gymjournal.database.entities.Exercise;
import com.bellato.gymjournal.utils.CommonUtils;
import com.j256.ormlite.android.apptools.OpenHelperManager;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * This class manages caching application's global data such as :
 *  - List of Body Parts
 *  - List of Exercises for each Body Part
 */
public final class GlobalData {

    private static final String TAG = GlobalData.class.getSimpleName();

    /**
     * Created lazily under the class lock in getInstance. The caches themselves are not guarded by
     * that lock.
     */
    private static GlobalData sInstance;

    private List<BodyPart> mBodyPartsCache;
    private List<List<Exercise>> mExercisesCache;

    /* Constructor */

    private GlobalData() {
        // nop
    }

    /**
     * Return the singleton instance for this class.
     */
    public static synchronized GlobalData getInstance() {
        if (sInstance == null) {
            sInstance = new GlobalData();
        }
        return sInstance;
    }

    /* Convenient getting and releasing DB instances, standalone from app lifecycle */

    /**
     * This method obtains DB instance standalone of app lifecycle
     * To use carefully when you are absolutely positive about what you are doing.
     */
    private DatabaseOpenHelper getStandaloneDbHelper() {
        // OpenHelperManager counts each getHelper. Every call here must be paired with one
        // releaseDbHelper, or the helper is never closed.
        return OpenHelperManager.getHelper(GymjournalApplication.getInstance(), DatabaseOpenHelper.class);
    }

    private void releaseDbHelper() {
        OpenHelperManager.releaseHelper();
    }

    /* Body Parts */

    /**
     * Returns all available BodyParts (e.g. Abs, Biceps, etc.) from in-memory cache or obtains them from
     * DB and caches them.
     */
    public List<BodyPart> getBodyParts() {
        // An empty list counts as not cached, so an empty result is fetched again on every call.
        if (mBodyPartsCache == null
                || mBodyPartsCache.isEmpty()) {
            CommonUtils.logDebug(TAG, "Body Parts aren't cached yet, fetching data from the DB");
            final DatabaseOpenHelper dbHelper = getStandaloneDbHelper();
            final BodyPartDao bodyPartDao = dbHelper.getBodyPartDao();
            try {
                mBodyPartsCache = bodyPartDao.getAllBodyParts();
            } catch (SQLException e) {
                // On failure the previous cache value is kept. If there was none, the caller gets
                // null.
                CommonUtils.logError(TAG, "Error at getBodyParts()", e);
            }
            finally {
                releaseDbHelper();
            }
        }
        else {
            CommonUtils.logDebug(TAG, "Body Parts are cached, returning cached results.");
        }
        return mBodyPartsCache;
    }

    /**
     * Allows for caller to invalidate in-memory BodyParts cache.
     * Next call to getBodyParts will have to fetch results from DB.
     */
    public void invalidateBodyPartsCache() {
        CommonUtils.logDebug(TAG, "invalidateBodyPartsCache()");
        // clear() also empties any list a caller still holds from an earlier getBodyParts call.
        if (mBodyPartsCache != null) {
            mBodyPartsCache.clear();
            mBodyPartsCache = null;
        }
    }

    /* Exercises */

    /**
     * Returns all available Exercises from in-memory cache or obtains them from DB and caches them.
     */
    public List<List<Exercise>> getExercises() {
        if (mExercisesCache == null
                || mExercisesCache.isEmpty()) {
            CommonUtils.logDebug(TAG, "Exercises aren't cached yet, fetching data from the DB");
            final DatabaseOpenHelper dbHelper = getStandaloneDbHelper();
            try {
                final ExerciseBodyPartsDao exerciseBodyPartsDao = dbHelper.getExerciseBodyPartsDao();
                // getBodyParts takes and releases its own helper reference. With the count held
                // above, the helper stays open across this nested call.
                final List<BodyPart> bodyParts = getBodyParts();
                if (bodyParts == null) {
                    // the body parts failed to load; the caller gets null as for any failure here
                    return null;
                }
                // Inner lists follow the order of the body parts returned above, one list per
                // body part. A failed query fails the whole call and nothing is cached, so the
                // lists never shift against the body parts.
                final List<List<Exercise>> exercisesList = new ArrayList<>(bodyParts.size());
                for (BodyPart bodyPart : bodyParts) {
                    try {
                        final List<Exercise> exercisesForBodyPart = exerciseBodyPartsDao.getExercisesByBodyPart(bodyPart);
                        exercisesList.add(exercisesForBodyPart);
                    } catch (SQLException e) {
                        CommonUtils.logError(TAG, "Error at getExercises()", e);
                        return null;
                    }
                }
                mExercisesCache = exercisesList;
            } finally {
                // Released once on every way out. This balances the single getStandaloneDbHelper
                // call above.
                releaseDbHelper();
            }
        }
        else {
            CommonUtils.logDebug(TAG, "Exercises are cached, returning cached results.");
        }
        return mExercisesCache;
    }

    /**
     * Allows for caller to invalidate in-memory Exercises cache.
     * Next call to getExercises will have to fetch results from DB.
     */
    public void invalidateExercisesCache() {
        CommonUtils.logDebug(TAG, "invalidateExercisesCache()");
        if (mExercisesCache != null) {
            // As with body parts, lists previously handed to callers are emptied before the
            // reference is dropped.
            mExercisesCache.clear();
            mExercisesCache = null;
        }
    }
}
