/*
 * Drives the exercise screens under Robolectric: the sectioned list in MainActivity, validation in
 * the create and edit activities, the wrong-translation mail, and deletion with its warnings.
 * Screens are reached by clicking drawer rows by position, 2 for exercises and 1 for history. Each
 * child activity is built separately with Robolectric.buildActivity, so returnResult hands its
 * result back to MainActivity by hand. Work that completes later is awaited with AppHost.waitUntil
 * or waitForToast before asserting. List rows are found by their first text, which the list shows
 * in upper case.
 */
package com.bellato.gymjournal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.SwitchCompat;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.bellato.gymjournal.activities.CreateExerciseActivity;
import com.bellato.gymjournal.activities.EditExerciseActivity;
import com.bellato.gymjournal.activities.MainActivity;
import com.bellato.gymjournal.database.GlobalData;
import com.bellato.gymjournal.database.entities.BodyPart;
import com.bellato.gymjournal.database.entities.Exercise;
import com.bellato.gymjournal.database.entities.ExerciseBodyParts;
import com.bellato.gymjournal.database.entities.Workout;
import com.bellato.gymjournal.database.entities.WorkoutExercise;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

/**
 * The exercise catalogue (jobs 14 to 17).
 */
public class ExercisesJobsTest extends AppTestCase {

    /**
     * Positions of children in the body-part flow layout of the create and edit screens; tapping
     * position 3 toasts "Chest" below.
     */
    private static final int ABS_PART_POSITION = 0;
    private static final int CHEST_PART_POSITION = 3;
    /**
     * Predefined squat, linked to legs before any edit.
     */
    private static final int SQUAT_ID = 11;

    @Test
    public void exercisesAreListedUnderBodyPartHeadersWithUsagesAndCustomOnesColoured() throws Exception {
        Exercise custom = new Exercise();
        custom.setTitle("Cable fly");
        custom.setTitleResId("Cable fly");
        // Marked custom with usage 4, so its row should show that usage and the custom colour.
        custom.setCustomExercise(true);
        custom.setUsageAmount(4);
        db.getExerciseDao().create(custom);
        // Body part 4 is chest, so the new exercise should appear under the CHEST header.
        db.getExerciseBodyPartsDao().create(new ExerciseBodyParts(custom, db.getBodyPartDao().queryForId(4)));

        MainActivity activity = openExercises();

        StickyListHeadersListView list = exerciseList(activity);
        // 16 exercises, push-ups under chest and under triceps
        assertEquals(17, list.getAdapter().getCount());
        // Position 0 falls under the ABS header, and its first row is crunches, both shown in
        // upper case.
        assertEquals("ABS", texts(list.getAdapter().getHeaderView(0, null, list)).get(0));
        assertEquals("CRUNCHES", rowTexts(list, 0).get(0));
        // Found by text, since the row index depends on how many exercises sort before it.
        int chestRow = positionOf(list, "CABLE FLY");
        assertEquals("CHEST", texts(list.getAdapter().getHeaderView(chestRow, null, list)).get(0));
        // The second text of a row is the usage amount, 4 as set above.
        assertEquals("4", rowTexts(list, chestRow).get(1));
        // Custom exercises are drawn in the primary colour and predefined ones in black.
        assertEquals(ContextCompat.getColor(activity, R.color.primary), titleColor(list, chestRow));
        assertEquals(ContextCompat.getColor(activity, android.R.color.black), titleColor(list, 0));
    }

    @Test
    public void createRefusesEmptyTitleNoBodyPartAndDuplicateThenAddsTheExercise() throws Exception {
        MainActivity activity = openExercises();
        // The menu item starts CreateExerciseActivity; the intent is kept so the activity can be
        // built from it and answered later.
        shadowOf(activity).clickMenuItem(R.id.exercises_menu_create_exercise_item);
        Intent request = shadowOf(activity).getNextStartedActivity();
        CreateExerciseActivity create = Robolectric.buildActivity(CreateExerciseActivity.class, request).setup().get();
        EditText title = (EditText) create.findViewById(R.id.create_edit_exercise_fragment_name_edit_text);

        click(create, R.id.create_edit_exercise_fragment_ok_btn);
        // An empty title is reported as an error on the field itself, not as a toast.
        assertEquals(create.getString(R.string.enter_exercise_title), title.getError().toString());

        title.setText("squat");
        click(create, R.id.create_edit_exercise_fragment_ok_btn);
        // A title without any body part is refused with a toast.
        assertEquals(create.getString(R.string.select_body_parts), ShadowToast.getTextOfLatestToast());

        tapBodyPart(create, CHEST_PART_POSITION);
        assertEquals("Chest", ShadowToast.getTextOfLatestToast());
        // "squat" differs from the predefined Squat only in case, yet saving fails and the screen
        // stays open.
        click(create, R.id.create_edit_exercise_fragment_ok_btn);
        waitForToast(create.getString(R.string.failed_to_create_or_edit_exercise_error));
        assertFalse(create.isFinishing());

        // The trailing space is dropped: the row is found below under "Cable fly".
        title.setText("Cable fly ");
        ((SwitchCompat) create.findViewById(R.id.create_edit_exercise_zero_weight_switch)).setChecked(true);
        click(create, R.id.create_edit_exercise_fragment_ok_btn);

        // Saving completes later, and the activity finishes only after it succeeds.
        AppHost.waitUntil(create::isFinishing);
        Exercise created = db.getExerciseDao().queryForEq(Exercise.EXERCISE_TITLE_FIELD_NAME, "Cable fly").get(0);
        assertTrue(created.isCustomExercise() && created.isZeroWeightPossible());
        List<BodyPart> parts = db.getExerciseBodyPartsDao().getBodyPartsForExercise(created);
        assertEquals(1, parts.size());
        assertEquals("chest", parts.get(0).toString());
        // Passes the OK result back so MainActivity reloads its list, and the new row is then
        // awaited.
        returnResult(activity, request, create);
        AppHost.waitUntil(() -> positionOf(exerciseList(activity), "CABLE FLY") >= 0);
    }

