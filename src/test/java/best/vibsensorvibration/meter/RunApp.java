package best.vibsensorvibration.meter;

import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.hardware.Sensor;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSurfaceView;

import java.io.BufferedReader;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

import static org.robolectric.Shadows.shadowOf;

/**
 * The app's start (see README), left out of the normal test run: plays the host's part for
 * MainActivity on Robolectric. It gives the device a sensor (-Dsensor=linear, accelerometer or
 * none), creates the display surface, feeds the readings file (-Dreadings, lines "x y z" in m/s²)
 * 20 ms apart, prints what the screen shows and writes target/window.png and target/surface.png.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xxhdpi")
public class RunApp extends AppTest {

    @Test
    public void run() throws Exception {
        String sensorName = System.getProperty("sensor", "linear");
        start(sensorName.equals("none") ? 0 : sensorName.equals("accelerometer")
                ? Sensor.TYPE_ACCELEROMETER : Sensor.TYPE_LINEAR_ACCELERATION);

        SurfaceView surfaceView = (SurfaceView) activity.findViewById(R.id.surfaceView);
        List<SurfaceHolder.Callback> callbacks = new ArrayList<>(
                ((ShadowSurfaceView.FakeSurfaceHolder) surfaceView.getHolder()).getCallbacks());
        BitmapHolder holder = new BitmapHolder(callbacks);
        while (holder.update(surfaceView.getWidth(), surfaceView.getHeight())) {
            // a real SurfaceView applies the requested format and size on its next layout
        }

        String readings = System.getProperty("readings");
        if (readings != null && sensor != null) {
            try (BufferedReader reader = new BufferedReader(new FileReader(readings))) {
                String line;
                while ((line = reader.readLine()) != null) {
                    String[] xyz = line.trim().split("\\s+");
                    if (xyz.length == 3) {
                        feed(Float.parseFloat(xyz[0]), Float.parseFloat(xyz[1]), Float.parseFloat(xyz[2]));
                        holder.drawFrame();
                        Thread.sleep(20); // the graph paces itself by the wall clock
                    }
                }
            }
        }

        System.out.println("Mercalli: " + text(R.id.mercalli_textview));
        System.out.println("Richter: " + text(R.id.richter_textview));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        if (dialog != null && dialog.isShowing()) {
            System.out.println("Dialog: " + shadowOf(dialog).getTitle() + ": " + shadowOf(dialog).getMessage());
        }

        View window = activity.getWindow().getDecorView();
        Bitmap screen = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
        window.draw(new Canvas(screen));
        save(screen, "target/window.png");
        save(holder.bitmap, "target/surface.png");

        holder.destroy();
    }

    private static void save(Bitmap bitmap, String path) throws IOException {
        try (FileOutputStream out = new FileOutputStream(path)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Wrote " + path);
    }

    /**
     * A surface whose canvas draws on a Bitmap. Like SurfaceView, it is created anew when its
     * format changes and takes the fixed size when one is set. The app's draw thread gets one
     * frame each time drawFrame is called, so every frame sees the 20 ms since the last reading.
     */
    static class BitmapHolder implements SurfaceHolder {
        private final List<Callback> callbacks;
        private final Semaphore frameAllowed = new Semaphore(0);
        private final Semaphore framePosted = new Semaphore(0);
        private volatile boolean destroyed;
        Bitmap bitmap;
        private int format = PixelFormat.OPAQUE;
        private int requestedFormat = format;
        private int fixedWidth;
        private int fixedHeight;

        /** Applies the requested format and size; false when nothing changed. */
        boolean update(int viewWidth, int viewHeight) {
            int width = fixedWidth > 0 ? fixedWidth : viewWidth;
            int height = fixedHeight > 0 ? fixedHeight : viewHeight;
            boolean creating = bitmap == null || format != requestedFormat;
            boolean sizeChanged = bitmap == null || bitmap.getWidth() != width || bitmap.getHeight() != height;
            if (creating && bitmap != null) {
                for (Callback callback : new ArrayList<>(callbacks)) {
                    callback.surfaceDestroyed(this);
                }
            }
            format = requestedFormat;
            if (sizeChanged) {
                bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            }
            if (creating) {
                for (Callback callback : new ArrayList<>(callbacks)) {
                    callback.surfaceCreated(this);
                }
            }
            if (creating || sizeChanged) {
                for (Callback callback : new ArrayList<>(callbacks)) {
                    callback.surfaceChanged(this, format, width, height);
                }
            }
            return creating || sizeChanged;
        }

        BitmapHolder(List<Callback> callbacks) {
            this.callbacks = callbacks;
        }

        void drawFrame() throws InterruptedException {
            frameAllowed.release();
            framePosted.tryAcquire(5, TimeUnit.SECONDS);
        }

        /** The draw thread gets no more canvas, so it can stop when the callbacks are told. */
        void destroy() {
            destroyed = true;
            frameAllowed.release();
            for (Callback callback : new ArrayList<>(callbacks)) {
                callback.surfaceDestroyed(this);
            }
        }

        @Override
        public Canvas lockCanvas(Rect dirty) {
            if (!destroyed) {
                frameAllowed.acquireUninterruptibly();
            }
            return destroyed ? null : new Canvas(bitmap);
        }

        @Override
        public Canvas lockCanvas() {
            return lockCanvas(null);
        }

        @Override
        public void unlockCanvasAndPost(Canvas canvas) {
            framePosted.release();
        }

        @Override
        public void addCallback(Callback callback) {
            if (!callbacks.contains(callback)) {
                callbacks.add(callback);
            }
        }

        @Override
        public void removeCallback(Callback callback) {
            callbacks.remove(callback);
        }

        @Override
        public void setFixedSize(int width, int height) {
            fixedWidth = width;
            fixedHeight = height;
        }

        @Override
        public void setFormat(int format) {
            requestedFormat = format;
        }

        @Override
        public boolean isCreating() {
            return false;
        }

        @Override
        public void setSizeFromLayout() {
        }

        @Override
        public void setType(int type) {
        }

        @Override
        public void setKeepScreenOn(boolean screenOn) {
        }

        @Override
        public Surface getSurface() {
            return null;
        }

        @Override
        public Rect getSurfaceFrame() {
            return new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
        }
    }
}
