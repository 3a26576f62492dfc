/*
 * Callback through which each sensor reading, one float per event, reaches its consumer.
 */
package best.vibsensorvibration.meter;

interface DetectorEventsListener {
    void onAccelerometerDataChanged(float value);
}
