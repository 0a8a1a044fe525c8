// Stand-in for androidx.camera.camera2.internal.TorchControl (CameraX camera2, served only as an
// AAR): the torch state of one camera, with the members the app's copy of its enableTorch step
// reads (ActivityRunnable's default case). The bound stand-in camera (LifecycleCamera) keeps its
// own torch; this one drives the camera control it is given.
package androidx.camera.camera2.internal;

import android.os.Looper;

import androidx.camera.core.TorchState;
import androidx.concurrent.futures.CallbackToFutureAdapter;
import androidx.lifecycle.MutableLiveData;

public final class TorchControl {
    public final Camera2CameraControlImpl mCamera2CameraControlImpl;
    public final MutableLiveData<Integer> mTorchState = new MutableLiveData<>(TorchState.OFF);
    public final boolean mHasFlashUnit;
    public boolean mIsActive;
    public boolean mTargetTorchEnabled;
    public CallbackToFutureAdapter.Completer<Void> mEnableTorchCompleter;

    public TorchControl(Camera2CameraControlImpl control, boolean hasFlashUnit) {
        this.mCamera2CameraControlImpl = control;
        this.mHasFlashUnit = hasFlashUnit;
    }

    /** Sets the value at once on the main thread; from any other thread it is posted there. */
    public static <T> void setLiveDataValue(MutableLiveData<T> liveData, T value) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            liveData.setValue(value);
        } else {
            liveData.postValue(value);
        }
    }
}
