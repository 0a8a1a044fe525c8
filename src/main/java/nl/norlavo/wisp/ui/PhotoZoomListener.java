package nl.norlavo.wisp.ui;

import android.view.ScaleGestureDetector;

/**
 * Pinch gestures on a {@link PhotoCropView}: scales its crop size by the gesture's
 * scale factor.
 */
public final class PhotoZoomListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {

    public final PhotoCropView view;

    public PhotoZoomListener(PhotoCropView view) {
        this.view = view;
    }

    @Override
    public final boolean onScale(ScaleGestureDetector detector) {
        PhotoCropView view = this.view;
        // This divides, so spreading the fingers (factor above 1) shrinks the crop: 400 with
        // factor 1.25 becomes 320. The result is clamped before it is applied.
        view.cropSize /= detector.getScaleFactor();
        view.clampCrop();
        view.applyCrop();
        // Returning true makes the detector measure the next factor from this event, so the
        // factors compound rather than repeat.
        return true;
    }
}
