package ru.garbeto;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceFragment;
import android.support.v7.widget.Toolbar;

import ru.garbeto.util.Settings;

/**
 * The settings screen: res/xml/preferences over the default shared preferences that Settings
 * reads.
 */
public class SettingsActivity extends ThemedActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.settings_activity);

        setSupportActionBar((Toolbar) findViewById(R.id.tool_bar));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // A recreated activity gets its fragment back from the fragment manager.
        if (savedInstanceState == null) {
            getFragmentManager().beginTransaction()
                    .replace(R.id.container, new SettingsFragment())
                    .commit();
        }
    }

    /**
     * The preference list. It acts on the stored values, after they are written: the inbox
     * notifications switch starts or stops the polling, and a new theme recreates the screen.
     */
    public static class SettingsFragment extends PreferenceFragment
            implements SharedPreferences.OnSharedPreferenceChangeListener {

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            addPreferencesFromResource(R.xml.preferences);
        }

        @Override
        public void onResume() {
            super.onResume();
            getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
        }

        @Override
        public void onPause() {
            getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
            super.onPause();
        }

        @Override
        public void onSharedPreferenceChanged(SharedPreferences preferences, String key) {
            if (Settings.KEY_NOTIFICATIONS_ENABLED.equals(key)) {
                if (preferences.getBoolean(key, false)) {
                    Garbeto.inboxReceiver.setAlarm(getActivity());
                } else {
                    Garbeto.inboxReceiver.cancelAlarm(getActivity());
                }
            } else if (Settings.KEY_THEME.equals(key)) {
                getActivity().recreate();
            }
        }
    }
}
