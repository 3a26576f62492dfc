/*
 * Lazily created singleton that holds one AppSettingsData in memory and mirrors it to Paper
 * storage under a fixed key. The first getInstance call reads the stored object, or a fresh
 * default object when nothing is stored yet. Getters read memory only. Setters update memory and,
 * apart from setCalibrationArg, write the whole object back at once.
 */
package best.vibsensorvibration.meter;

import io.paperdb.Paper;

public class AppSettings {
    private static AppSettings instance;
    private static final String SETTINGS_KEY = "settingsMetalDetector";
    private AppSettingsData appSettingsData;

    public static AppSettings getInstance() {
        if (instance == null) {
            instance = new AppSettings();
            instance.load();
        }
        return instance;
    }

    private void load() {
        appSettingsData = Paper.book().read(
                SETTINGS_KEY,
                new AppSettingsData());
    }

    private void save() {
        Paper.book().write(SETTINGS_KEY, appSettingsData);
    }

    public int getSensorSensitivity() {
        return appSettingsData.sensorPrecision;
    }


    public void setSensorSensitivity(int sensorPrecision) {
        // Values outside 0..3 fall back to 1: for example 7 becomes 1, while 0 and 3 are kept. The
        // value is later passed to registerListener as a SensorManager delay, and those delay
        // constants span 0 to 3.
        if (sensorPrecision > 3 || sensorPrecision < 0) {
            sensorPrecision = 1;
        }
        appSettingsData.sensorPrecision = sensorPrecision;
        save();
    }

    public long getGraphRefreshRateValue() {
        return appSettingsData.graphRefreshRate.refreshRateValue;
    }


    public void setGraphRefreshRate(GraphViewManager.GraphRefreshRate graphRefreshRate) {
        appSettingsData.graphRefreshRate = graphRefreshRate;
        save();
    }


    public GraphViewManager.GraphMode getGraphMode() {
        return appSettingsData.graphMode;
    }


    public void setGraphMode(GraphViewManager.GraphMode graphMode) {
        appSettingsData.graphMode = graphMode;
        save();
    }


    public void disableDialog(int dialogId) {
        // An id at or past the array length is ignored, so ids such as INFO_NO_ACCELOMETER (5) can
        // never be turned off.
        if (appSettingsData.disableDialogs.length > dialogId) {
            appSettingsData.disableDialogs[dialogId] = true;
            save();
        }
    }


    public boolean isDialogEnabled(int dialogId) {
        // Any id outside the array counts as enabled; only a stored true disables a dialog.
        return appSettingsData.disableDialogs.length <= dialogId || !appSettingsData.disableDialogs[dialogId];
    }


    public boolean isSensorInfoSent() {
        return appSettingsData.isSensorInfoSent;
    }


    public void setIsSensorInfoSent(boolean isSensorInfoSent) {
        appSettingsData.isSensorInfoSent = isSensorInfoSent;
        save();
    }

    public float getCalibrationArg() {
        return appSettingsData.calibrationArg;
    }

    public void setCalibrationArg(float calibrationArg) {
        appSettingsData.calibrationArg = calibrationArg;
    }
}
