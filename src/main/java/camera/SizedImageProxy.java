package camera;

import android.util.Size;

public final class SizedImageProxy extends ForwardingImageProxy {
    public final int width;
    public final int height;

    public final Object lock = new Object();
    public final ImageInfo imageInfo;

    public SizedImageProxy(Drum imageProxy, Size targetResolution, ImageInfo imageInfo) {
        super(imageProxy);
        // With no target resolution, the wrapped image's own size is reported. Otherwise the
        // reported size can differ from it.
        if (targetResolution == null) {
            this.width = image.getWidth();
            this.height = image.getHeight();
        } else {
            this.width = targetResolution.getWidth();
            this.height = targetResolution.getHeight();
        }

        // This info replaces the wrapped image's info.
        this.imageInfo = imageInfo;
    }

    @Override
    public final int getHeight() {
        return this.height;
    }

    @Override
    public final ImageInfo getImageInfo() {
        return this.imageInfo;
    }

    @Override
    public final int getWidth() {
        return this.width;
    }
}
