/*
 * Shows the units setting in a platform PreferenceFragment built from the same settings XML that
 * the application uses for its defaults. When the units preference changes, a sticky
 * UnitsChangedEvent goes out on the default EventBus so other screens can redraw their values.
 */
package com.bellato.gymjournal.activities;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceFragment;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

import com.bellato.gymjournal.R;
import com.bellato.gymjournal.events.UnitsChangedEvent;
import com.bellato.gymjournal.utils.PreferenceUtil;

import de.greenrobot.event.EventBus;

/**
 * Settings screen: the units of measurement.
 */
public class SettingsActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_with_fragment_container);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle(R.string.settings);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        if (savedInstanceState == null) {
            // getFragmentManager, not the support one, because PreferenceFragment is a platform
            // fragment.
            getFragmentManager().beginTransaction()
                    .add(R.id.container, new SettingsFragment()).commit();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;
        if (item.getItemId() == android.R.id.home) {
            finish();
            handled = true;
        } else {
            handled = super.onOptionsItemSelected(item);
        }
        return handled;
    }

    /**
     * Static, so the system can recreate it after a configuration change without an activity
     * instance.
     */
    public static class SettingsFragment extends PreferenceFragment
            implements SharedPreferences.OnSharedPreferenceChangeListener {

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            addPreferencesFromResource(R.xml.settings);
            // Registered from onCreate to onDestroy, so a change still posts the event while the
            // fragment is stopped but not yet destroyed.
            getPreferenceManager().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
        }

        @Override
        public void onDestroy() {
            // Unregistering is needed, or the preferences would keep calling a destroyed fragment.
            getPreferenceManager().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
            super.onDestroy();
        }

        /**
         * Called once the new value is stored, so a screen that takes the event reads the new unit.
         */
        @Override
        public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
            // Other keys in the same preferences file post nothing.
            if (PreferenceUtil.UNITS_PREFERENCE_KEY.equals(key)) {
                // sticky, so a screen that is paused now gets it when it resumes
                EventBus.getDefault().postSticky(new UnitsChangedEvent());
            }
        }
    }
}
