// Stand-in for androidx.camera.core.CameraControl (CameraX, served only as an AAR): the torch and
// tap-to-focus of a bound camera. Each call's future fails with OperationCanceledException while
// the camera is not active.
package androidx.camera.core;

import com.google.common.util.concurrent.ListenableFuture;

public interface CameraControl {

    ListenableFuture<Void> enableTorch(boolean torch);

    ListenableFuture<FocusMeteringResult> startFocusAndMetering(FocusMeteringAction action);

    ListenableFuture<Void> cancelFocusAndMetering();

    /** The camera was closed or a newer request replaced this one. */
    final class OperationCanceledException extends Exception {
        public OperationCanceledException(String message) {
            super(message);
        }
    }
}
