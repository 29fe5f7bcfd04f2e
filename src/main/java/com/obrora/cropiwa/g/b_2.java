package com.obrora.cropiwa.g;

/**
 * Image settings of a CropIwaView. Zoom values are relative to the size at which the whole image
 * fits inside the crop frame (1). Changes take effect on b().
 */
public class b_2 {

    public boolean scaleEnabled = true;
    public e_2 initialPosition = e_2.CENTER_INSIDE;
    /**
     * Zoom as a fraction of the way from minScale to maxScale; negative when not set.
     */
    public float scale = -1f;
    public float minScale = 0.3f;
    public float maxScale = 3f;

    private final Runnable onApply;

    public b_2(Runnable onApply) {
        this.onApply = onApply;
    }

    /**
     * Whether pinching zooms the image.
     */
    public b_2 l(boolean enabled) {
        scaleEnabled = enabled;
        return this;
    }

    public b_2 k(e_2 position) {
        initialPosition = position;
        return this;
    }

    /**
     * Zoom of the image shown, from 0 (minScale) to 1 (maxScale). A newly loaded image is placed by
     * the initial position instead.
     */
    public b_2 p(float scale) {
        this.scale = scale;
        return this;
    }

    public b_2 o(float minScale) {
        this.minScale = minScale;
        return this;
    }

    public b_2 n(float maxScale) {
        this.maxScale = maxScale;
        return this;
    }

    /**
     * Applies the settings to the view.
     */
    public b_2 b() {
        onApply.run();
        return this;
    }
}
