// Stand-in for androidx.camera.core.TorchState (CameraX, served only as an AAR): the torch's
// states as CameraInfo.getTorchState reports them.
package androidx.camera.core;

public final class TorchState {
    public static final int OFF = 0;
    public static final int ON = 1;

    private TorchState() {
    }
}
