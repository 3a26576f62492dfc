/*
 * Sets up a GraphView as a scrolling plot of sensor readings and feeds it from
 * onAccelerometerDataChanged. Readings are summed between updates. When the configured gap has
 * passed, their average is appended twice, first negated and then as is, so the X line zigzags
 * evenly about zero, and a bitmap indicator point moves to just ahead of the newest point. The
 * line series, the indicator series and the time counter are static, so plotted data carries over
 * to a new manager on a new GraphView. refreshGraphMode compares the mode in AppSettings with the
 * one in use and rebuilds which series are shown.
 */
package best.vibsensorvibration.meter;

import android.app.Activity;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.DisplayMetrics;

import com.jjoe64.graphview.DefaultLabelFormatter;
import com.jjoe64.graphview.GraphView;
import com.jjoe64.graphview.GridLabelRenderer;
import com.jjoe64.graphview.Viewport;
import com.jjoe64.graphview.series.DataPoint;
import com.jjoe64.graphview.series.DataPointInterface;
import com.jjoe64.graphview.series.LineGraphSeries;
import com.jjoe64.graphview.series.PointsGraphSeries;

import java.text.NumberFormat;

public class GraphViewManager {

    private final GraphView graphView;
    private final Viewport graphViewViewport;
    private final GridLabelRenderer gridLabelRenderer;

    /**
     * Static so that a new instance reuses the same data; the constructor creates them only when
     * they are absent.
     */
    private static LineGraphSeries<DataPoint> seriesX, seriesY, seriesZ;
    private static PointsGraphSeries indicatorSeries;
    /**
     * Shared x coordinate, which advances by 2 on each plotted update.
     */
    private static float timeValue;

    private long lastUpdateTime;
    private int counter;

    /**
     * xValue, together with counter, holds the running sum and count of readings since the last
     * plotted update.
     */
    private float xValue;
    private float yValue;
    private float zValue;

    private Bitmap indicator;
    private GraphMode currentGraphMode;
    private final NumberFormat numberFormat;
    private float lastAccelerometerData;


    public GraphViewManager(Activity activity) {
        Resources resources = activity.getResources();
        DisplayMetrics displayMetrics = resources.getDisplayMetrics();

        graphView = (GraphView) activity.findViewById(R.id.graphView);
        // Right padding of a sixth of the screen width leaves room past the newest point, where
        // the indicator is drawn.
        graphView.setPadding(0, 0, displayMetrics.widthPixels / 6, 0);
        graphView.setBackgroundColor(resources.getColor(R.color.black));

        if (seriesX == null) {
            seriesX = new LineGraphSeries<>();
            seriesY = new LineGraphSeries<>();
            seriesZ = new LineGraphSeries<>();
        }

        if (indicatorSeries == null)
            indicatorSeries = new PointsGraphSeries<>();

        setLinesThickness();

        seriesX.setColor(resources.getColor(R.color.x_series));
        seriesY.setColor(resources.getColor(R.color.y_series));
        seriesZ.setColor(resources.getColor(R.color.z_series));

        gridLabelRenderer = graphView.getGridLabelRenderer();

        graphView.addSeries(indicatorSeries);
        graphView.addSeries(seriesX);

        indicator = BitmapFactory.decodeResource(resources, R.drawable.indicator);
        // Scales the indicator to a 25th by a 75th of the screen width; with integer division, a
        // width of 1080 gives 43 by 14 pixels.
        indicator = Bitmap.createScaledBitmap(indicator, displayMetrics.widthPixels / 25, displayMetrics.widthPixels / 75, true);

        indicatorSeries.setCustomShape(new PointsGraphSeries.CustomShape() {
            @Override
            public void draw(Canvas canvas, Paint paint, float x, float y, DataPointInterface dataPoint) {
                // Centres the bitmap on the data point.
                canvas.drawBitmap(indicator, x - indicator.getWidth() / 2, y - indicator.getHeight() / 2, paint);
            }
        });

        currentGraphMode = AppSettings.getInstance().getGraphMode();
        numberFormat = NumberFormat.getInstance();


        // Vector mode shows all three lines with whole-number labels, and value mode shows only
        // the X line with one decimal place.
        if (currentGraphMode == GraphMode.MAGNETIC_FIELD_VECTORS) {
            numberFormat.setMaximumFractionDigits(0);

            graphView.addSeries(seriesY);
            graphView.addSeries(seriesZ);
        } else
            numberFormat.setMaximumFractionDigits(1);


        // Labels and grid are hidden, and the y range below is fixed at -13 to 13, so the zigzag
        // stays centred whatever the readings.
        gridLabelRenderer.setNumVerticalLabels(13);
        gridLabelRenderer.setGridStyle(GridLabelRenderer.GridStyle.NONE);
        gridLabelRenderer.setNumHorizontalLabels(0);
        gridLabelRenderer.setLabelFormatter(new DefaultLabelFormatter(numberFormat, numberFormat));
        gridLabelRenderer.setVerticalLabelsVisible(false);
        gridLabelRenderer.setHighlightZeroLines(false);
        gridLabelRenderer.setHorizontalLabelsVisible(false);

        graphViewViewport = graphView.getViewport();
        graphViewViewport.setXAxisBoundsManual(true);
        graphViewViewport.setYAxisBoundsManual(true);
        graphViewViewport.setMinY(-13);
        graphViewViewport.setMaxY(13);
    }

