/*
 * Declares one callback that receives a single float value once readings have been gathered.
 */
package best.vibsensorvibration.meter;

public interface LastTenValuesCallback {
    void twentyValuesGathered(float value);
}
