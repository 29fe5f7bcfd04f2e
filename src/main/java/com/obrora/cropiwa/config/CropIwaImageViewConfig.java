package com.obrora.cropiwa.config;

/**
 * Image settings of a CropIwaView. Zoom values are relative to the size at which the whole image
 * fits inside the crop frame (1). Changes take effect on apply().
 */
public class CropIwaImageViewConfig {

    public boolean scaleEnabled = true;
    public InitialPosition initialPosition = InitialPosition.CENTER_INSIDE;
    /**
     * Zoom as a fraction of the way from minScale to maxScale; negative when not set.
     */
    public float scale = -1f;
    public float minScale = 0.3f;
    public float maxScale = 3f;

    private final Runnable onApply;

    public CropIwaImageViewConfig(Runnable onApply) {
        this.onApply = onApply;
    }

    /**
     * Whether pinching zooms the image.
     */
    public CropIwaImageViewConfig setImageScaleEnabled(boolean enabled) {
        scaleEnabled = enabled;
        return this;
    }

    public CropIwaImageViewConfig setImageInitialPosition(InitialPosition position) {
        initialPosition = position;
        return this;
    }

    /**
     * Zoom of the image shown, from 0 (minScale) to 1 (maxScale). A newly loaded image is placed by
     * the initial position instead.
     */
    public CropIwaImageViewConfig setScale(float scale) {
        this.scale = scale;
        return this;
    }

    public CropIwaImageViewConfig setMinScale(float minScale) {
        this.minScale = minScale;
        return this;
    }

    public CropIwaImageViewConfig setMaxScale(float maxScale) {
        this.maxScale = maxScale;
        return this;
    }

    /**
     * Applies the settings to the view.
     */
    public CropIwaImageViewConfig apply() {
        onApply.run();
        return this;
    }
}
