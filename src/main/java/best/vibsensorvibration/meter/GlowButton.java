/*
 * Compound button that inflates a layout holding a glow image and a source image, takes both
 * drawables from XML attributes, and hands the glow image to the shared BlinkManager while the
 * button is visible or focused. The one-argument constructor only inflates, while the others also
 * read attributes. Focus, window focus and visibility changes all feed one setBlinking switch, so
 * the latest of these events decides whether the glow is registered.
 */
package best.vibsensorvibration.meter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.RelativeLayout;

public class GlowButton extends RelativeLayout {


    private ImageView glowImage;
    private ImageView srcImage;

    public GlowButton(Context context) {
        super(context);
        initializeViews(context);
    }

    public GlowButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        initializeViews(context, attrs);

    }

    public GlowButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initializeViews(context, attrs);
    }

    @SuppressLint("NewApi")
    public GlowButton(Context context, AttributeSet attrs, int defStyleAttr,
                      int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        initializeViews(context, attrs);
    }

    private void initializeViews(Context context, AttributeSet attrs) {
        // Inflates first so that glowImage and srcImage exist before their drawables are set.
        initializeViews(context);

        // Attributes are read through the ActionBarLayout styleable, which aapt merges with
        // appcompat's, so the indices come from the generated constants.
        TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.ActionBarLayout);

        glowImage.setImageDrawable(typedArray.getDrawable(R.styleable.ActionBarLayout_glowImage));
        srcImage.setImageDrawable(typedArray.getDrawable(R.styleable.ActionBarLayout_srcImage));

        // Returns the TypedArray to the pool; it must not be read after this.
        typedArray.recycle();
    }

    private void initializeViews(Context context) {
        LayoutInflater layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        layoutInflater.inflate(R.layout.glow_button, this);

        glowImage = (ImageView) findViewById(R.id.glow_image);
        srcImage = (ImageView) findViewById(R.id.src_image);
    }

    @Override
    protected void onFocusChanged(boolean gainFocus, int direction, Rect previouslyFocusedRect) {
        super.onFocusChanged(gainFocus, direction, previouslyFocusedRect);
        // Gaining focus registers the glow image, and losing focus unregisters it.
        setBlinking(gainFocus);
    }

    @Override
    public void onWindowFocusChanged(boolean hasWindowFocus) {
        super.onWindowFocusChanged(hasWindowFocus);
        setBlinking(hasWindowFocus);
    }

    /**
     * Returning false tells the framework that alpha on this view can be applied without an
     * offscreen layer.
     */
    @Override
    public boolean hasOverlappingRendering() {
        return false;
    }

    @Override
    public void setVisibility(int visibility) {
        super.setVisibility(visibility);
        setBlinking(visibility);
    }

    /**
     * INVISIBLE and GONE both stop blinking; only VISIBLE starts it.
     */
    private void setBlinking(int visibility) {
        if (visibility != VISIBLE)
            setBlinking(false);
        else
            setBlinking(true);
    }

    /**
     * The glow image view itself is what is added to or removed from the BlinkManager singleton.
     */
    private void setBlinking(boolean addToBlink) {
        if (addToBlink)
            BlinkManager.getInstance().addGlowImage(glowImage);
        else
            BlinkManager.getInstance().removeGlowImage(glowImage);
    }

    /**
     * Exposes the inner views so callers can change the images after inflation.
     */
    public ImageView getGlowImage() {
        return glowImage;
    }

    public ImageView getSrcImage() {
        return srcImage;
    }
}
