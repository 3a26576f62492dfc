/*
 * Robolectric tests that check how the app's settings singleton stores sensor precision, chart
 * refresh rate and which dialogs are switched off. Two tests work through the settings screen:
 * openSettings starts the activity with a linear acceleration sensor, opens the settings drawer
 * entry and looks up a preference by key, and change then calls that preference's change listener.
 * The other tests call AppSettings setters directly after start.
 */
package best.vibsensorvibration.meter;

import android.hardware.Sensor;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.preference.Preference;

import org.junit.Test;
import org.robolectric.util.ReflectionHelpers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class SettingsTest extends AppTest {
    /**
     * Clicks the setting button, picks drawer item 3, and expects the shown fragment to be an
     * AppSettingsFragment; otherwise the cast throws.
     */
    private Preference openSettings(String key) {
        start(Sensor.TYPE_LINEAR_ACCELERATION);
        activity.findViewById(R.id.setting_button).performClick();
        drawerItem(3);
        return ((AppSettingsFragment) shownFragment()).findPreference(key);
    }

    /** What the preference does when the user picks a value. */
    private void change(Preference preference, String value) {
        // Calls the listener as the framework would and ignores its boolean result, so a rejected
        // value shows only through the stored setting.
        preference.getOnPreferenceChangeListener().onPreferenceChange(preference, value);
    }

    @Test
    public void newSensorPrecisionIsStoredAndTheListenerRegisteredAgain() {
        Preference precision = openSettings("sensor_precision");
        // The first registered listener is removed here, so the hasListener check below passes
        // only if the change registers it again.
        SensorEventListener listener = shadowOf(sensorManager()).getListeners().get(0);
        sensorManager().unregisterListener(listener);

        // "0" is expected to map to SENSOR_DELAY_FASTEST, whose value is also 0.
        change(precision, "0");
        assertEquals(SensorManager.SENSOR_DELAY_FASTEST, AppSettings.getInstance().getSensorSensitivity());
        assertTrue(shadowOf(sensorManager()).hasListener(listener, sensor));
    }

    @Test
    public void chartRefreshRateIsStoredAndTextThatIsNoNumberChangesNothing() {
        Preference rate = openSettings("chart_refresh_rate");
        change(rate, "0");
        assertEquals(GraphViewManager.GraphRefreshRate.FASTEST.refreshRateValue,
                AppSettings.getInstance().getGraphRefreshRateValue());
        // "fast" is not a number, so the stored value must still be FASTEST's.
        change(rate, "fast");
        assertEquals(GraphViewManager.GraphRefreshRate.FASTEST.refreshRateValue,
                AppSettings.getInstance().getGraphRefreshRateValue());
    }

    @Test
    public void sensorPrecisionOutsideItsRangeFallsBackToGame() {
        start(Sensor.TYPE_LINEAR_ACCELERATION);
        AppSettings.getInstance().setSensorSensitivity(SensorManager.SENSOR_DELAY_NORMAL);
        assertEquals(SensorManager.SENSOR_DELAY_NORMAL, AppSettings.getInstance().getSensorSensitivity());
        // The delay constants run from 0 (FASTEST) to 3 (NORMAL), so 4 and -1 sit just outside
        // that range.
        AppSettings.getInstance().setSensorSensitivity(4);
        assertEquals(SensorManager.SENSOR_DELAY_GAME, AppSettings.getInstance().getSensorSensitivity());
        AppSettings.getInstance().setSensorSensitivity(-1);
        assertEquals(SensorManager.SENSOR_DELAY_GAME, AppSettings.getInstance().getSensorSensitivity());
    }

    @Test
    public void onlyDialogsWithASwitchCanBeSwitchedOff() {
        start(Sensor.TYPE_LINEAR_ACCELERATION);
        AppSettings.getInstance().disableDialog(Const.ABOUT_DIALOG);
        // Disabling INFO_NO_ACCELOMETER is expected to have no effect.
        AppSettings.getInstance().disableDialog(Const.INFO_NO_ACCELOMETER);
        assertFalse(AppSettings.getInstance().isDialogEnabled(Const.ABOUT_DIALOG));
        // CALIBRATE_DIALOG was never disabled, so it must still report enabled.
        assertTrue(AppSettings.getInstance().isDialogEnabled(Const.CALIBRATE_DIALOG));
        assertTrue(AppSettings.getInstance().isDialogEnabled(Const.INFO_NO_ACCELOMETER));
    }

    @Test
    public void settingsAreKeptAcrossARestart() {
        start(Sensor.TYPE_LINEAR_ACCELERATION);
        AppSettings.getInstance().setSensorSensitivity(SensorManager.SENSOR_DELAY_UI);
        AppSettings.getInstance().setGraphRefreshRate(GraphViewManager.GraphRefreshRate.SLOW);
        AppSettings.getInstance().disableDialog(Const.HELP_DIALOG);

        // Clearing the static instance makes getInstance build a new object, so these values must
        // be kept outside the dropped one.
        ReflectionHelpers.setStaticField(AppSettings.class, "instance", null);
        assertEquals(SensorManager.SENSOR_DELAY_UI, AppSettings.getInstance().getSensorSensitivity());
        assertEquals(GraphViewManager.GraphRefreshRate.SLOW.refreshRateValue,
                AppSettings.getInstance().getGraphRefreshRateValue());
        assertFalse(AppSettings.getInstance().isDialogEnabled(Const.HELP_DIALOG));
    }
}
