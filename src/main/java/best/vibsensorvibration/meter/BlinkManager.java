package best.vibsensorvibration.meter;

import android.os.Handler;
import android.os.Looper;
import android.widget.ImageView;

import java.util.ArrayList;
import java.util.List;

/**
 * Singleton that pulses the alpha of every registered ImageView in step, on the main looper.
 */
public class BlinkManager {
    private static final float ALPHA_STEP = 0.025f;
    private static final long DEFAULT_BLINK_REFRESH_MS = 80;
    private static long blinkRefreshMs = DEFAULT_BLINK_REFRESH_MS;
    private static final BlinkManager ourInstance = new BlinkManager();
    private final List<ImageView> imageViewList = new ArrayList<>();
    private Handler mainHandler;
    private boolean running;
    private float currentAlpha;
    private float direction = 1;
    private final Runnable blinkingRunnable = new Runnable() {
        @Override
        public void run() {
            int size = imageViewList.size();
            if (size > 0) {
                running = true;
                refreshAlpha(size);
                // Re-posts itself every blinkRefreshMs (80 ms by default) while any view is
                // registered. When the list is empty it stops, and addGlowImage restarts it.
                mainHandler.postDelayed(this, blinkRefreshMs);
            } else {
                running = false;
            }
        }
    };

    private BlinkManager() {
    }

    public static long getBlinkRefreshMs() {
        return blinkRefreshMs;
    }

    public static BlinkManager getInstance() {
        return ourInstance;
    }


    public static void setBlinkRefreshMs(long blinkRefreshMs) {
        BlinkManager.blinkRefreshMs = blinkRefreshMs;
    }


    /**
     * The list is read by the runnable on the main thread, so add and remove views from the main
     * thread.
     */
    public void addGlowImage(ImageView imageView) {
        if (mainHandler == null) {
            mainHandler = new Handler(Looper.getMainLooper());
        }
        if (!imageViewList.contains(imageView)) {
            imageViewList.add(imageView);
        }
        if (!running) {
            startBlinking();
        }
    }

    private void startBlinking() {
        mainHandler.postDelayed(blinkingRunnable, blinkRefreshMs);
    }

    private void refreshAlpha(int items) {

        // Each tick moves alpha by 0.025. That is 40 ticks, or 40 × 80 ms = 3.2 s at the default
        // period, from 0 to 1.
        // The direction flips once a bound is reached or passed.
        currentAlpha += direction * ALPHA_STEP;
        if (currentAlpha >= 1 || currentAlpha <= 0) {
            direction *= -1;
        }

        for (int i = 0; i < items; i++) {
            ImageView imageView = imageViewList.get(i);
            imageView.setAlpha(currentAlpha);
        }

    }

    public void removeGlowImage(ImageView imageView) {
        // A removed view keeps whatever alpha it had on the last tick.
        if (imageViewList.contains(imageView)) {
            imageViewList.remove(imageView);
        }
    }
}