    @Test
    public void editSavesTitleZeroWeightAndBodyPartsRefusesATakenTitleAndReportsTranslation() throws Exception {
        MainActivity activity = openExercises();
        StickyListHeadersListView list = exerciseList(activity);
        // Clicking the squat row starts EditExerciseActivity; the intent is captured to build it.
        list.getWrappedList().performItemClick(null, positionOf(list, "SQUAT"), 0);
        Intent request = shadowOf(activity).getNextStartedActivity();
        EditExerciseActivity edit = Robolectric.buildActivity(EditExerciseActivity.class, request).setup().get();
        EditText title = (EditText) edit.findViewById(R.id.create_edit_exercise_fragment_name_edit_text);
        // The edit screen opens with the current title filled in.
        assertEquals("Squat", title.getText().toString());

        // Reporting a wrong translation starts a mailto SENDTO intent whose body is the exercise
        // title.
        shadowOf(edit).clickMenuItem(R.id.report_wrong_translation_item);
        Intent mail = shadowOf(edit).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto", mail.getData().getScheme());
        assertEquals("Squat", mail.getStringExtra(Intent.EXTRA_TEXT));

        // Deadlift is another exercise's title, so the save is refused and the screen stays open.
        title.setText("Deadlift");
        click(edit, R.id.create_edit_exercise_fragment_ok_btn);
        waitForToast(edit.getString(R.string.failed_to_create_or_edit_exercise_error));
        assertFalse(edit.isFinishing());

        title.setText("Back squat ");
        ((SwitchCompat) edit.findViewById(R.id.create_edit_exercise_zero_weight_switch)).setChecked(true);
        // Tapping abs adds a link, and the squat's existing legs link stays, giving [abs, legs]
        // below.
        tapBodyPart(edit, ABS_PART_POSITION);
        click(edit, R.id.create_edit_exercise_fragment_ok_btn);

        AppHost.waitUntil(edit::isFinishing);
        // Reloaded by id, since the title it is stored under has changed.
        Exercise saved = db.getExerciseDao().queryForId(SQUAT_ID);
        assertEquals("Back squat", saved.getTitle());
        assertTrue(saved.isZeroWeightPossible());
        assertEquals("[abs, legs]", db.getExerciseBodyPartsDao().getBodyPartsForExercise(saved).toString());
        returnResult(activity, request, edit);
        AppHost.waitUntil(() -> positionOf(exerciseList(activity), "BACK SQUAT") >= 0);
    }

    @Test
    public void deleteWarnsWhenAWorkoutUsesTheExerciseAndRemovesItAfterConfirmation() throws Exception {
        Workout workout = new Workout(System.currentTimeMillis(), 600, true);
        db.getWorkoutDao().create(workout);
        // A finished workout now uses squat, while crunches stays unused.
        db.getWorkoutExerciseDao().create(new WorkoutExercise(workout, db.getExerciseDao().queryForId(SQUAT_ID)));
        MainActivity activity = openExercises();
        StickyListHeadersListView list = exerciseList(activity);

        // Crunches is unused, so the dialog shows the plain warning only.
        selectAndDelete(list.getWrappedList(), positionOf(list, "CRUNCHES"));
        String plainMessage = activity.getString(R.string.exercises_removing_warning_message);
        assertEquals(plainMessage, messageOfLatestDialog());
        latestDialog().dismiss();
        // Unchecked so that only squat is selected for the next delete.
        list.getWrappedList().setItemChecked(positionOf(list, "CRUNCHES"), false);

        selectAndDelete(list.getWrappedList(), positionOf(list, "SQUAT"));
        // Squat is used by a workout, so the message starts with the plain warning and adds the
        // non-empty one.
        assertTrue(messageOfLatestDialog().startsWith(plainMessage));
        assertTrue(messageOfLatestDialog().contains(activity.getString(R.string.removing_non_empty_exercise_warning_message)));
        confirmLatestDialog();

        // The delete completes later; the list row is checked only after the database row is gone.
        AppHost.waitUntil(() -> db.getExerciseDao().queryForId(SQUAT_ID) == null);
        assertEquals(-1, positionOf(list, "SQUAT"));
        // Exercise 1 (crunches) was unchecked before the delete and is still there.
        assertNotNull(db.getExerciseDao().queryForId(1));
        // the workout loses it too
        assertTrue(db.getWorkoutExerciseDao().queryForAll().isEmpty());
        // and it stays gone when the list is opened again
        openExercisesRow(activity);
        assertEquals(-1, positionOf(exerciseList(activity), "SQUAT"));
    }

