/*
 * Shows a bitmap behind a square crop frame, lets the user place it, and renders the framed part
 * to a JPEG. The image's position is a scale (fitScale * zoom) and a top-left corner (left, top).
 * Every change goes through update, which clamps the corner against the frame, rebuilds the matrix
 * and redraws. onSizeChanged sets the frame and placeImage sets the start position, so an image
 * that loads before layout is placed once the size is known. Decoding and saving run on their own
 * threads and return results and errors through a main-thread Handler. crop works on copies taken
 * when it is called.
 */
package com.obrora.cropiwa;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;

import com.obrora.cropiwa.config.CropIwaImageViewConfig;
import com.obrora.cropiwa.config.CropIwaSaveConfig;
import com.obrora.cropiwa.config.InitialPosition;
import com.obrora.cropiwa.util.ExifOrientation;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Shows an image under a square crop frame. The user drags the image and, when scaling is enabled,
 * pinches to zoom it within the configured limits; the frame always stays on the image when the
 * image is larger than it. Loading and saving run on a worker thread; listeners are called on the
 * main thread.
 */
public class CropIwaView extends View {

    /**
     * Told when an image has loaded and is shown.
     */
    public interface ImageLoadListener {
        void onImageLoaded();
    }

    /**
     * Told the Uri a crop was saved to.
     */
    public interface CropSaveCompleteListener {
        void onCroppedRegionSaved(Uri savedUri);
    }

    /**
     * Told when loading or saving fails.
     */
    public interface ErrorListener {
        void onError(Throwable error);
    }

    /**
     * Longest side of a loaded image, in pixels.
     */
    private static final int MAX_IMAGE_SIDE = 2048;

    /**
     * Worker threads post here, so bitmap is assigned and listeners are called on the main thread.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final Paint imagePaint = new Paint(Paint.FILTER_BITMAP_FLAG);
    private final Paint shadePaint = new Paint();
    private final Paint framePaint = new Paint();
    /**
     * The crop frame, in view coordinates. It is empty until the first onSizeChanged; while it is
     * empty, placeImage does nothing and crop reports an error.
     */
    private final RectF frame = new RectF();
    /**
     * Maps bitmap pixels to view coordinates. It is rebuilt only by update and used both for
     * drawing and, as a copy, for crop.
     */
    private final Matrix matrix = new Matrix();
    private final ScaleGestureDetector scaleDetector;
    /**
     * The Runnable passed here is how this config reaches applyConfig.
     */
    private final CropIwaImageViewConfig config = new CropIwaImageViewConfig(new Runnable() {
        @Override
        public void run() {
            applyConfig();
        }
    });

    private Bitmap bitmap;
    /**
     * The scale at which the whole image fits inside the frame. zoom multiplies it, so zoom 1
     * shows the whole image.
     */
    private float fitScale;
    private float zoom = 1f;
    /**
     * View coordinates of the image's top-left corner, clamped by update.
     */
    private float left;
    private float top;
    /**
     * The tracked pointer's position at the previous touch event; drag deltas are measured from
     * it.
     */
    private float lastX;
    private float lastY;
    private CropSaveCompleteListener saveCompleteListener;
    private ErrorListener errorListener;

    public CropIwaView(Context context) {
        this(context, null);
    }

