/*
 * Plain holder for the settings that AppSettings stores as one object. The constructor sets the
 * defaults used when nothing has been stored yet.
 */
package best.vibsensorvibration.meter;

import android.hardware.SensorManager;

class AppSettingsData {
    public int sensorPrecision;
    public GraphViewManager.GraphMode graphMode;
    public GraphViewManager.GraphRefreshRate graphRefreshRate;
    public int alarmValue = 55;
    /**
     * One flag per dialog id below Const.DIALOGS_COUNTER (4); false means the dialog still shows.
     */
    public final boolean[] disableDialogs = new boolean[Const.DIALOGS_COUNTER];
    public boolean isSoundAlarmEnabled;
    public boolean gyroscopeOnBoard;
    public boolean isSensorInfoSent;
    public float calibrationArg;

    AppSettingsData() {
        super();
        // Held as a SensorManager delay constant, so it has to stay within the 0..3 range that
        // AppSettings accepts.
        sensorPrecision = SensorManager.SENSOR_DELAY_GAME;
        graphMode = GraphViewManager.GraphMode.MAGNETIC_FIELD_VALUE;
        graphRefreshRate = GraphViewManager.GraphRefreshRate.NORMAL;
        isSoundAlarmEnabled = true;
        isSensorInfoSent = false;
        gyroscopeOnBoard = true;
    }
}
