// Stand-in for androidx.camera.core.CameraInfo (CameraX, served only as an AAR): what a bound
// camera reports about itself.
package androidx.camera.core;

import androidx.lifecycle.LiveData;

public interface CameraInfo {
    boolean hasFlashUnit();

    /** TorchState.ON or TorchState.OFF, as the torch now is. */
    LiveData<Integer> getTorchState();

    int getSensorRotationDegrees();
}
