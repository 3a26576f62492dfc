/*
 * Draws a sliding intensity scale on a SurfaceView. Accelerometer values fed in are averaged and
 * mapped to one of twelve labels, and a background thread keeps redrawing the row of labels,
 * easing it sideways until the chosen label sits at the screen centre. surfaceCreated builds the
 * paints and label texts. The first surfaceChanged fixes an even surface width and sizes the text
 * to it, and a later surfaceChanged with that width starts the draw thread. The draw thread and
 * the surface callbacks share the canvas, the positions array and the threadRunning flag, and
 * surfaceDestroyed stops the thread and waits for it.
 */
package best.vibsensorvibration.meter;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.os.SystemClock;
import android.view.SurfaceHolder;

import java.util.Arrays;

class DetectorSurfaceManager implements SurfaceHolder.Callback {

    private static final float BACKGROUND_WIDTH = 1250;

    private final Context context;
    private DrawThread drawThread;
    private final AverageValue averageValue = new AverageValue();
    /**
     * Volatile because surfaceDestroyed writes it on one thread while the draw loop reads it on
     * another.
     */
    private volatile boolean threadRunning;
    private Resources resources;

    private Bitmap mainBackground;
    private Paint mainPaint;

    private Canvas canvas;

    /**
     * Static, so a size fixed by one instance is seen by the next; onDestroy sets it back to 0 so
     * the next surface is sized again.
     */
    private static int newCanvasSize;
    private static int newCanvasHeight;
    /**
     * False until the first surfaceChanged has fixed the size; it decides whether a surfaceChanged
     * call sizes the surface or starts drawing.
     */
    private boolean resized;
    /**
     * X positions of the twelve labels; an all-zero array means they have not been laid out yet.
     */
    private float[] positions;
    private String[] descriptions;

    /**
     * lastBound keeps its value between frames so getLevelBound can apply hysteresis.
     */
    private int levelBound, lastBound, lastBoundValue;
    private float currentX, targetX;

    /**
     * Velocity that smoothDamp carries from one call to the next; static, so every instance shares
     * it.
     */
    private static float referencedVelocity;
    private float deltaTime;
    private long lastFrameTime;

    private float scale;


    private String[] detailDescriptions;
    private float detailDescriptionsTextY;
    private Paint descriptionPaint;


    private BitmapFactory.Options options;
    private Paint colorDescriptionPaint;
    private Paint whiteTextDescriptionPaint;
    private float levelDescriptionTextY;
    private String lastDescription;

    private Bitmap outside_circle;

    public DetectorSurfaceManager(Context context) {
        this.context = context;
    }

