// Stand-in for androidx.camera.core.UseCase (CameraX, served only as an AAR): what a camera is
// bound to do with its frames (Preview shows them, ImageAnalysis hands them to an analyzer). The
// stand-in camera calls onFrame for each frame while it is active.
package androidx.camera.core;

import android.graphics.Bitmap;
import android.util.Size;

import androidx.camera.core.resolutionselector.ResolutionSelector;

public abstract class UseCase {
    private volatile Camera camera;
    private final Size boundSize;

    UseCase(ResolutionSelector selector, Size targetResolution) {
        Size bound = targetResolution;
        if (bound == null && selector != null && selector.getResolutionStrategy() != null) {
            bound = selector.getResolutionStrategy().getBoundSize();
        }
        boundSize = bound;
    }

    /** The camera this use case is bound to, or null. */
    public Camera getCamera() {
        return camera;
    }

    /** Called by the camera when it binds this use case; a use case has one camera at a time. */
    public void bindToCamera(Camera camera) {
        if (this.camera != null && this.camera != camera) {
            throw new IllegalStateException("Use case " + this + " is already bound to a camera.");
        }
        this.camera = camera;
    }

    /** Called by the camera when it lets this use case go. */
    public void unbindFromCamera() {
        camera = null;
        onUnbind();
    }

    void onUnbind() {
    }

    /**
     * Called by the camera with each frame it takes while active, on the camera's thread. The
     * frame is the sensor's picture at its own size.
     */
    public abstract void onFrame(Bitmap frame, long timestampNanos);

    /** The frame scaled down, keeping its aspect ratio, to fit the requested size. */
    Bitmap fit(Bitmap frame) {
        if (boundSize == null) {
            return frame;
        }
        int width = frame.getWidth();
        int height = frame.getHeight();
        // A bound of 1920x1080 also takes a portrait frame of up to 1080x1920.
        int longSide = Math.max(boundSize.getWidth(), boundSize.getHeight());
        int shortSide = Math.min(boundSize.getWidth(), boundSize.getHeight());
        float scale = width >= height
                ? Math.min((float) longSide / width, (float) shortSide / height)
                : Math.min((float) shortSide / width, (float) longSide / height);
        if (scale >= 1f) {
            return frame;
        }
        return Bitmap.createScaledBitmap(frame, Math.max(1, Math.round(width * scale)),
                Math.max(1, Math.round(height * scale)), true);
    }
}
