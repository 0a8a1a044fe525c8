// Stand-in for androidx.camera.core.FocusMeteringResult (CameraX, served only as an AAR): whether
// a focus request brought the frame into focus.
package androidx.camera.core;

public final class FocusMeteringResult {
    private final boolean focusSuccessful;

    private FocusMeteringResult(boolean focusSuccessful) {
        this.focusSuccessful = focusSuccessful;
    }

    /** Made by the camera when a focus request ends. */
    public static FocusMeteringResult create(boolean focusSuccessful) {
        return new FocusMeteringResult(focusSuccessful);
    }

    public boolean isFocusSuccessful() {
        return focusSuccessful;
    }
}