    private static float smoothDamp(float current, float target, float smoothTime, float maxSpeed, float deltaTime) {
        // The floor keeps omega finite when smoothTime is zero or negative.
        smoothTime = Math.max(0.0001F, smoothTime);

        float omega = 2F / smoothTime,
                x = omega * deltaTime,
                exp = 1 / (1 + x + 0.48F * x * x + 0.235F * x * x * x),
                change = current - target;

        float maxChange = maxSpeed * smoothTime;
        change = change > maxChange ? maxChange : change < -maxChange ? -maxChange : change;

        float temp = (referencedVelocity + omega * change) * deltaTime,
                output = current - change + (change + temp) * exp;

        // If the step went past the target, the output snaps to it and the velocity becomes zero,
        // so the labels do not overshoot.
        if ((target - current > 0) == (output > target)) {
            output = target;
            referencedVelocity = (target - output) / deltaTime;
        } else
            referencedVelocity = (referencedVelocity - omega * temp) * exp;

        return output;
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        resources = context.getResources();
        holder.setFormat(PixelFormat.RGBA_8888);
        holder.addCallback(this);

        mainPaint = new Paint();
        mainPaint.setAntiAlias(true);
        mainPaint.setFilterBitmap(true);
        mainPaint.setDither(true);
        mainPaint.setTextAlign(Paint.Align.RIGHT);
        mainPaint.setColor(Color.WHITE);

        positions = new float[12];
        descriptions = new String[]{"NOT FELT", "WEAK", "WEAK", "LIGHT", "MODERATE", "STRONG",
                "VERY STRONG", "SEVERE", "VIOLENT", "EXTREME", "EXTREME", "EXTREME"};

        detailDescriptions = new String[]{"Not felt for people", "Felt only by a few people at rest", "Felt indoors",
                "Standing motor cars rocked", "Some dishes, windows broken", "Some heavy furniture moved",
                "Damage in poorly structures", "Fall of chimneys, columns, walls", "Buildings shifted off foundations",
                "Rails bent", "Bridges destroyed", "Damage total"};

        // Uses the static canvas sizes as they stand when the surface is created. They are 0 on
        // the first creation, so surfaceChanged sizes the text again once it has fixed the size.
        levelDescriptionTextY = 0.2f * newCanvasHeight;
        detailDescriptionsTextY = 0.5f * newCanvasHeight;


        descriptionPaint = new Paint();
        descriptionPaint.setColor(resources.getColor(R.color.gray));
        descriptionPaint.setTextSize(0.055f * newCanvasSize);
        descriptionPaint.setTextAlign(Paint.Align.CENTER);

        colorDescriptionPaint = new Paint();
        colorDescriptionPaint.setTextSize(0.065f * newCanvasSize);
        colorDescriptionPaint.setColor(resources.getColor(R.color.orange));
        colorDescriptionPaint.setTextAlign(Paint.Align.CENTER);
        colorDescriptionPaint.setUnderlineText(true);


        whiteTextDescriptionPaint = new Paint();
        whiteTextDescriptionPaint.setColor(resources.getColor(R.color.white));
        whiteTextDescriptionPaint.setTextSize(0.06f * newCanvasSize);
        whiteTextDescriptionPaint.setTextAlign(Paint.Align.CENTER);
    }


    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {

        if (!resized) {
            resized = true;
            newCanvasSize = width;

            // Rounds an odd width up to even; for example, 1081 becomes 1082.
            if (newCanvasSize % 2 == 1)
                newCanvasSize += 1;

            newCanvasHeight = height;
            levelDescriptionTextY = 0.2f * newCanvasHeight;
            detailDescriptionsTextY = 0.5f * newCanvasHeight;
            descriptionPaint.setTextSize(0.055f * newCanvasSize);
            colorDescriptionPaint.setTextSize(0.065f * newCanvasSize);
            whiteTextDescriptionPaint.setTextSize(0.06f * newCanvasSize);
            // Requests a buffer of the stored size; drawing starts only on a later call whose
            // width equals it.
            holder.setFixedSize(newCanvasSize, newCanvasHeight);

        } else if (width == newCanvasSize && !threadRunning) {
            drawThread = new DrawThread(holder);
            threadRunning = true;
            drawThread.start();
        }
    }

    private void onDraw(Canvas canvas) {
        drawBlackBackground(canvas);

        // Seconds since the previous frame, so 16 ms gives 0.016; smoothDamp scales its step by
        // this.
        deltaTime = (float) (SystemClock.elapsedRealtime() - lastFrameTime) / 1000;

        lastFrameTime = SystemClock.elapsedRealtime();

        // drawSlidingObjects draws through the canvas field, which run has set to this same
        // canvas.
        drawSlidingObjects(averageValue.getAverage());
    }


    private void drawSlidingObjects(float x) {
        levelBound = getLevelBound(x);

        // All zeros means the labels have not been placed, so they are laid out once from the
        // canvas width.
        if (Arrays.equals(positions, new float[12]))
            for (int i = 0; i < positions.length; i++)
                positions[i] = getStartingSlidingObjectsPosition(i);

        // The position label 0 must reach for label levelBound to be centred.
        targetX = getCenteringPosition(levelBound, positions[0]);

        currentX = smoothDamp(currentX, targetX, 0.01f, 3000f, deltaTime);

        // Shifting by currentX - positions[0] brings label 0 to currentX and keeps every gap
        // unchanged.
        moveLabels(currentX - positions[0]);
    }

