/*
 * Shared constants: the unit label, log tag, dialog ids and chart size.
 */
package best.vibsensorvibration.meter;

class Const {
	
	public static final boolean isSamsung = false;
	public static final String uTesla = "µT";
	public static final String TAG = "Marlow";
	
	//Dialogs
	public static final int ABOUT_DIALOG = 0;
	public static final int RATE_US_DIALOG = 1;
	public static final int CALIBRATE_DIALOG = 2;
	public static final int HELP_DIALOG = 3;
	/**
	 * Sets the size of the per-dialog disable array, so only ids 0 to 3 can be turned off; ids 5
	 * and 6 lie outside it.
	 */
	public static final int DIALOGS_COUNTER = 4;
	public static final int INFO_NO_ACCELOMETER = 5;
	public static final int ROCKET_DIALOG = 6;
	
	//chart
	public static final int CHART_MAX_DATA_POINTS_COUNT = 45;
}
