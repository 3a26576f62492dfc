/*
 * Turns accelerometer samples into a Mercalli-style level from 1 to 12 and pushes each result to
 * the registered listener. Linear-acceleration samples are used as they are, while raw
 * accelerometer samples first have a low-pass estimate of gravity subtracted. The level comes from
 * the acceleration magnitude placed within a table of ascending bounds, interpolated, shifted by
 * the calibration offset and clamped.
 */
package best.vibsensorvibration.meter;

import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;

class SensorEventManager implements SensorEventListener {
    private DetectorEventsListener detectorEventsListener = null;
    /**
     * Weight of the previous gravity estimate. Gravity starts at zero, so early raw samples still
     * contain most of gravity until the filter settles.
     */
    private final float alpha = 0.8f;
    private float[] gravity = new float[3];
    private float[] sensorValues;

    private float accelerometerData;
    private float calibrationArg = 0f;
    private Float[] mercalliScaleBounds = {0f, 0.016671306f, 0.08551121f, 0.1372931f,
            0.38245934f, 0.9022118f, 1.765197f, 3.334261f, 6.3743224f, 12.160246f};

    SensorEventManager() {
        sensorValues = new float[3];
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        if (event.sensor.getType() == Sensor.TYPE_LINEAR_ACCELERATION) {
            sensorValues = event.values;
            accelerometerData = calculateMercalliScale(event.values);

            notifyListener();
        } else if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
            gravity[0] = alpha * gravity[0] + (1 - alpha) * event.values[0];
            gravity[1] = alpha * gravity[1] + (1 - alpha) * event.values[1];
            gravity[2] = alpha * gravity[2] + (1 - alpha) * event.values[2];

            sensorValues[0] = event.values[0] - gravity[0];
            sensorValues[1] = event.values[1] - gravity[1];
            sensorValues[2] = event.values[2] - gravity[2];

            accelerometerData = calculateMercalliScale(sensorValues);

            notifyListener();
        }
    }

    public void setCalibrationArg(float arg) {
        calibrationArg = arg;
    }

    private float calculateMercalliScale(float[] values) {
        float force = (float) Math.sqrt(values[0] * values[0] + values[1] * values[1] +
                values[2] * values[2]);
        int bound = checkMercalliBound(force);
        // Magnitudes at or above the last bound map straight to 12, without subtracting the
        // calibration offset.
        if (bound == mercalliScaleBounds.length) {
            return 12f;
        }

        // bound is at least 1 because the first bound is 0. A magnitude of 0.5 passes five bounds,
        // so 5 + (0.5 - 0.382) / (0.902 - 0.382) gives about 5.23 before calibration; results
        // below 1 are raised to 1.
        float level = bound + (force - mercalliScaleBounds[bound - 1]) /
                (mercalliScaleBounds[bound] - mercalliScaleBounds[bound - 1]) - calibrationArg;
        return level < 1.0f ? 1f : level;
    }

    /**
     * Counts the bounds at or below value; with ascending bounds this equals the index of the
     * first bound above it.
     */
    private int checkMercalliBound(float value) {
        int bound = 0;
        for (int i = 0; i < mercalliScaleBounds.length; i++) {
            if (value >= mercalliScaleBounds[i]) {
                bound++;
            }
        }
        return bound;
    }

    private void notifyListener() {
        if (detectorEventsListener != null) {
            detectorEventsListener.onAccelerometerDataChanged(accelerometerData);
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }

    public void setDetectorEventsListener(DetectorEventsListener detectorEventsListener) {
        this.detectorEventsListener = detectorEventsListener;
    }
}
