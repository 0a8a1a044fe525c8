// Stand-in for androidx.camera.camera2.internal.Camera2CameraControlImpl (CameraX camera2, served
// only as an AAR): the capture settings of one camera. Only the torch is kept: the flash mode that
// the repeating request would carry.
package androidx.camera.camera2.internal;

public final class Camera2CameraControlImpl {
    private volatile boolean torchOn;

    /** Puts the torch on or off in the repeating request. */
    public void enableTorchInternal(boolean torch) {
        torchOn = torch;
    }
}