    private void setLinesThickness() {
        seriesX.setThickness(3);
        seriesY.setThickness(3);
        seriesZ.setThickness(3);
    }

    public void refreshGraphMode() {
        GraphMode graphMode = AppSettings.getInstance().getGraphMode();

        // Nothing is cleared when the mode is unchanged, so repeated calls keep the plotted data.
        if (graphMode != currentGraphMode) {
            currentGraphMode = graphMode;
            // Resetting these makes the next reading start a fresh graph at time 0, seeded with
            // the last reading. The indicator starts again too, as x may only grow in a series.
            lastUpdateTime = 0;
            timeValue = 0;
            indicatorSeries.resetData(new DataPoint[]{});

            switch (graphMode) {
                case MAGNETIC_FIELD_VECTORS:
                    // All series are removed and added back so the graph shows exactly the ones
                    // this mode needs, with the indicator first.
                    graphView.removeAllSeries();
                    graphView.addSeries(indicatorSeries);
                    numberFormat.setMaximumFractionDigits(0);

                    seriesX.resetData(new DataPoint[]{new DataPoint(timeValue, lastAccelerometerData)});
                    // Y and Z restart at 0 at x 0, while X restarts at the last reading.
                    seriesY.resetData(new DataPoint[]{new DataPoint(timeValue, 0)});
                    seriesZ.resetData(new DataPoint[]{new DataPoint(timeValue, 0)});

                    graphView.addSeries(seriesX);
                    graphView.addSeries(seriesY);
                    graphView.addSeries(seriesZ);

                    break;
                case MAGNETIC_FIELD_VALUE:
                    graphView.removeAllSeries();
                    graphView.addSeries(indicatorSeries);
                    numberFormat.setMaximumFractionDigits(1);

                    seriesX.resetData(new DataPoint[]{new DataPoint(timeValue, lastAccelerometerData)});

                    graphView.addSeries(seriesX);
                    break;
            }
        }
    }

    public void onAccelerometerDataChanged(float value) {
        lastAccelerometerData = value;

        // Plots only when the gap from AppSettings has passed and some readings have been summed.
        // A nonzero xValue comes only from readings that also raised counter, so counter is at
        // least 1 in the divisions below. After a reset lastUpdateTime is 0, so the first such
        // reading plots at once. The reading that triggers a plot is not itself summed.
        if (System.currentTimeMillis() - lastUpdateTime > AppSettings.getInstance().getGraphRefreshRateValue() && xValue != 0) {
            timeValue += 1;
            float actualX, actualY, actualZ;
            lastUpdateTime = System.currentTimeMillis();
            // Moves the left edge of the viewport to the oldest x still in the X series before the
            // new points are appended.
            graphViewViewport.setMinX(seriesX.getLowestValueX());

            // Example: four readings summing to 8, with timeValue at 10, append (11, -2) and then
            // (12, 2), leaving timeValue at 12.
            actualX = -xValue / counter;

            // Each append scrolls to the end and trims the series to
            // Const.CHART_MAX_DATA_POINTS_COUNT points.
            seriesX.appendData(new DataPoint(timeValue, actualX), true, Const.CHART_MAX_DATA_POINTS_COUNT);
            timeValue += 1;

            actualX = xValue / counter;
            seriesX.appendData(new DataPoint(timeValue, actualX), true, Const.CHART_MAX_DATA_POINTS_COUNT);
            // A limit of one point keeps only the newest indicator, placed 2 units past the last X
            // point.
            indicatorSeries.appendData(new DataPoint(timeValue + 2, actualX), true, 1);

            if (currentGraphMode == GraphMode.MAGNETIC_FIELD_VECTORS) {
                actualY = yValue / counter;
                actualZ = zValue / counter;

                seriesY.appendData(new DataPoint(timeValue, actualY), true, Const.CHART_MAX_DATA_POINTS_COUNT);
                seriesZ.appendData(new DataPoint(timeValue, actualZ), true, Const.CHART_MAX_DATA_POINTS_COUNT);
            }

            // Clears the sums so the next update averages only newer readings.
            counter = 0;
            xValue = yValue = zValue = 0;
        } else {
            // Every reading that does not trigger a plot is counted here.
            counter++;

            if (currentGraphMode == GraphMode.MAGNETIC_FIELD_VECTORS) {
                xValue += 0;
            } else
                xValue += value;

            yValue += 0;
            zValue += 0;
        }

    }

    public enum GraphMode {
        MAGNETIC_FIELD_VECTORS, MAGNETIC_FIELD_VALUE,
    }

    /**
     * Constants run from the smallest gap value, 0 for FASTEST, to the largest, 350 for SLOW.
     */
    public enum GraphRefreshRate {
        FASTEST(0), FAST(75),
        NORMAL(200), SLOW(350);

        public final long refreshRateValue;

        GraphRefreshRate(long refreshRateValue) {
            this.refreshRateValue = refreshRateValue;
        }
    }

}
