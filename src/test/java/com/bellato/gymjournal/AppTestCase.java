/*
 * Base for Robolectric job tests: before each test it clears by reflection the static singletons
 * of the database helper, the preferences, the cached data and the event bus, then opens a new
 * database helper. The helpers drive the app as a user would, through clicks, dialogs, overflow
 * menus, list selection and activity results, and each action ends with AppHost.settle so
 * background work can post its results before the test checks the screen. launchMain goes through
 * AppHost.launch, which starts the timer service and waits for today's workout to link with it.
 */
package com.bellato.gymjournal;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.view.ActionMode;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.ExpandableListView;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.bellato.gymjournal.activities.MainActivity;
import com.bellato.gymjournal.activities.SelectExerciseActivity;
import com.bellato.gymjournal.database.DatabaseOpenHelper;
import com.bellato.gymjournal.database.GlobalData;
import com.bellato.gymjournal.utils.PreferenceUtil;
import androidx.test.platform.app.InstrumentationRegistry;

import com.j256.ormlite.android.apptools.OpenHelperManager;

import de.greenrobot.event.EventBus;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

/**
 * Base of the job tests: each starts from a fresh install (the app's singletons, which outlive a
 * Robolectric test, are cleared) on a phone-sized screen.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h800dp")
public abstract class AppTestCase {

    /**
     * The helper opened for this test, so a test can read or seed the database directly.
     */
    protected DatabaseOpenHelper db;

    /**
     * Runs before each test; the helper is released in releaseDatabase afterwards.
     */
    @Before
    public void freshInstall() throws Exception {
        // OpenHelperManager counts its users; resetting the helper and the count makes getHelper
        // below build a helper for this test's database.
        setStatic(OpenHelperManager.class, "helper", null);
        setStatic(OpenHelperManager.class, "instanceCount", 0);
        setStatic(PreferenceUtil.class, "sharedPreferences", null);
        setStatic(GlobalData.class, "sInstance", null);
        setStatic(GlobalDataCache.class, "sInstance", null);
        // A new default EventBus holds no subscribers and no sticky events from an earlier test.
        setStatic(EventBus.class, "defaultInstance", null);
        db = OpenHelperManager.getHelper(RuntimeEnvironment.getApplication(), DatabaseOpenHelper.class);
    }

    @After
    public void releaseDatabase() {
        // Pairs with the getHelper call in freshInstall.
        OpenHelperManager.releaseHelper();
    }

    /**
     * The activity is already created, started and resumed, with today's workout linked to the
     * timer.
     */
    protected MainActivity launchMain() throws Exception {
        return AppHost.launch().get();
    }

    protected Fragment shownFragment(MainActivity activity) {
        return activity.getSupportFragmentManager().findFragmentById(R.id.container);
    }

    protected CharSequence title(AppCompatActivity activity) {
        return activity.getSupportActionBar().getTitle();
    }

    /**
     * Blocks until the latest toast has exactly this text, failing after the five seconds
     * AppHost.waitUntil allows.
     */
    protected static void waitForToast(String text) throws Exception {
        AppHost.waitUntil(() -> text.equals(ShadowToast.getTextOfLatestToast()));
    }

    /**
     * Settling after the click lets the work the click starts finish before the test looks at the
     * screen.
     */
    protected void click(Activity activity, int viewId) {
        activity.findViewById(viewId).performClick();
        AppHost.settle();
    }

    /**
     * Taps + and picks the exercise with the given title in SelectExerciseActivity, then hands the
     * result back to MainActivity, as Android does.
     */
    protected void addExercise(MainActivity activity, String exerciseTitle) throws Exception {
        // The fab only asks for SelectExerciseActivity; the steps below play the part of the
        // system: pause this screen, start the other one, take its result back and resume.
        activity.findViewById(R.id.workout_fragment_add_exercise_fab).performClick();
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(activity);
        // The intent recorded by startActivity is also the request that receiveResult matches to
        // give the result back.
        Intent request = shadowOf(activity).getNextStartedActivity();
        final SelectExerciseActivity select =
                Robolectric.buildActivity(SelectExerciseActivity.class, request).setup().get();
        final ExpandableListView list =
                (ExpandableListView) select.findViewById(R.id.add_exercise_fragment_expandable_list_view);
        // The list's adapter is set later than setup, so the pick waits for it.
        AppHost.waitUntil(() -> list.getExpandableListAdapter() != null);
        // Upper-cased because clickChild matches the row's exact text.
        clickChild(list, exerciseTitle.toUpperCase());
        // The pick sets the result and finishes the select screen; reading its result before that
        // would give nothing.
        AppHost.waitUntil(select::isFinishing);
        ShadowActivity shadowSelect = shadowOf(select);
        shadowOf(activity).receiveResult(request, shadowSelect.getResultCode(), shadowSelect.getResultIntent());
        InstrumentationRegistry.getInstrumentation().callActivityOnResume(activity);
        AppHost.settle();
    }

    /**
     * Picks the item from the overflow menu of the exercise row at the position.
     */
    protected static void chooseFromOverflow(RecyclerView recycler, int position, int itemId) {
        // The popup opens on the overflow button's click; its item is then chosen through the
        // listener, as a tap would.
        row(recycler, position).findViewById(R.id.doing_exercise_item_overflow_button).performClick();
        PopupMenu popupMenu = ShadowPopupMenu.getLatestPopupMenu();
        shadowOf(popupMenu).getOnMenuItemClickListener().onMenuItemClick(popupMenu.getMenu().findItem(itemId));
        AppHost.settle();
    }

    /**
     * Long-press selection of the rows, then the contextual bar's delete item.
     */
    protected static void selectAndDelete(AbsListView list, int... positions) throws Exception {
        // In modal multi-choice mode checking a row starts the contextual action mode, which the
        // reflection below reads back.
        for (int position : positions) {
            list.setItemChecked(position, true);
        }
        // The mode and its callback are private fields of AbsListView, so they are read by
        // reflection; the delete item is then clicked through the callback as a tap would.
        ActionMode mode = (ActionMode) field(AbsListView.class, "mChoiceActionMode").get(list);
        ActionMode.Callback callback = (ActionMode.Callback) field(AbsListView.class, "mMultiChoiceModeCallback").get(list);
        callback.onActionItemClicked(mode, mode.getMenu().findItem(R.id.delete_item));
        AppHost.settle();
    }

    protected static Dialog latestDialog() {
        return ShadowDialog.getLatestDialog();
    }

    protected static void confirmLatestDialog() {
        Dialog dialog = latestDialog();
        // The latest dialog can be a platform or a support AlertDialog; both keep their OK button
        // as the positive button.
        Button ok = dialog instanceof android.app.AlertDialog
                ? ((android.app.AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE)
                : ((android.support.v7.app.AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE);
        ok.performClick();
        AppHost.settle();
    }

    /**
     * Builds each child row through the adapter to read its text, and clicks the first match;
     * group and child order decide which one wins when two titles match.
     */
    protected static void clickChild(ExpandableListView list, String childText) {
        for (int group = 0; group < list.getExpandableListAdapter().getGroupCount(); group++) {
            for (int child = 0; child < list.getExpandableListAdapter().getChildrenCount(group); child++) {
                View view = list.getExpandableListAdapter().getChildView(group, child, false, null, list);
                if (childText.equals(((TextView) view).getText().toString())) {
                    // A child has a flat position only once its group is expanded, so the group
                    // opens before the position is looked up.
                    list.expandGroup(group);
                    int flatPosition = list.getFlatListPosition(
                            ExpandableListView.getPackedPositionForChild(group, child));
                    list.performItemClick(view, flatPosition, 0);
                    return;
                }
            }
        }
        // Reached only when no child in any group has this text.
        throw new AssertionError("no exercise " + childText);
    }

    /**
     * The texts of all the TextViews in the view and its children, in layout order.
     */
    protected static List<String> texts(View view) {
        // Depth first, so texts in a row come in child order; a TextView adds its own text and is
        // not searched further.
        List<String> result = new ArrayList<>();
        if (view instanceof TextView) {
            result.add(((TextView) view).getText().toString());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                result.addAll(texts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return result;
    }

    /**
     * The row of the list at the position, as its adapter makes it.
     */
    protected static View listRow(AbsListView list, int position) {
        // A new view from the adapter each call, not the one shown on screen.
        return list.getAdapter().getView(position, null, list);
    }

    /**
     * The row of the RecyclerView at the position, bound and laid out.
     */
    protected static View row(RecyclerView recyclerView, int position) {
        // A fixed 1080 by 2400 px size makes the RecyclerView create and bind rows, which
        // findViewHolderForAdapterPosition needs.
        recyclerView.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(2400, View.MeasureSpec.EXACTLY));
        recyclerView.layout(0, 0, 1080, 2400);
        return recyclerView.findViewHolderForAdapterPosition(position).itemView;
    }

    /**
     * Passes null as the target, so it only works for static fields.
     */
    private static void setStatic(Class<?> type, String name, Object value) throws Exception {
        field(type, name).set(null, value);
    }

    /**
     * setAccessible lets the tests read and write private fields of app and library classes.
     */
    private static Field field(Class<?> type, String name) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }
}