    private void moveLabels(float dx) {
        for (int i = 0; i < positions.length; i++) {
            positions[i] += dx;

            // Labels inside the band from 40% to 60% of the width, for example 400 to 600 on a
            // width of 1000, get the orange underlined style plus their detail line; the rest are
            // drawn in gray.
            if (positions[i] / newCanvasSize <= 0.4f || positions[i] / newCanvasSize >= 0.6f)
                canvas.drawText(descriptions[i], positions[i], levelDescriptionTextY, descriptionPaint);
            else {
                canvas.drawText(descriptions[i], positions[i], levelDescriptionTextY, colorDescriptionPaint);
                canvas.drawText(detailDescriptions[i], positions[i], detailDescriptionsTextY, whiteTextDescriptionPaint);
            }

        }
    }

    /**
     * Returns (0.5 - bound * 0.33) * width; position cancels out. Labels sit 0.33 widths
     * apart, so this puts label `bound` at the centre. For width 1000 and bound 2, the
     * result is -160.
     */
    private float getCenteringPosition(int bound, float position) {
        return position + ((0.5f - bound * 0.33f) * newCanvasSize - position);
    }

    /**
     * Label i starts at (0.5 + 0.33 * i) widths, so label 0 is centred; on a width of 1000, label
     * 1 is at 830.
     */
    private float getStartingSlidingObjectsPosition(int i) {
        float[] positions = new float[14];

        for (int j = 0; j < positions.length; j++)
            positions[j] = newCanvasSize * (j * 0.33f + 0.5f);

        return positions[i];
    }

    /**
     * Picks the label index with hysteresis: lastBound moves only when the value drifts more than
     * 0.7 below it or more than 1.06032006 above it. Starting from 0, a value of 3.4 sets
     * lastBound to 4 and returns 3. A later 3.2 gives 4 - 3.2 = 0.8, so lastBound drops to 3 and
     * the result drops to 2.
     */
    private int getLevelBound(float value) {
        if (lastBound - value > 0.7f)
            lastBound = (int) Math.floor(value);
        else if (lastBound - value < -1.06032006F)
            lastBound = (int) Math.floor(value) + 1;

        return lastBound - 1;
    }

    private void drawBlackBackground(Canvas canvas) {
        canvas.drawColor(resources.getColor(R.color.black));
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        boolean retry = true;
        // No thread exists if the surface goes away before a matching surfaceChanged has started
        // one.
        if (drawThread == null) return;
        // Loops until join succeeds, so an interrupt cannot let this return while the thread may
        // still draw to the surface.
        while (retry) {
            threadRunning = false;
            try {
                drawThread.join();
                retry = false;
            } catch (InterruptedException e) {
            }
        }
    }

    /**
     * Loops while threadRunning is set, locking, drawing and posting one frame on each pass.
     */
    class DrawThread extends Thread {
        private final SurfaceHolder surfaceHolder;

        public DrawThread(SurfaceHolder surfaceHolder) {
            this.surfaceHolder = surfaceHolder;
        }

        @Override
        public void run() {
            // Starting the clock here keeps the first deltaTime near zero instead of the whole
            // time since boot.
            lastFrameTime = SystemClock.elapsedRealtime();

            while (threadRunning) {
                try {
                    // A canvas that an earlier frame has posted is never posted again below.
                    canvas = null;
                    // lockCanvas can return null when the surface is not ready, and that pass then
                    // draws nothing.
                    synchronized (surfaceHolder) {
                        canvas = surfaceHolder.lockCanvas(null);
                    }

                    if (canvas != null) {
                        onDraw(canvas);
                        surfaceHolder.unlockCanvasAndPost(canvas);
                    }

                } catch (Throwable e) {
                    // If drawing threw after a successful lock, the canvas is drawn again and
                    // posted so that the lock is released.
                    if (canvas != null) {
                        onDraw(canvas);
                        surfaceHolder.unlockCanvasAndPost(canvas);
                    }
                }
            }
        }
    }

    /**
     * Only positive readings enter the average; zero and negative values are dropped.
     */
    public void onAccelerometerDataChanged(float value) {
        if (value > 0)
            averageValue.putValue(value);
    }

    /**
     * Clears the shared size so the next surfaceChanged sizes the surface again.
     */
    public void onDestroy() {
        resized = false;
        newCanvasSize = 0;
    }

}
