/*
 * Covers MainActivity launch, drawer navigation, the ad area and the premium purchase flow. Drawer
 * rows are chosen by position through chooseDrawerRow: 0 workout, 1 history, 2 exercises, 3
 * settings, 4 go premium. Premium comes either from PreferenceUtil or from the PaidStore, whose
 * ownership is set through static calls and reset after each test. Work that completes after
 * launch or after a tap is awaited with AppHost.settle or waitUntil before asserting.
 */
package com.bellato.gymjournal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.view.View;
import android.widget.ListView;

import com.android.vending.billing.PaidStore;
import com.bellato.gymjournal.activities.MainActivity;
import com.bellato.gymjournal.activities.SettingsActivity;
import com.bellato.gymjournal.database.DatabaseOpenHelper;
import com.bellato.gymjournal.database.entities.Workout;
import com.bellato.gymjournal.events.OnPremiumPurchasedEvent;
import com.bellato.gymjournal.fragments.ExercisesFragment;
import com.bellato.gymjournal.fragments.WorkoutFragment;
import com.bellato.gymjournal.fragments.WorkoutsHistoryFragment;
import com.bellato.gymjournal.utils.PreferenceUtil;

import de.greenrobot.event.EventBus;

import org.junit.After;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Launch, navigation, ads and premium (jobs 1 to 3).
 */
public class MainActivityTest extends AppTestCase {

    @After
    public void emptyStore() {
        // Resets the store after each test, so a premium owned in one test does not carry into the
        // next.
        PaidStore.ownNothing();
    }

    @Test
    public void launchShowsTodaysWorkoutUnderTheDrawerAndDropsStaleUnfinishedWorkouts() throws Exception {
        long now = System.currentTimeMillis();
        // Both are unfinished; stale is an hour past the 24-hour limit and recent well inside it.
        Workout stale = new Workout(now - TimeUnit.HOURS.toMillis(25), 0);
        Workout recent = new Workout(now - TimeUnit.HOURS.toMillis(1), 0);
        db.getWorkoutDao().create(stale);
        db.getWorkoutDao().create(recent);

        MainActivity activity = launchMain();

        // Launch creates the database file.
        assertTrue(RuntimeEnvironment.getApplication().getDatabasePath(DatabaseOpenHelper.DB_NAME).exists());
        // 15 predefined exercises are seeded.
        assertEquals(15, db.getExerciseDao().countOf());
        assertTrue(shownFragment(activity) instanceof WorkoutFragment);
        // The workout screen's title is shown in upper case.
        assertEquals("TODAY'S WORKOUT", title(activity).toString());
        List<String> rows = new ArrayList<>();
        ListView drawer = (ListView) activity.findViewById(R.id.nav_drawer_list_view);
        // Gathers the texts of every drawer row, in order, to compare against the expected labels.
        for (int i = 0; i < drawer.getAdapter().getCount(); i++) {
            rows.addAll(texts(listRow(drawer, i)));
        }
        assertEquals(List.of("Workout", "History", "Exercises", "Settings", "Go premium"), rows);
        // The stale workout is deleted after launch rather than during it, so the test waits for
        // it.
        AppHost.waitUntil(() -> db.getWorkoutDao().queryForId(stale.getWorkoutId()) == null);
        assertNotNull(db.getWorkoutDao().queryForId(recent.getWorkoutId()));
    }

    @Test
    public void drawerRowsSwitchScreensAndOpeningTheDrawerTellsTheListener() throws Exception {
        MainActivity activity = launchMain();

        chooseDrawerRow(activity, 1);
        assertTrue(shownFragment(activity) instanceof WorkoutsHistoryFragment);
        assertEquals("History", title(activity).toString());
        chooseDrawerRow(activity, 2);
        assertTrue(shownFragment(activity) instanceof ExercisesFragment);
        assertEquals("EXERCISES", title(activity).toString());
        chooseDrawerRow(activity, 3);
        // Row 3 starts SettingsActivity instead of swapping a fragment.
        assertEquals(SettingsActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        chooseDrawerRow(activity, 0);
        assertTrue(shownFragment(activity) instanceof WorkoutFragment);

        // A one-element array lets the lambda count calls.
        final int[] openings = {0};
        activity.setDrawerStateListener(() -> openings[0]++);
        DrawerLayout drawerLayout = (DrawerLayout) activity.findViewById(R.id.drawer_layout);
        drawerLayout.openDrawer(Gravity.START);
        // Opening is animated; each pass steps the scroller and advances the main looper by one 16
        // ms frame until the drawer is open.
        AppHost.waitUntil(() -> {
            drawerLayout.computeScroll();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
            return drawerLayout.isDrawerOpen(Gravity.START);
        });
        // The listener fires once for one opening.
        assertEquals(1, openings[0]);
    }

    @Test
    public void adAreaShowsOnAdScreensUnlessPremium() throws Exception {
        MainActivity activity = launchMain();
        View ad = activity.findViewById(R.id.ad_view);
        // Hidden on the workout screen and shown on history.
        assertEquals(View.GONE, ad.getVisibility());

        chooseDrawerRow(activity, 1);
        assertEquals(View.VISIBLE, ad.getVisibility());

        // Premium is set directly; the ad area hides on the next screen switch.
        PreferenceUtil.setPremiumModeEnabled(true);
        chooseDrawerRow(activity, 2);
        assertEquals(View.GONE, ad.getVisibility());
    }

    @Test
    public void goPremiumOffersTheBuyButtonAndTheUnpaidStoreRefusesThePurchase() throws Exception {
        MainActivity activity = launchMain();
        chooseDrawerRow(activity, 4);
        DialogFragment dialog = goPremiumDialog(activity);
        View buy = dialog.getView().findViewById(R.id.go_premium_purchase_button);
        assertEquals(View.VISIBLE, buy.getVisibility());

        // With the store owning nothing, the purchase fails: an error toast shows, the button
        // stays and premium stays off.
        buy.performClick();
        AppHost.settle();

        assertEquals(activity.getString(R.string.iap_failed_finish_purchasing_error), ShadowToast.getTextOfLatestToast());
        assertEquals(View.VISIBLE, buy.getVisibility());
        assertFalse(PreferenceUtil.isPremiumModeEnabled());

        // the dialog stays open after a purchase: MainActivity closes it
        EventBus.getDefault().post(new OnPremiumPurchasedEvent());
        AppHost.settle();
        // Posting the event makes MainActivity remove the dialog.
        assertNull(goPremiumDialog(activity));
    }

    @Test
    public void premiumFromThePaidStoreHidesTheAdAreaAndClosesTheDialog() throws Exception {
        MainActivity activity = launchMain();
        chooseDrawerRow(activity, 1);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.ad_view).getVisibility());

        // With premium owned in the store, opening the go premium row turns premium on, hides the
        // ad area and leaves no dialog open.
        PaidStore.ownPremium();
        chooseDrawerRow(activity, 4);

        assertTrue(PreferenceUtil.isPremiumModeEnabled());
        assertEquals(View.GONE, activity.findViewById(R.id.ad_view).getVisibility());
        assertNull(goPremiumDialog(activity));
    }

    private static DialogFragment goPremiumDialog(MainActivity activity) {
        // Found by tag; null when the dialog is not shown.
        return (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("GoPremiumDialogFragment");
    }

    private static void chooseDrawerRow(MainActivity activity, int position) {
        ListView drawer = (ListView) activity.findViewById(R.id.nav_drawer_list_view);
        drawer.performItemClick(null, position, 0);
        // Settling lets the click's screen change finish before callers assert.
        AppHost.settle();
    }
}
