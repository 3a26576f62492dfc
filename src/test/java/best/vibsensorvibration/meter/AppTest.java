package best.vibsensorvibration.meter;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;

import io.paperdb.Paper;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts MainActivity as the app starts it, with fresh settings, and feeds it sensor readings.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    protected MainActivity activity;
    protected Sensor sensor;

    /** A fresh install: no stored settings, and none kept in memory. */
    @Before
    public void freshSettings() {
        Paper.init(RuntimeEnvironment.getApplication());
        Paper.book().destroy();
        ReflectionHelpers.setStaticField(AppSettings.class, "instance", null);
    }

    protected SensorManager sensorManager() {
        return (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
    }

    /** Starts the app with a sensor of the given type, or with none for 0. */
    protected MainActivity start(int sensorType) {
        if (sensorType != 0) {
            sensor = ShadowSensor.newInstance(sensorType);
            shadowOf(sensorManager()).addSensor(sensor);
        }
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        return activity;
    }

    /** What the screen shows in fragments_placeholder, or null. */
    protected android.app.Fragment shownFragment() {
        return activity.getFragmentManager().findFragmentById(R.id.fragments_placeholder);
    }

    protected String text(int id) {
        return ((android.widget.TextView) activity.findViewById(id)).getText().toString();
    }

    /** Taps an item of the drawer menu. */
    protected void drawerItem(int position) {
        android.widget.ListView list = (android.widget.ListView) activity.findViewById(R.id.left_drawer);
        list.performItemClick(list.getChildAt(position), position, position);
        idle();
    }

    protected void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    /** Sends a reading (m/s²) to the sensor's listeners, then lets 20 ms pass. */
    protected void feed(float x, float y, float z) {
        shadowOf(sensorManager()).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                .setSensor(sensor).setValues(new float[]{x, y, z}).setTimestamp(0).build());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
    }
}