    @Test
    public void deleteFinishedAfterLeavingTheScreenStillRemovesTheExercise() throws Exception {
        MainActivity activity = openExercises();
        StickyListHeadersListView list = exerciseList(activity);
        selectAndDelete(list.getWrappedList(), positionOf(list, "SQUAT"));
        List<Runnable> deleting = new ArrayList<>();
        // AsyncTask work is collected into the list instead of run, so the delete is queued but
        // not yet executed.
        ShadowPausedAsyncTask.overrideExecutor(deleting::add);
        confirmLatestDialog();

        // to History before the delete has run
        ((ListView) activity.findViewById(R.id.nav_drawer_list_view)).performItemClick(null, 1, 0);
        // The history screen is already shown when the queued delete finally runs, and the squat
        // row must still disappear.
        AppHost.settle();
        deleting.forEach(Runnable::run);

        assertNull(db.getExerciseDao().queryForId(SQUAT_ID));
    }

    @Test
    public void exercisesThatFailToLoadShowAnError() throws Exception {
        MainActivity activity = launchMain();
        // Renaming the table makes any query on body_parts fail when the exercises load.
        db.getWritableDatabase().execSQL("ALTER TABLE body_parts RENAME TO body_parts_moved");
        // Without clearing the cache, body parts already loaded at launch could be served without
        // touching the table.
        GlobalData.getInstance().invalidateBodyPartsCache();

        ((ListView) activity.findViewById(R.id.nav_drawer_list_view)).performItemClick(null, 2, 0);

        // The load failure surfaces as a toast rather than a crash.
        waitForToast(activity.getString(R.string.failed_to_load_exercises_error));
    }

    private MainActivity openExercises() throws Exception {
        MainActivity activity = launchMain();
        openExercisesRow(activity);
        return activity;
    }

    /**
     * Drawer row 2 is the exercises screen; its list fills later, so the helper waits until it has
     * rows.
     */
    private static void openExercisesRow(MainActivity activity) throws Exception {
        ((ListView) activity.findViewById(R.id.nav_drawer_list_view)).performItemClick(null, 2, 0);
        AppHost.settle();
        AppHost.waitUntil(() -> exerciseList(activity).getAdapter().getCount() > 0);
    }

    private static StickyListHeadersListView exerciseList(MainActivity activity) {
        // Looked up afresh on each call, so callers get the list view shown now, even after the
        // screen is reopened.
        return (StickyListHeadersListView) activity.findViewById(android.R.id.list);
    }

    private static List<String> rowTexts(StickyListHeadersListView list, int position) {
        // Builds the row with no view to reuse, so its texts reflect the adapter's current data.
        return texts(list.getAdapter().getView(position, null, list));
    }

    private static int titleColor(StickyListHeadersListView list, int position) {
        return ((TextView) list.getAdapter().getView(position, null, list)
                .findViewById(R.id.exercises_sectioned_item_title_text_view)).getCurrentTextColor();
    }

    /**
     * Exact match on the displayed first text, which is upper case; -1 when no row has that text.
     */
    private static int positionOf(StickyListHeadersListView list, String title) {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (rowTexts(list, i).get(0).equals(title)) {
                return i;
            }
        }
        return -1;
    }

    private static void tapBodyPart(Activity activity, int position) {
        ((ViewGroup) activity.findViewById(R.id.create_edit_exercise_fragment_flow_layout)).getChildAt(position).performClick();
        AppHost.settle();
    }

    private static String messageOfLatestDialog() {
        return ((TextView) latestDialog().findViewById(android.R.id.message)).getText().toString();
    }

    private static void returnResult(MainActivity activity, Intent request, Activity finished) {
        ShadowActivity shadowFinished = shadowOf(finished);
        // The child must have finished with RESULT_OK; that code and its data are then given to
        // MainActivity as the answer to request.
        assertEquals(Activity.RESULT_OK, shadowFinished.getResultCode());
        shadowOf(activity).receiveResult(request, shadowFinished.getResultCode(), shadowFinished.getResultIntent());
        AppHost.settle();
    }
}
