/*
 * Central access to persisted user settings and counters. Most values live in a private
 * "global_preferences" file, loaded lazily once and kept in a static field, while the units of
 * measurement are read from the default shared preferences, where the settings screen stores them
 * under UNITS_PREFERENCE_KEY. Counters are read and then written back incremented. The premium and
 * rated flags are saved with commit, which writes synchronously, while counters and sort order use
 * apply, which writes in the background. Unset keys read as 0 or false, so a fresh install starts
 * at zero launches, BY_NAME sorting and premium off.
 */
package com.bellato.gymjournal.utils;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.bellato.gymjournal.GymjournalApplication;
import com.bellato.gymjournal.R;
import com.bellato.gymjournal.model.ExercisesSortOrder;
import com.bellato.gymjournal.model.UnitsOfMeasurement;

public class PreferenceUtil {
    
    public static final String UNITS_PREFERENCE_KEY = "pref_unitsOfMeasurement";

    private static final String PREF_APP_LAUNCH_COUNT = "app_launch_count";
    
    private static final String PREF_CANCEL_WORKOUT_DIALOG_SHOW_NUMBER = "cancel_workout_dialog_show_number";
    
    private static final String PREF_WORKOUT_HAS_UNFILLED_ITEMS_DIALOG_SHOW_NUMBER = "workout_has_unfilled_items_show_number";
    
    private static final String PREF_EXERCISES_SORT_ORDER = "exercises_sort_order";
    
    private static final String PREF_PREMIUM_MODE_ENABLED = "premium_mode_enabled";
    
    private static final String PREF_WAS_APP_RATED_AT_STORE = "was_app_rated";

    private static final String TAG = PreferenceUtil.class.getSimpleName();

    private static final String PREFERENCE = "global_preferences";

    /**
     * Filled on first use from the application instance, then reused for every later call.
     */
    private static SharedPreferences sharedPreferences;

    private PreferenceUtil() {

    }

    private static SharedPreferences getSharedPreferences() {
        if (sharedPreferences == null) {
            sharedPreferences = GymjournalApplication.getInstance().getSharedPreferences(PREFERENCE, Context.MODE_PRIVATE);
        }
        return sharedPreferences;
    }
    
    public static void setPremiumModeEnabled(boolean isEnabled) {
        SharedPreferences.Editor editor = getSharedPreferences().edit();
        editor.putBoolean(PREF_PREMIUM_MODE_ENABLED, isEnabled);
        editor.commit();
    }
    
    public static boolean isPremiumModeEnabled() {
        return getSharedPreferences().getBoolean(PREF_PREMIUM_MODE_ENABLED, false);
    }

    public static int getAppLaunchCount() {
        return getSharedPreferences().getInt(PREF_APP_LAUNCH_COUNT, 0);
    }

    /**
     * The current value is read before the new one is written, for example 4 stored becomes 5; two
     * calls racing on different threads can both read the same old value.
     */
    public static void increaseAppLaunchCount() {
        SharedPreferences.Editor editor = getSharedPreferences().edit();
        int appLaunchCount = getAppLaunchCount();
        editor.putInt(PREF_APP_LAUNCH_COUNT, ++appLaunchCount);
        editor.apply();
    }

    /**
     * Returns an empty string when the user has never saved the setting.
     */
    public static String getUnitsOfMeasurementStringFromSettings() {
        Application application = GymjournalApplication.getInstance();
        String prefValueString = PreferenceManager.getDefaultSharedPreferences(application).getString(PreferenceUtil.UNITS_PREFERENCE_KEY, "");
        return prefValueString;
    }

    /**
     * Maps the stored string by position in the settings values array: index 0 means kilograms and
     * index 1 means pounds, so reordering that array changes how saved settings are interpreted.
     */
    public static UnitsOfMeasurement getUnitsOfMeasurementFromSettings() {
        Application application = GymjournalApplication.getInstance();
        String unitsString = PreferenceUtil.getUnitsOfMeasurementStringFromSettings();

        UnitsOfMeasurement resultUnits = null;
        String[] values = application.getResources().getStringArray(R.array.settings_entry_measurement_units_values);
        if (unitsString.equals(values[0])) {
            resultUnits = UnitsOfMeasurement.KILOGRAMS;
        } else if (unitsString.equals(values[1])) {
            resultUnits = UnitsOfMeasurement.LBS;
        } else {
            // if something went wrong, set default KG
            CommonUtils.logError(TAG, "Failed to find saved units of measurement among available values. Using KILOGRAMS as default.");
            resultUnits = UnitsOfMeasurement.KILOGRAMS;
        }
        return resultUnits;
    }

    public static int getCancelWorkoutDialogShowNumber() {
        return getSharedPreferences().getInt(PREF_CANCEL_WORKOUT_DIALOG_SHOW_NUMBER, 0);
    }

    public static void increaseCancelWorkoutDialogShowNumber() {
        int dialogShowNumber = PreferenceUtil.getCancelWorkoutDialogShowNumber();
        ++dialogShowNumber;
        SharedPreferences.Editor editor = getSharedPreferences().edit();
        editor.putInt(PREF_CANCEL_WORKOUT_DIALOG_SHOW_NUMBER, dialogShowNumber);
        editor.apply();
    }

    public static int getWorkoutHasUnfilledItemsDialogShowNumber() {
        return getSharedPreferences().getInt(PREF_WORKOUT_HAS_UNFILLED_ITEMS_DIALOG_SHOW_NUMBER, 0);
    }

    public static void increaseWorkoutHasUnfilledItemsDialogShowNumber() {
        int dialogShowNumber = PreferenceUtil.getWorkoutHasUnfilledItemsDialogShowNumber();
        ++dialogShowNumber;
        SharedPreferences.Editor editor = getSharedPreferences().edit();
        editor.putInt(PREF_WORKOUT_HAS_UNFILLED_ITEMS_DIALOG_SHOW_NUMBER, dialogShowNumber);
        editor.apply();
    }

    /**
     * Stores the enum ordinal, so BY_NAME is 0 and BY_USAGE is 1; reordering the enum changes what
     * saved values mean, and an out-of-range stored number makes this array lookup throw.
     */
    public static ExercisesSortOrder getExercisesSortOrder() {
        int enumOrdinal = getSharedPreferences().getInt(PREF_EXERCISES_SORT_ORDER, 0);
        return ExercisesSortOrder.values()[enumOrdinal];
    }

    public static void saveExercisesSortOrder(ExercisesSortOrder order) {
        int enumOrdinal = order.ordinal();
        SharedPreferences.Editor editor = getSharedPreferences().edit();
        editor.putInt(PREF_EXERCISES_SORT_ORDER, enumOrdinal);
        editor.apply();
    }

    public static boolean wasAppRatedAtStore() {
        return getSharedPreferences().getBoolean(PREF_WAS_APP_RATED_AT_STORE, false);
    }
    
    public static void setAppRatedAtStore(boolean isRated) {
        SharedPreferences.Editor editor = getSharedPreferences().edit();
        editor.putBoolean(PREF_WAS_APP_RATED_AT_STORE, isRated);
        editor.commit();
    }
}
