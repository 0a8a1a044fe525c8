// Stand-in for androidx.camera.lifecycle.LifecycleCamera (CameraX, served only as an AAR): the
// camera that ProcessCameraProvider binds use cases to for one LifecycleOwner. While the owner is
// started it takes a frame ten times a second from the picture that the host put in front of
// the lens (ProcessCameraProvider.setCameraImage; black with none) and hands it to each bound
// use case; stopping the owner stops the camera and turns the torch off, destroying it unbinds.
package androidx.camera.lifecycle;

import android.graphics.Bitmap;
import android.os.Looper;

import androidx.camera.core.Camera;
import androidx.camera.core.CameraControl;
import androidx.camera.core.CameraInfo;
import androidx.camera.core.CameraSelector;
import androidx.camera.core.FocusMeteringAction;
import androidx.camera.core.FocusMeteringResult;
import androidx.camera.core.TorchState;
import androidx.camera.core.UseCase;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleEventObserver;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public final class LifecycleCamera implements Camera, LifecycleEventObserver {
    private static final long FRAME_INTERVAL_MS = 100;
    /** The size of a frame with nothing in front of the lens. */
    private static final int EMPTY_WIDTH = 640;
    private static final int EMPTY_HEIGHT = 480;

    private final ProcessCameraProvider provider;
    private final LifecycleOwner owner;
    private final int lensFacing;
    private final List<UseCase> useCases = new CopyOnWriteArrayList<>();
    private final MutableLiveData<Integer> torchState = new MutableLiveData<>(TorchState.OFF);
    private final Control control = new Control();
    private final Info info = new Info();
    private volatile boolean active;
    private ScheduledExecutorService shutter;
    private Bitmap empty;

    LifecycleCamera(ProcessCameraProvider provider, LifecycleOwner owner, int lensFacing) {
        this.provider = provider;
        this.owner = owner;
        this.lensFacing = lensFacing;
        owner.getLifecycle().addObserver(this);
    }

    public LifecycleOwner getLifecycleOwner() {
        return owner;
    }

    int getLensFacing() {
        return lensFacing;
    }

    @Override
    public CameraControl getCameraControl() {
        return control;
    }

    @Override
    public CameraInfo getCameraInfo() {
        return info;
    }

    List<UseCase> getUseCases() {
        return new ArrayList<>(useCases);
    }

    boolean isBound(UseCase useCase) {
        return useCases.contains(useCase);
    }

    void bind(UseCase... cases) {
        for (UseCase useCase : cases) {
            if (!useCases.contains(useCase)) {
                useCase.bindToCamera(this);
                useCases.add(useCase);
            }
        }
    }

    void unbind(UseCase useCase) {
        if (useCases.remove(useCase)) {
            useCase.unbindFromCamera();
        }
    }

    void unbindAll() {
        for (UseCase useCase : useCases) {
            unbind(useCase);
        }
    }

    @Override
    public void onStateChanged(LifecycleOwner source, Lifecycle.Event event) {
        switch (event) {
            case ON_START:
                open();
                break;
            case ON_STOP:
                close();
                break;
            case ON_DESTROY:
                close();
                unbindAll();
                source.getLifecycle().removeObserver(this);
                provider.forget(this);
                break;
            default:
                break;
        }
    }

    private synchronized void open() {
        active = true;
        if (shutter == null) {
            shutter = Executors.newSingleThreadScheduledExecutor(task -> {
                Thread thread = new Thread(task, "camera-" + lensFacing);
                thread.setDaemon(true);
                return thread;
            });
            shutter.scheduleWithFixedDelay(this::takeFrame, 0, FRAME_INTERVAL_MS,
                    TimeUnit.MILLISECONDS);
        }
    }

    private synchronized void close() {
        active = false;
        if (shutter != null) {
            shutter.shutdownNow();
            shutter = null;
        }
        setTorch(TorchState.OFF);
    }

    private void takeFrame() {
        if (!active || useCases.isEmpty()) {
            return;
        }
        Bitmap picture = ProcessCameraProvider.cameraImage(lensFacing);
        if (picture == null) {
            if (empty == null) {
                empty = Bitmap.createBitmap(EMPTY_WIDTH, EMPTY_HEIGHT, Bitmap.Config.ARGB_8888);
            }
            picture = empty;
        }
        long timestamp = System.nanoTime();
        for (UseCase useCase : useCases) {
            useCase.onFrame(picture, timestamp);
        }
    }

    private void setTorch(int state) {
        Integer current = torchState.getValue();
        if (current != null && current == state) {
            return;
        }
        if (Looper.myLooper() == Looper.getMainLooper()) {
            torchState.setValue(state);
        } else {
            torchState.postValue(state);
        }
    }

    private static <T> ListenableFuture<T> inactive() {
        return Futures.immediateFailedFuture(
                new CameraControl.OperationCanceledException("Camera is not active."));
    }

    private final class Control implements CameraControl {
        @Override
        public ListenableFuture<Void> enableTorch(boolean torch) {
            if (!info.hasFlashUnit()) {
                return Futures.immediateFailedFuture(new IllegalStateException("No flash unit"));
            }
            if (!active) {
                return inactive();
            }
            setTorch(torch ? TorchState.ON : TorchState.OFF);
            return Futures.immediateFuture(null);
        }

        @Override
        public ListenableFuture<FocusMeteringResult> startFocusAndMetering(
                FocusMeteringAction action) {
            if (!active) {
                return inactive();
            }
            // The stand-in lens is in focus at every distance: a request with focus points
            // succeeds.
            return Futures.immediateFuture(
                    FocusMeteringResult.create(!action.getMeteringPointsAf().isEmpty()));
        }

        @Override
        public ListenableFuture<Void> cancelFocusAndMetering() {
            if (!active) {
                return inactive();
            }
            return Futures.immediateFuture(null);
        }
    }

    private final class Info implements CameraInfo {
        @Override
        public boolean hasFlashUnit() {
            // The stand-in phone has a flash beside its back camera only.
            return lensFacing == CameraSelector.LENS_FACING_BACK;
        }

        @Override
        public LiveData<Integer> getTorchState() {
            return torchState;
        }

        @Override
        public int getSensorRotationDegrees() {
            // Always 0 in this stub, whereas CameraX reports the sensor orientation that the
            // device's camera characteristics give, which on many phones is 90 or 270.
            return 0;
        }
    }
}
