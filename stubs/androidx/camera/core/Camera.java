// Stand-in for androidx.camera.core.Camera (CameraX, served only as an AAR): a camera that use
// cases are bound to, with its control and its information.
package androidx.camera.core;

public interface Camera {
    CameraControl getCameraControl();

    CameraInfo getCameraInfo();
}
