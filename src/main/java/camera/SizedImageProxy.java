package camera;

import android.util.Size;

import androidx.camera.core.ImageInfo;
import androidx.camera.core.ImageProxy;

/**
 * A camera frame with the size it is to be read at: the target resolution when one is given,
 * else the frame's own size. Closing it closes the frame.
 */
public final class SizedImageProxy {
    /** The frame itself; its planes hold the pixels. */
    public final ImageProxy planes;
    public final int width;
    public final int height;

    public final Object lock = new Object();
    public final ImageInfo imageInfo;

    public SizedImageProxy(ImageProxy imageProxy, Size targetResolution, ImageInfo imageInfo) {
        this.planes = imageProxy;
        // With no target resolution, the wrapped image's own size is reported. Otherwise the
        // reported size can differ from it.
        if (targetResolution == null) {
            this.width = imageProxy.getWidth();
            this.height = imageProxy.getHeight();
        } else {
            this.width = targetResolution.getWidth();
            this.height = targetResolution.getHeight();
        }

        // This info replaces the wrapped image's info.
        this.imageInfo = imageInfo;
    }

    public final int getHeight() {
        return this.height;
    }

    public final ImageInfo getImageInfo() {
        return this.imageInfo;
    }

    public final int getWidth() {
        return this.width;
    }

    public final void close() {
        this.planes.close();
    }
}
