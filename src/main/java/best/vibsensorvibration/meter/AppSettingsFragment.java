/*
 * Settings screen built from the user_settings_vibro XML resource. It writes each change into
 * AppSettings and then passes the key to an optional CustomPreferenceListener. Once the view
 * exists, this fragment becomes the change and click listener of each top-level preference. The
 * value is saved before the listener is told, so the listener reads the new stored value.
 */
package best.vibsensorvibration.meter;

import android.graphics.Color;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceScreen;
import android.view.View;

public class AppSettingsFragment extends PreferenceFragment implements Preference.OnPreferenceChangeListener, Preference.OnPreferenceClickListener {

    private CustomPreferenceListener customPreferenceListener;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        addPreferencesFromResource(R.xml.user_settings_vibro);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        view.setBackgroundColor(Color.BLACK);

        PreferenceScreen screen = getPreferenceScreen();
        // Only direct children of the screen are wired; a preference nested inside a category gets
        // neither listener.
        for (int i = 0; i < screen.getPreferenceCount(); i++) {
            screen.getPreference(i).setOnPreferenceChangeListener(this);
            screen.getPreference(i).setOnPreferenceClickListener(this);

        }
    }

    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue) {
        // Value has been changed
        switch (preference.getKey()) {
            case "sensor_precision":
                try {
                    // List values arrive as strings. A non-numeric value is skipped silently, and
                    // a number out of range is turned into 1 by setSensorSensitivity.
                    AppSettings.getInstance().setSensorSensitivity(Integer.parseInt((String) newValue));
                } catch (NumberFormatException ignored) {
                }
                break;
            case "chart_refresh_rate":
            // Any key other than sensor_precision is parsed as an index into
            // GraphRefreshRate.values(): "0" picks the first constant.
            default:
                try {
                    AppSettings.getInstance().setGraphRefreshRate(GraphViewManager.GraphRefreshRate.values()[Integer.parseInt((String) newValue)]);
                } catch (NumberFormatException ignored) {
                }
                break;
        }

        if (customPreferenceListener != null) {
            customPreferenceListener.onPreferenceChange(preference.getKey());
        }

        // Returning true lets the preference store the new value itself.
        return true;
    }

    public void setCustomPreferenceListener(CustomPreferenceListener customPreferenceListener) {
        this.customPreferenceListener = customPreferenceListener;
    }

    @Override
    public boolean onPreferenceClick(Preference preference) {
        // With no listener set this returns false, so the click gets the default handling.
        return customPreferenceListener != null && customPreferenceListener.onPreferenceClick(preference.getKey());
    }
}
