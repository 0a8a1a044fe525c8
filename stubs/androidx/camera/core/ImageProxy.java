// Stand-in for androidx.camera.core.ImageProxy (CameraX, served only as an AAR): one camera frame
// handed to an analyzer, in planes; the analyzer closes it when done so the camera can send the
// next one.
package androidx.camera.core;

import java.nio.ByteBuffer;

public interface ImageProxy extends AutoCloseable {

    @Override
    void close();

    /** An ImageFormat constant; the stand-in camera sends ImageFormat.YUV_420_888. */
    int getFormat();

    int getWidth();

    int getHeight();

    PlaneProxy[] getPlanes();

    ImageInfo getImageInfo();

    /** One plane of the frame: Y, then U, then V for YUV_420_888. */
    interface PlaneProxy {
        ByteBuffer getBuffer();

        int getRowStride();

        int getPixelStride();
    }
}
