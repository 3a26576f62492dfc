/*
 * Receives preference keys from the settings screen; the click method returns whether the click
 * was handled.
 */
package best.vibsensorvibration.meter;

interface CustomPreferenceListener {
    boolean onPreferenceClick(String key);

    void onPreferenceChange(String key);
}
