/*
 * Shows a bitmap under a fixed square window and dims everything around it. The crop is a square
 * of cropSize bitmap pixels centered at centerX and centerY. onSizeChanged fixes the window in
 * view coordinates, and onDraw scales the crop to fill it. Single-finger moves shift the center in
 * bitmap pixels, while pinch events go to a ScaleGestureDetector with a PhotoZoomListener. After
 * each drag, clampCrop keeps the square inside width by height, and applyCrop redraws and
 * publishes currentCrop.
 */
package nl.norlavo.wisp.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;

import androidx.core.content.ContextCompat;
import nl.norlavo.wisp.R;

/**
 * Square crop frame over a bitmap; dragging moves the crop and hands the result to the listener.
 */
public final class PhotoCropView extends View {

    public final RectF bounds = new RectF();
    public final Matrix matrix = new Matrix();
    public final Paint bitmapPaint = new Paint(Paint.FILTER_BITMAP_FLAG);
    public final Paint maskPaint = new Paint();
    public final Paint borderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final Path maskPath = new Path();
    public final ScaleGestureDetector scaleDetector;
    public Bitmap bitmap;
    public float lastX;
    public float lastY;
    /**
     * clampCrop uses these as the limits of the crop, in the same coordinates as centerX and
     * centerY.
     */
    public int width;
    public int height;
    public float centerX;
    public float centerY;
    public float cropSize;
    public Marker listener;

    public PhotoCropView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Black at alpha 150 of 255, so the area outside the crop stays partly visible.
        maskPaint.setColor(Color.argb(150, 0, 0, 0));
        borderPaint.setStyle(Paint.Style.STROKE);
        borderPaint.setStrokeWidth(2f * getResources().getDisplayMetrics().density);
        borderPaint.setColor(ContextCompat.getColor(context, R.color.seal));
        scaleDetector = new ScaleGestureDetector(context, new PhotoZoomListener(this));
        setContentDescription(context.getString(R.string.cd_drawing_crop));
    }

    public void setListener(Marker listener) {
        this.listener = listener;
    }

    @Override
    public final void onSizeChanged(int w, int h, int oldw, int oldh) {
        // A 16dp margin around the largest square that fits. Example: 1080x1920 at density 3 gives
        // frame 48, selected 984 and bounds (48, 468, 1032, 1452).
        float frame = 16 * getResources().getDisplayMetrics().density;
        float selected = Math.min(w, h) - 2 * frame;
        bounds.set((w - selected) / 2, (h - selected) / 2, (w + selected) / 2, (h + selected) / 2);
        maskPath.reset();
        // Even-odd filling of the full view plus the crop square leaves the square as a hole, so
        // only the outside is dimmed.
        maskPath.setFillType(Path.FillType.EVEN_ODD);
        maskPath.addRect(0, 0, w, h, Path.Direction.CW);
        maskPath.addRect(bounds, Path.Direction.CW);
    }

    @Override
    public final boolean onTouchEvent(MotionEvent event) {
        // Without a bitmap the event is not consumed, so it goes on to the parent.
        if (bitmap == null) return false;
        // The detector sees every event before the switch, so it can follow the whole pinch.
        scaleDetector.onTouchEvent(event);
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // Stops a scrolling parent from taking over the drag.
                getParent().requestDisallowInterceptTouchEvent(true);
                lastX = event.getX();
                lastY = event.getY();
                break;
            case MotionEvent.ACTION_POINTER_DOWN:
            case MotionEvent.ACTION_POINTER_UP:
                // When pointer 0 lifts, the remaining finger is index 1. Tracking that finger
                // keeps the next move from jumping.
                int pointer =
                        event.getActionMasked() == MotionEvent.ACTION_POINTER_UP
                                        && event.getActionIndex() == 0
                                ? 1
                                : 0;
                lastX = event.getX(pointer);
                lastY = event.getY(pointer);
                break;
            case MotionEvent.ACTION_MOVE:
                if (!scaleDetector.isInProgress() && event.getPointerCount() <= 1) {
                    // Dividing by the scale turns screen pixels into bitmap pixels, and
                    // subtracting moves the window against the finger. Example: bounds 984 and
                    // cropSize 492 give scale 2, so a 20px drag shifts the center 10 bitmap
                    // pixels.
                    float scale = bounds.width() / cropSize;
                    centerX -= (event.getX() - lastX) / scale;
                    centerY -= (event.getY() - lastY) / scale;
                    lastX = event.getX();
                    lastY = event.getY();
                    clampCrop();
                    applyCrop();
                } else {
                    // During a pinch only the last position is refreshed, so the first drag after
                    // it starts from the current finger position.
                    lastX = event.getX();
                    lastY = event.getY();
                }
                break;
        }
        return true;
    }

    public final void applyCrop() {
        invalidate();
        if (listener != null) {
            int[] crop = currentCrop();
            // The listener gets its own copy of the crop.
            ((DrawingResultHandler) listener).activity.viewModel.cropRect =
                    new int[] {crop[0], crop[1], crop[2]};
        }
    }

    // Square pixel crop, used by the drawing activity.
    public final int[] currentCrop() {
        // Example: cropSize 492.4 and centerX 300 give size 492 and left round(53.8) = 54.
        int size = Math.round(cropSize);
        int left = Math.round(centerX - cropSize / 2f);
        int top = Math.round(centerY - cropSize / 2f);
        return new int[] {left, top, size};
    }

    public final void clampCrop() {
        // The lower bound is 64 unless the bitmap's smaller side is shorter; a 40x100 bitmap gives
        // both min and max 40.
        float min = Math.min(64, Math.min(width, height));
        float max = Math.min(width, height);
        cropSize = Math.max(min, Math.min(cropSize, max));
        // The size is clamped first because the center limits depend on it; after this, the crop
        // edges lie within 0 and width, and 0 and height.
        centerX = Math.max(cropSize / 2, Math.min(centerX, width - cropSize / 2));
        centerY = Math.max(cropSize / 2, Math.min(centerY, height - cropSize / 2));
    }

    @Override
    public final void onDraw(Canvas canvas) {
        if (bitmap == null || bounds.isEmpty()) return;
        float scale = bounds.width() / cropSize;
        // Moves the crop center to the origin, scales it to the window, then moves it to the
        // window center.
        matrix.setTranslate(-centerX, -centerY);
        matrix.postScale(scale, scale);
        matrix.postTranslate(bounds.centerX(), bounds.centerY());
        canvas.drawBitmap(bitmap, matrix, bitmapPaint);
        // The mask and border are drawn after the bitmap so they sit on top of it.
        canvas.drawPath(maskPath, maskPaint);
        canvas.drawRect(bounds, borderPaint);
    }
}