    public CropIwaView(Context context, AttributeSet attrs) {
        super(context, attrs);
        shadePaint.setColor(0x99000000);
        framePaint.setColor(Color.WHITE);
        framePaint.setStyle(Paint.Style.STROKE);
        // The frame outline is two density-independent pixels wide.
        framePaint.setStrokeWidth(2 * getResources().getDisplayMetrics().density);
        scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                // Returning true makes the detector measure the next factor from this event, so
                // the step factors passed to zoomBy multiply up to the whole pinch.
                zoomBy(detector.getScaleFactor(), detector.getFocusX(), detector.getFocusY());
                return true;
            }
        });
    }

    /**
     * The image settings; they take effect when their apply() is called.
     */
    public CropIwaImageViewConfig configureImage() {
        return config;
    }

    public void setCropSaveCompleteListener(CropSaveCompleteListener listener) {
        saveCompleteListener = listener;
    }

    public void setErrorListener(ErrorListener listener) {
        errorListener = listener;
    }

    /**
     * Loads the image at a file, content or http(s) Uri, turned upright by its EXIF orientation,
     * then shows it and tells the listener. A failure goes to the error listener.
     */
    public void setImageUri(final Uri uri, final ImageLoadListener loadedListener) {
        final Context context = getContext();
        runInBackground(new Runnable() {
            @Override
            public void run() {
                try {
                    // Decoding runs off the main thread; bitmap is only replaced inside the posted
                    // Runnable.
                    final Bitmap loaded = decode(context, uri);
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            bitmap = loaded;
                            // While the frame is still empty this returns at once, and
                            // onSizeChanged places the image later.
                            placeImage();
                            if (loadedListener != null) {
                                loadedListener.onImageLoaded();
                            }
                        }
                    });
                } catch (Throwable e) {
                    // Catching Throwable also covers OutOfMemoryError from large images.
                    reportError(e);
                }
            }
        });
    }

    /**
     * Saves the part of the image inside the crop frame, scaled to the configured size, as a JPEG to
     * the configured Uri, then tells the save listener.
     */
    public void crop(final CropIwaSaveConfig saveConfig) {
        if (bitmap == null || frame.isEmpty()) {
            reportError(new IllegalStateException("No image to crop"));
            return;
        }
        final Context context = getContext();
        final Bitmap source = bitmap;
        // Copies are taken on the calling thread, so drags or zooms during the save do not change
        // what is cropped.
        final Matrix imageMatrix = new Matrix(matrix);
        final RectF cropFrame = new RectF(frame);
        final float scale = fitScale * zoom;
        runInBackground(new Runnable() {
            @Override
            public void run() {
                try {
                    // With no configured size, the output keeps the image's own resolution: frame
                    // size divided by the drawn scale. Example: a 900 px frame at scale 0.9 gives
                    // 1000 px.
                    int width = saveConfig.width > 0 ? saveConfig.width : Math.max(1, Math.round(cropFrame.width() / scale));
                    int height = saveConfig.height > 0 ? saveConfig.height : Math.max(1, Math.round(cropFrame.height() / scale));
                    Bitmap out = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
                    Canvas canvas = new Canvas(out);
                    // Black fills any part of the frame the image does not cover, which happens
                    // when the image is smaller than the frame.
                    canvas.drawColor(Color.BLACK);
                    // With scale then translate, a view point p lands at (p - frame.left) * width
                    // / frame.width, so the frame maps exactly onto the output bitmap.
                    canvas.scale(width / cropFrame.width(), height / cropFrame.height());
                    canvas.translate(-cropFrame.left, -cropFrame.top);
                    canvas.drawBitmap(source, imageMatrix, imagePaint);
                    Uri destination = saveConfig.destination;
                    String scheme = destination.getScheme();
                    // A Uri with no scheme or the file scheme is written straight to its path; any
                    // other goes through the ContentResolver.
                    try (OutputStream os = scheme == null || "file".equals(scheme)
                            ? new FileOutputStream(destination.getPath())
                            : context.getContentResolver().openOutputStream(destination)) {
                        out.compress(Bitmap.CompressFormat.JPEG, 90, os);
                    }
                    // Only the output copy is recycled; source is still the bitmap on screen.
                    out.recycle();
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (saveCompleteListener != null) {
                                saveCompleteListener.onCroppedRegionSaved(saveConfig.destination);
                            }
                        }
                    });
                } catch (Throwable e) {
                    reportError(e);
                }
            }
        });
    }

    /**
     * The whole stream is read into memory because the same bytes are decoded twice (bounds, then
     * pixels) and scanned again for the EXIF orientation.
     */
    private static Bitmap decode(Context context, Uri uri) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (InputStream in = ExifOrientation.open(context, uri)) {
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) > 0; ) {
                bytes.write(buffer, 0, n);
            }
        }
        byte[] data = bytes.toByteArray();
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeByteArray(data, 0, data.length, options);
        int sample = 1;
        // Doubles the sample until the longest side fits. Example: 5000x3000 is 5000 at 1 and 2500
        // at 2, both above 2048, and 1250 at 4, so it decodes to 1250x750. Unreadable bounds leave
        // outWidth at -1 and sample at 1; the full decode then returns null and throws below.
        while (Math.max(options.outWidth, options.outHeight) / sample > MAX_IMAGE_SIDE) {
            sample *= 2;
        }
        options = new BitmapFactory.Options();
        options.inSampleSize = sample;
        Bitmap decoded = BitmapFactory.decodeByteArray(data, 0, data.length, options);
        if (decoded == null) {
            throw new IllegalArgumentException("Not an image: " + uri);
        }
        int degrees;
        try {
            degrees = ExifOrientation.getRotationDegrees(ExifOrientation.readOrientation(new ByteArrayInputStream(data)));
        } catch (Exception e) {
            // An unreadable orientation means no rotation.
            degrees = 0;
        }
        if (degrees == 0) {
            return decoded;
        }
        Matrix rotation = new Matrix();
        rotation.postRotate(degrees);
        // Rotating after sampling works on the smaller bitmap; filter smooths the rotated pixels.
        return Bitmap.createBitmap(decoded, 0, 0, decoded.getWidth(), decoded.getHeight(), rotation, true);
    }

    private void runInBackground(Runnable task) {
        // Each task gets its own thread, so overlapping calls run at once and their results are
        // applied in the order they finish.
        Thread thread = new Thread(task, "CropIwaView");
        thread.setDaemon(true);
        thread.start();
    }

    private void reportError(final Throwable error) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                // The listener is read when the post runs, not when the error occurred.
                if (errorListener != null) {
                    errorListener.onError(error);
                }
            }
        });
    }

    private void applyConfig() {
        // A negative config.scale leaves the zoom alone. Otherwise it is a fraction between the
        // limits: min 0.5, max 3 and scale 0.4 give 0.5 + 0.4 * 2.5 = 1.5.
        if (bitmap != null && config.scale >= 0) {
            float target = config.minScale + config.scale * (config.maxScale - config.minScale);
            // Dividing by the current zoom turns the target into the factor zoomBy expects,
            // applied around the frame centre.
            zoomBy(target / zoom, frame.centerX(), frame.centerY());
        }
    }

    /**
     * Puts the image at its initial position, centred on the frame.
     */
    private void placeImage() {
        if (bitmap == null || frame.isEmpty()) {
            return;
        }
        // Example: a 2000x1000 image in a 900 px frame gives fitScale min(0.45, 0.9) = 0.45 and
        // cover 0.9. CENTER_CROP then starts at zoom 2, so the short side fills the frame;
        // otherwise zoom 1 shows the whole image. Both values are clamped.
        fitScale = Math.min(frame.width() / bitmap.getWidth(), frame.height() / bitmap.getHeight());
        float cover = Math.max(frame.width() / bitmap.getWidth(), frame.height() / bitmap.getHeight());
        zoom = clampZoom(config.initialPosition == InitialPosition.CENTER_CROP ? cover / fitScale : 1f);
        // Centres the scaled image on the frame before update clamps it.
        left = frame.centerX() - bitmap.getWidth() * fitScale * zoom / 2;
        top = frame.centerY() - bitmap.getHeight() * fitScale * zoom / 2;
        update();
    }

    private float clampZoom(float value) {
        return Math.max(config.minScale, Math.min(config.maxScale, value));
    }

    private void zoomBy(float factor, float focusX, float focusY) {
        if (bitmap == null) {
            return;
        }
        float newZoom = clampZoom(zoom * factor);
        // ratio uses the clamped zoom, so at a limit it is 1 and the image does not move.
        float ratio = newZoom / zoom;
        // Keeps the image point under the focus in place: left 100, focus 500 and ratio 2 give 500
        // - 400 * 2 = -300.
        left = focusX - (focusX - left) * ratio;
        top = focusY - (focusY - top) * ratio;
        zoom = newZoom;
        update();
    }

    /**
     * Keeps the frame on the image (or the image in the frame, when it is smaller) and redraws.
     */
    private void update() {
        // Callers check bitmap first, since its size is read here.
        float scale = fitScale * zoom;
        // An image wider than the frame makes frame.right minus its width the lower bound, so it
        // keeps covering the frame; a narrower one swaps the bounds and stays inside. Example:
        // frame 50..950 and scaled width 1800 allow left from -850 to 50.
        left = clamp(left, frame.left, frame.right - bitmap.getWidth() * scale);
        top = clamp(top, frame.top, frame.bottom - bitmap.getHeight() * scale);
        matrix.setScale(scale, scale);
        matrix.postTranslate(left, top);
        invalidate();
    }

    private static float clamp(float value, float bound1, float bound2) {
        // The bounds may come in either order.
        return Math.max(Math.min(bound1, bound2), Math.min(Math.max(bound1, bound2), value));
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // A centred square 90% of the shorter side: 1000x1600 gives side 900 and a frame from
        // 50,350 to 950,1250.
        float side = Math.min(w, h) * 0.9f;
        frame.set((w - side) / 2, (h - side) / 2, (w + side) / 2, (h + side) / 2);
        placeImage();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (config.scaleEnabled) {
            // Every event reaches the detector while scaling is on, so it can follow the whole
            // gesture.
            scaleDetector.onTouchEvent(event);
        }
        int action = event.getActionMasked();
        // Drags only with one finger and no pinch in progress, so a pinch is not also applied as a
        // drag.
        if (action == MotionEvent.ACTION_MOVE && event.getPointerCount() == 1 && !scaleDetector.isInProgress() && bitmap != null) {
            left += event.getX() - lastX;
            top += event.getY() - lastY;
            update();
        }
        // When the first finger lifts, the second becomes index 0 from the next event on. Reading
        // index 1 now keeps the next drag delta from jumping.
        int index = action == MotionEvent.ACTION_POINTER_UP && event.getActionIndex() == 0 ? 1 : 0;
        lastX = event.getX(index);
        lastY = event.getY(index);
        // Returning true claims the gesture from ACTION_DOWN on, so later move events arrive.
        return true;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (bitmap != null) {
            canvas.drawBitmap(bitmap, matrix, imagePaint);
        }
        // Four rectangles shade everything outside the frame without covering it, and the outline
        // is drawn last on top.
        canvas.drawRect(0, 0, getWidth(), frame.top, shadePaint);
        canvas.drawRect(0, frame.bottom, getWidth(), getHeight(), shadePaint);
        canvas.drawRect(0, frame.top, frame.left, frame.bottom, shadePaint);
        canvas.drawRect(frame.right, frame.top, getWidth(), frame.bottom, shadePaint);
        canvas.drawRect(frame, framePaint);
    }
}
