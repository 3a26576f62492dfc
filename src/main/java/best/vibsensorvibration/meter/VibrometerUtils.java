package best.vibsensorvibration.meter;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

/**
 * Shows the app's dialogs and keeps the latest report, which calibration turns into level I.
 */
class VibrometerUtils {
    private static float mercalliValue;

    /** Calibration needs only the Mercalli value; the Richter one is not kept. */
    static void setCalibrationValue(float richter, float mercalli) {
        mercalliValue = mercalli;
    }

    /**
     * Ids switched off in AppSettings, and ids that the app has no dialog for, show nothing.
     */
    static void showDialog(int dialogId, final Activity activity) {
        if (!AppSettings.getInstance().isDialogEnabled(dialogId)) {
            return;
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        switch (dialogId) {
            case Const.CALIBRATE_DIALOG:
                builder.setTitle(R.string.calibrate_title)
                        .setMessage(R.string.calibrate_message)
                        .setNegativeButton(android.R.string.cancel, null)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                calibrate(activity);
                            }
                        });
                break;
            case Const.INFO_NO_ACCELOMETER:
                builder.setTitle(R.string.no_accelerometer_title)
                        .setMessage(R.string.no_accelerometer_message)
                        .setPositiveButton(android.R.string.ok, null);
                break;
            case Const.ABOUT_DIALOG:
                builder.setTitle(R.string.app_name)
                        .setMessage(R.string.about_message)
                        .setPositiveButton(android.R.string.ok, null);
                break;
            default:
                return;
        }
        builder.show();
    }

    /**
     * The offset grows by the latest Mercalli value less 1, so the current reading becomes level I.
     * DetectorManager's receiver hands it to SensorEventManager.
     */
    private static void calibrate(Activity activity) {
        float calibrationArg = AppSettings.getInstance().getCalibrationArg() + mercalliValue - 1;
        AppSettings.getInstance().setCalibrationArg(calibrationArg);
        Intent intent = new Intent(DetectorManager.ACTION_CALIBRATION);
        intent.putExtra(DetectorManager.CALIBRATION_ARG, calibrationArg);
        LocalBroadcastManager.getInstance(activity).sendBroadcast(intent);
    }
}
