/*
 * Checks the app's computing parts one at a time: the level SensorEventManager reports,
 * AverageValue's ring buffer, and the strip's level bound and text sizes in
 * DetectorSurfaceManager. It also checks BlinkManager's period and what GraphViewManager adds to
 * the graph. Private members are reached by reflection, and static state that outlives a test is
 * reset by hand before each test that depends on it.
 */
package best.vibsensorvibration.meter;

import android.hardware.Sensor;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.ImageView;

import com.jjoe64.graphview.GraphView;
import com.jjoe64.graphview.series.DataPointInterface;
import com.jjoe64.graphview.series.Series;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class RulesTest extends AppTest {
    /**
     * The last value handed to the listener, read by level() right after onSensorChanged returns.
     */
    private float level;

    private SensorEventManager sensorEventManager() {
        SensorEventManager manager = new SensorEventManager();
        manager.setDetectorEventsListener(new DetectorEventsListener() {
            @Override
            public void onAccelerometerDataChanged(float value) {
                level = value;
            }
        });
        return manager;
    }

    private float level(SensorEventManager manager, int sensorType, float x, float y, float z) {
        // Only the sensor type and values vary; the timestamp is always 0.
        manager.onSensorChanged(SensorEventBuilder.newBuilder().setSensor(ShadowSensor.newInstance(sensorType))
                .setValues(new float[]{x, y, z}).setTimestamp(0).build());
        return level;
    }

    @Test
    public void mercalliScaleInterpolatesInsideABandAndStopsAtTwelve() {
        SensorEventManager manager = sensorEventManager();
        int linear = Sensor.TYPE_LINEAR_ACCELERATION;
        // 0.1 lies between the band bounds 0.08551121 and 0.1372931, so the level is 3 plus the
        // fraction of the way across, about 3.28.
        assertEquals(3 + (0.1f - 0.08551121f) / (0.1372931f - 0.08551121f), level(manager, linear, 0, 0.1f, 0), 1e-5);
        manager.setCalibrationArg(5);
        // Offset 5 would take 3.28 below 1, and the level is held at exactly 1.
        assertEquals(1, level(manager, linear, 0, 0.1f, 0), 0);
        // 12.160246 is the top band's bound, and the level stops at 12 there.
        assertEquals(12, level(manager, linear, 12.160246f, 0, 0), 0);
    }

    @Test
    public void accelerometerReadingsLoseTheirGravity() {
        SensorEventManager manager = sensorEventManager();
        // The filter starts at zero: the first 9.81 leaves 7.848, level 9 and a quarter.
        float first = level(manager, Sensor.TYPE_ACCELEROMETER, 0, 0, 9.81f);
        assertEquals(9 + (7.848f - 6.3743224f) / (12.160246f - 6.3743224f), first, 1e-4);
        // A second, equal reading leaves less after the filter, so the level falls.
        assertTrue(level(manager, Sensor.TYPE_ACCELEROMETER, 0, 0, 9.81f) < first);
    }

    @Test
    public void averageCountsOnlyFilledSlotsUntilTheBufferWraps() {
        AverageValue average = new AverageValue();
        average.putValue(2);
        average.putValue(4);
        average.putValue(6);
        // Only three slots are filled, and (2 + 4 + 6) / 3 = 4, so empty slots do not pull the
        // mean down.
        assertEquals(4, average.getAverage(), 1e-6);
        average.putValue(8);
        average.putValue(10);
        average.putValue(12); // overwrites the 2
        // Five slots remain after the 2 is overwritten: (4 + 6 + 8 + 10 + 12) / 5 = 8.
        assertEquals(8, average.getAverage(), 1e-6);
    }

    @Test
    public void stripBoundRisesAndFallsWithTheReadings() {
        DetectorSurfaceManager strip = new DetectorSurfaceManager(RuntimeEnvironment.getApplication());
        float[] readings = {1.5f, 5.3f, 5.9f, 4.5f, 4.2f};
        // The bound is not a plain floor of the reading: after 5.9, a reading of 4.5 gives 3, not
        // 4.
        int[] bounds = {1, 5, 5, 3, 3};
        for (int i = 0; i < readings.length; i++) {
            // getLevelBound is private, so it is called by reflection with a float parameter.
            assertEquals(bounds[i], (int) (Integer) ReflectionHelpers.callInstanceMethod(strip, "getLevelBound",
                    ClassParameter.from(float.class, readings[i])));
        }
    }

    @Test
    public void stripTextIsSizedFromTheFirstSurface() {
        // A new process: no surface has set the canvas size yet.
        ReflectionHelpers.setStaticField(DetectorSurfaceManager.class, "newCanvasSize", 0);
        ReflectionHelpers.setStaticField(DetectorSurfaceManager.class, "newCanvasHeight", 0);
        DetectorSurfaceManager strip = new DetectorSurfaceManager(RuntimeEnvironment.getApplication());
        SurfaceHolder holder = new SurfaceView(RuntimeEnvironment.getApplication()).getHolder();
        strip.surfaceCreated(holder);
        strip.surfaceChanged(holder, PixelFormat.RGBA_8888, 1081, 1920);
        // For width 1081 the expected text size is 0.055 × 1082 = 59.51, and the text line sits at
        // 0.2 × 1920 = 384.
        assertEquals(0.055f * 1082, ((Paint) ReflectionHelpers.getField(strip, "descriptionPaint")).getTextSize(), 1e-3);
        assertEquals(0.2f * 1920, (float) (Float) ReflectionHelpers.getField(strip, "levelDescriptionTextY"), 1e-3);
        strip.onDestroy();
    }

    @Test
    public void glowImagesBlinkAtTheSetPeriod() {
        // A new process: no blink loop runs yet.
        ReflectionHelpers.setField(BlinkManager.getInstance(), "running", false);
        // The period is static, so it is set back to 80 at the end of this test.
        BlinkManager.setBlinkRefreshMs(200);
        ImageView glow = new ImageView(RuntimeEnvironment.getApplication());
        glow.setAlpha(0.123f); // no step of 0.025 lands here
        BlinkManager.getInstance().addGlowImage(glow);
        // 199 ms is one short of the period, so the alpha must still be unchanged.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(199));
        assertEquals(0.123f, glow.getAlpha(), 0);
        // At 200 ms the first step lands and moves the alpha.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1));
        assertTrue(glow.getAlpha() != 0.123f);
        BlinkManager.getInstance().removeGlowImage(glow);
        BlinkManager.setBlinkRefreshMs(80);
    }

    @Test
    public void graphGetsMinusAndPlusTheAverageOncePerRefreshInterval() throws InterruptedException {
        start(Sensor.TYPE_LINEAR_ACCELERATION);
        Series<?> series = ((GraphView) activity.findViewById(R.id.graphView)).getSeries().get(1);
        feed(0.016671306f, 0, 0); // level 2, gathered
        feed(0.016671306f, 0, 0); // the first interval ends at once
        List<Double> before = values(series);
        // A mean level of 2 adds the pair -2 and 2 as the series' last two values.
        assertEquals(-2, before.get(before.size() - 2), 1e-6);
        assertEquals(2, before.get(before.size() - 1), 1e-6);
        feed(0.016671306f, 0, 0); // level 2
        feed(0.1372931f, 0, 0); // level 4
        // Within the refresh interval, readings are gathered but nothing is added.
        assertEquals(before, values(series));
        // The graph paces itself by the wall clock, so the test sleeps past NORMAL's interval
        // before the next reading closes it.
        Thread.sleep(GraphViewManager.GraphRefreshRate.NORMAL.refreshRateValue + 1);
        feed(0.016671306f, 0, 0);
        List<Double> after = values(series);
        // 3 is the mean of the 2 and the 4 gathered in that interval.
        assertEquals(-3, after.get(after.size() - 2), 1e-6);
        assertEquals(3, after.get(after.size() - 1), 1e-6);
    }

    @Test
    public void graphKeepsItsIndicatorAndRunsOnAfterTheModeChanges() throws InterruptedException {
        start(Sensor.TYPE_LINEAR_ACCELERATION);
        AppSettings.getInstance().setGraphRefreshRate(GraphViewManager.GraphRefreshRate.FASTEST);
        GraphView graph = (GraphView) activity.findViewById(R.id.graphView);
        Series<?> indicator = graph.getSeries().get(0);
        for (int i = 0; i < 4; i++) {
            feed(0.016671306f, 0, 0); // two updates: the indicator reaches x 6 or more
            Thread.sleep(2);
        }
        // The activity's DetectorManager is called directly, as a preference change would call it.
        DetectorManager settingsListener = ReflectionHelpers.getField(activity, "detectorManager");
        AppSettings.getInstance().setGraphMode(GraphViewManager.GraphMode.MAGNETIC_FIELD_VECTORS);
        // Switching to another mode and back gives a fresh graph.
        settingsListener.onPreferenceChange("chart_mode");
        AppSettings.getInstance().setGraphMode(GraphViewManager.GraphMode.MAGNETIC_FIELD_VALUE);
        settingsListener.onPreferenceChange("chart_mode");
        feed(0.016671306f, 0, 0);
        Thread.sleep(2);
        feed(0.016671306f, 0, 0); // the fresh graph's first update
        assertTrue(graph.getSeries().contains(indicator));
        // The same indicator series is kept on the fresh graph, and its highest x is back to 4,
        // below the 6 it had reached.
        assertEquals(4, indicator.getHighestValueX(), 0);
    }

    private static List<Double> values(Series<?> series) {
        List<Double> values = new ArrayList<>();
        // Reads every point from the lowest to the highest x and keeps only y.
        Iterator<? extends DataPointInterface> points = series.getValues(series.getLowestValueX(), series.getHighestValueX());
        while (points.hasNext()) {
            values.add(points.next().getY());
        }
        return values;
    }
}
