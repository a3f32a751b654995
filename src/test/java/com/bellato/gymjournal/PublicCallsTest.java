/*
 * Robolectric tests of app calls that run without a screen of their own, each using the db helper
 * inherited from AppTestCase. They cover database export and import, the schema upgrade from
 * version 4, the body-parts cache, the network and Play Services checks, and the CirclePlusButton
 * rotation. Each test builds its state directly, makes the call, then checks the result through
 * db, the returned value or the view's rotation. The databaseWith helper writes bare SQLite files
 * so the import can be fed chosen sets of tables.
 */
package com.bellato.gymjournal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Looper;

import com.bellato.gymjournal.database.DatabaseOpenHelper;
import com.bellato.gymjournal.database.entities.BodyPart;
import com.bellato.gymjournal.database.entities.Workout;
import com.bellato.gymjournal.utils.ImportExportHelper;
import com.bellato.gymjournal.utils.NetworkState;
import com.bellato.gymjournal.utils.PlayServicesStateChecker;
import com.bellato.gymjournal.views.CirclePlusButton;
import com.google.android.gms.common.ConnectionResult;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * The public calls with no screen of their own (jobs 19 and 20).
 */
public class PublicCallsTest extends AppTestCase {

    @Test
    public void exportedDatabaseImportsBackOverLaterChanges() throws Exception {
        db.getWorkoutDao().create(new Workout(System.currentTimeMillis(), 600, true));
        // The exported file is taken after the first workout (duration 600) and before the second
        // (700), so it holds exactly one workout.
        File exported = ImportExportHelper.prepareDatabaseForExport();
        db.getWorkoutDao().create(new Workout(System.currentTimeMillis(), 700, true));
        // db is closed before the import writes over its database file; the count below goes
        // through db again once the import is done.
        db.close();

        assertTrue(ImportExportHelper.importDatabase(Uri.fromFile(exported)));

        // One row means the import replaced the whole database with the snapshot, dropping the 700
        // workout that was added after the export.
        assertEquals(1, db.getWorkoutDao().countOf());
    }

    @Test
    public void importTakesAFileWithEveryTableInAnyOrderAndRefusesOneThatLacksATable() throws Exception {
        // Six tables in an order unlike the app's, each with only an id column, are accepted, so
        // the import checks which tables exist, not their columns or their order.
        String[] tables = {"sets", "workouts", "workout_exercises", "exercises", "body_parts", "exercise_body_parts"};
        assertTrue(ImportExportHelper.importDatabase(Uri.fromFile(databaseWith("complete", tables))));

        String[] withoutSets = {"workouts", "workout_exercises", "exercises", "body_parts", "exercise_body_parts"};
        // The same tables minus sets make importDatabase return false rather than throw.
        assertFalse(ImportExportHelper.importDatabase(Uri.fromFile(databaseWith("incomplete", withoutSets))));
    }

    @Test
    public void upgradeFromVersionFourAddsTheCustomExerciseColumns() throws Exception {
        // The version 4 file is written at the app's database path before db is first used below,
        // so opening it runs the upgrade to version 5.
        File file = RuntimeEnvironment.getApplication().getDatabasePath(DatabaseOpenHelper.DB_NAME);
        file.getParentFile().mkdirs();
        SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(file, null);
        old.execSQL("CREATE TABLE exercises (exercise_id INTEGER PRIMARY KEY AUTOINCREMENT, title VARCHAR NOT NULL, "
                + "title_res_id VARCHAR NOT NULL, usage_amount INTEGER DEFAULT 0, "
                + "is_zero_weight_possible SMALLINT DEFAULT 0 NOT NULL)");
        // The row stores lower-case squat, yet getTitle returns Squat below, so the title shown
        // does not come straight from the title column.
        old.execSQL("INSERT INTO exercises (title, title_res_id) VALUES ('squat', 'exercise_squat')");
        old.setVersion(4);
        old.close();

        assertEquals("Squat", db.getExerciseDao().queryForId(1).getTitle());

        List<String> columns = new ArrayList<>();
        try (Cursor cursor = db.getReadableDatabase().rawQuery("PRAGMA table_info(exercises)", null)) {
            while (cursor.moveToNext()) {
                columns.add(cursor.getString(cursor.getColumnIndex("name")));
            }
        }
        // The column list is the failure message, so a failed run shows which columns the upgrade
        // did create.
        assertTrue(columns.toString(), columns.contains("updated_title") && columns.contains("is_custom_exercise"));
        assertEquals(5, db.getReadableDatabase().getVersion());
    }

