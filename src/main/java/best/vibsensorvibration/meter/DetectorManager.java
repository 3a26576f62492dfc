/*
 * Connects the accelerometer to the screen. It picks a sensor and registers a SensorEventManager
 * with the delay stored in AppSettings. Each reading then goes to the surface renderer, the graph
 * and a 20-sample averager that reports to the activity. Calibration values arrive as local
 * broadcasts and are passed on to the event manager. Calls must follow the activity lifecycle:
 * initSurfaceView before onResume, then onPause and onDestroy to release the sensor listener and
 * the receiver.
 */
package best.vibsensorvibration.meter;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Build;
import android.support.v4.content.LocalBroadcastManager;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

public class DetectorManager implements
        DetectorEventsListener,
        CustomPreferenceListener {

    private final MainActivity activity;
    private DetectorSurfaceManager detectorSurfaceManager;
    private SensorManager sensorManager;
    private SensorEventManager sensorEventManager;

    public static final String CALIBRATION_ARG = "CalibrationArg";
    public static final String ACTION_CALIBRATION = "CalibrationAction";

    public BroadcastReceiver calibrationBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals(ACTION_CALIBRATION)) {
                // The 0 default is never used, because the extra is checked to be present first.
                if (intent.hasExtra(CALIBRATION_ARG))
                    sensorEventManager.setCalibrationArg(intent.getFloatExtra(CALIBRATION_ARG, 0));
            }

        }
    };


    private GraphViewManager graphViewManager;

    public DetectorManager(MainActivity activity) {
        super();
        this.activity = activity;
        // The activity receives the 20-sample averages, so MainActivity has to implement
        // LastTenValuesCallback.
        lastTenValuesCallback = activity;
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(ACTION_CALIBRATION);
        // Registered here and unregistered in onDestroy, with the app's own local broadcasts only,
        // so other apps can't calibrate.
        LocalBroadcastManager.getInstance(activity).registerReceiver(calibrationBroadcastReceiver, intentFilter);

    }

    /**
     * Must run before onResume, because it creates the sensor manager and event manager that
     * registration uses.
     */
    void initSurfaceView(SurfaceView surfaceView) {
        detectorSurfaceManager = new DetectorSurfaceManager(activity);
        graphViewManager = new GraphViewManager(activity);
        SurfaceHolder holder = surfaceView.getHolder();
        holder.addCallback(detectorSurfaceManager);
        sensorManager = (SensorManager) activity.getSystemService(Context.SENSOR_SERVICE);

        sensorEventManager = new SensorEventManager();
        sensorEventManager.setDetectorEventsListener(this);
    }

    public void onResume() {
        registerSensorManagers();
    }


    private void registerSensorManagers() {

        // Unregistering first lets this run again, as after a precision change, without the
        // listener staying registered twice or keeping the old delay.
        if (sensorEventManager != null) {
            sensorManager.unregisterListener(sensorEventManager);
        }


        // Linear acceleration, which excludes gravity, is preferred; the raw accelerometer is the
        // fallback, and a dialog is shown when neither exists.
        Sensor sensor = sensorManager.getDefaultSensor(Sensor.TYPE_LINEAR_ACCELERATION);

        if (sensor == null) {

            sensor = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);

            if (sensor == null) {
                VibrometerUtils.showDialog(Const.INFO_NO_ACCELOMETER, activity);
                // The sent flag is stored on the first pass, so later resumes skip this step
                // whichever branch runs.
                if (!AppSettings.getInstance().isSensorInfoSent()) {
                    sendAccelerometerInfo(false);
                }

            } else {
                if (!AppSettings.getInstance().isSensorInfoSent()) {
                    sendAccelerometerInfo(true);
                }
            }

        } else {
            if (!AppSettings.getInstance().isSensorInfoSent()) {
                sendAccelerometerInfo(true);
            }

        }


        // The rate is the stored sensitivity, 0 to 3, passed straight on as a SensorManager delay.
        sensorManager
                .registerListener(sensorEventManager, sensor, AppSettings.getInstance().getSensorSensitivity());


    }


    private void sendAccelerometerInfo(boolean sensorAvailable) {
        try {
            AppSettings.getInstance().setIsSensorInfoSent(true);
            String msg = Build.MANUFACTURER + " " + Build.MODEL + " " + Build.ID;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    public void onPause() {
        unregisterServices();
    }

    private void unregisterServices() {
        sensorManager.unregisterListener(sensorEventManager);
    }


    @Override
    public void onPreferenceChange(String key) {
        // A precision change needs a new registration because the rate is fixed when
        // registerListener runs; the graph keys only refresh the chart.
        switch (key) {
            case "sensor_precision":
                registerSensorManagers();
                break;
            case "chart_refresh_rate":
            case "chart_mode":
                graphViewManager.refreshGraphMode();
                break;
            default:
                break;
        }
    }

    @Override
    public boolean onPreferenceClick(String key) {

        try {
            // Every key other than contact_developer opens the more-apps page. Any exception is
            // swallowed, and the click always counts as handled.
            switch (key) {
                case "contact_developer":
                    Intent intent = new Intent(Intent.ACTION_SEND);
                    // The message/rfc822 type limits the chooser to email apps.
                    intent.setType("message/rfc822");
                    intent.putExtra(Intent.EXTRA_EMAIL, new String[]{"support@developer.example"});
                    intent.putExtra(Intent.EXTRA_SUBJECT, "Vibrometer");
                    activity.startActivity(Intent.createChooser(intent, "Select email application."));
                    break;
                case "more_apps":
                default:
                    activity.openMoreApps();
                    break;
            }
        } catch (Exception ignored) {

        }
        return true;
    }

    @Override
    public void onAccelerometerDataChanged(float value) {
        // Each reading feeds the surface, the graph and the averager; initSurfaceView must have
        // run first, or the first two are null.
        detectorSurfaceManager.onAccelerometerDataChanged(value);
        graphViewManager.onAccelerometerDataChanged(value);
        gatherTwentyValues(value);
    }

    private float valuesSum;
    private int samplesCount;
    private LastTenValuesCallback lastTenValuesCallback;

    /**
     * Adds up readings and reports their mean on every 20th one, then resets, so the reports never
     * overlap: 20 readings summing to 30 report 1.5.
     */
    private void gatherTwentyValues(float value) {
        valuesSum += value;
        samplesCount++;
        if (samplesCount == 20) {
            if (lastTenValuesCallback != null) {
                lastTenValuesCallback.twentyValuesGathered(valuesSum / 20);
            }

            valuesSum = 0;
            samplesCount = 0;
        }
    }

    /**
     * Releases the receiver registered in the constructor; detectorSurfaceManager only exists
     * after initSurfaceView has run.
     */
    public void onDestroy() {
        LocalBroadcastManager.getInstance(activity).unregisterReceiver(calibrationBroadcastReceiver);
        this.detectorSurfaceManager.onDestroy();
    }
}
