// Stand-in for androidx.camera.core.ImageInfo (CameraX, served only as an AAR): when a frame was
// taken and how far it must be turned to stand upright.
package androidx.camera.core;

public interface ImageInfo {
    long getTimestamp();

    int getRotationDegrees();
}
