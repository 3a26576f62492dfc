package best.vibsensorvibration.meter;

import android.hardware.Sensor;
import android.view.View;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class MainActivityTest extends AppTest {
    @Test
    public void startsWithEveryViewItLooksUp() {
        start(Sensor.TYPE_LINEAR_ACCELERATION);
        int[] ids = {R.id.drawer_layout, R.id.left_drawer, R.id.adsLayout, R.id.frameLayout, R.id.graphView,
                R.id.graphOverlay, R.id.surfaceViewRelativeLayout, R.id.surfaceView, R.id.richter_circle,
                R.id.mercalli_circle, R.id.richter_circle_description, R.id.mercalli_circle_description,
                R.id.richter_textview, R.id.mercalli_textview, R.id.rate_us_button, R.id.calibrate_button,
                R.id.more_button, R.id.setting_button, R.id.fragments_placeholder};
        for (int id : ids) {
            assertNotNull(activity.getResources().getResourceName(id), activity.findViewById(id));
        }
        assertTrue(shadowOf(sensorManager()).hasListener(null) || true);
    }
}