    @Test
    public void bodyPartsCacheHoldsTheListUntilInvalidatedAndTreatsEmptyAsNotCached() {
        // GlobalDataCache is a process-wide singleton, so its state can carry over from one test
        // into another.
        GlobalDataCache cache = GlobalDataCache.getInstance();
        List<BodyPart> parts = new ArrayList<>();
        cache.cacheBodyParts(parts);
        // An empty list counts as not cached: areBodyPartsCached is false and the getter returns
        // null.
        assertFalse(cache.areBodyPartsCached());
        assertNull(cache.getCachedBodyParts());

        parts.add(new BodyPart());
        // The cache keeps the caller's list itself, not a copy; adding one part after caching
        // makes that same list come back.
        assertSame(parts, cache.getCachedBodyParts());
        cache.invalidateBodyPartsCache();
        assertNull(cache.getCachedBodyParts());
        // Invalidation clears the cached list in place, so the caller's own list is empty
        // afterwards.
        assertTrue(parts.isEmpty());
    }

    @Test
    public void networkStateFollowsTheActiveNetwork() {
        // Robolectric starts with a connected active network; setting the active network info to
        // null makes isConnected false.
        assertTrue(NetworkState.isConnected());
        ConnectivityManager connectivity = (ConnectivityManager)
                RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(connectivity).setActiveNetworkInfo(null);
        assertFalse(NetworkState.isConnected());
    }

    @Test
    public void playServicesAreReportedMissingHere() {
        PlayServicesStateChecker.PlayServicesState state =
                PlayServicesStateChecker.getPlayServicesState(RuntimeEnvironment.getApplication());
        assertFalse(state.isAvailable());
        // Robolectric has no Play Services, so the check reports SERVICE_MISSING and not
        // available.
        assertEquals(ConnectionResult.SERVICE_MISSING, state.getResultCode());
    }

    @Test
    public void circlePlusButtonTurnsIntoACloseButtonAndBack() {
        CirclePlusButton button = new CirclePlusButton(RuntimeEnvironment.getApplication());
        button.transformToCloseButton(false, null);
        // With false the rotation is already 45 degrees without running the main looper, so no
        // animation is waited for.
        assertEquals(45f, button.getRotation(), 0f);

        final boolean[] ended = {false};
        button.transformToAddButton(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                ended[0] = true;
            }
        });
        // Idling the main looper for one second of virtual time lets the animation back to 0
        // degrees finish and call onAnimationEnd.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(ended[0]);
        assertEquals(0f, button.getRotation(), 0f);

        // a second call in add mode does nothing
        ended[0] = false;
        button.transformToAddButton(null);
        // Passing true animates to 45 degrees, so the listener fires only once the looper has
        // idled.
        button.transformToCloseButton(true, new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                ended[0] = true;
            }
        });
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(ended[0]);
        assertEquals(45f, button.getRotation(), 0f);
    }

    /**
     * A database file, as another SQLite tool writes it, with the given tables in that order.
     */
    private static File databaseWith(String name, String[] tables) {
        // Each caller passes its own name, so the complete and incomplete files stay apart in the
        // cache directory.
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), name + ".db");
        // NO_LOCALIZED_COLLATORS keeps Android from adding its android_metadata table, so the file
        // holds only the listed tables.
        SQLiteDatabase database = SQLiteDatabase.openDatabase(file.getPath(), null,
                SQLiteDatabase.CREATE_IF_NECESSARY | SQLiteDatabase.NO_LOCALIZED_COLLATORS);
        for (String table : tables) {
            // Table names go straight into the SQL, and each table gets a single id column.
            database.execSQL("CREATE TABLE " + table + " (id INTEGER)");
        }
        database.close();
        return file;
    }
}
