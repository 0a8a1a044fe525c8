// Stand-in for androidx.camera.lifecycle.ProcessCameraProvider (CameraX, served only as an AAR):
// the process's one camera provider, which binds use cases to the back or front camera for a
// LifecycleOwner. The stand-in phone's cameras see what the host puts in front of them:
// setCameraImage is the hook through which a launcher or a test hands in that picture.
package androidx.camera.lifecycle;

import android.content.Context;
import android.graphics.Bitmap;

import androidx.camera.core.CameraSelector;
import androidx.camera.core.UseCase;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleOwner;

import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;

import java.util.ArrayList;
import java.util.List;

public final class ProcessCameraProvider {
    private static final ProcessCameraProvider INSTANCE = new ProcessCameraProvider();
    private static volatile Bitmap backImage;
    private static volatile Bitmap frontImage;

    private final List<LifecycleCamera> cameras = new ArrayList<>();

    private ProcessCameraProvider() {
    }

    public static ListenableFuture<ProcessCameraProvider> getInstance(Context context) {
        return Futures.immediateFuture(INSTANCE);
    }

    /** Host hook: the picture in front of the back camera from now on (null: nothing). */
    public static void setCameraImage(Bitmap image) {
        setCameraImage(CameraSelector.LENS_FACING_BACK, image);
    }

    /** Host hook: the picture in front of the camera with this lens facing (null: nothing). */
    public static void setCameraImage(int lensFacing, Bitmap image) {
        if (lensFacing == CameraSelector.LENS_FACING_FRONT) {
            frontImage = image;
        } else {
            backImage = image;
        }
    }

    static Bitmap cameraImage(int lensFacing) {
        return lensFacing == CameraSelector.LENS_FACING_FRONT ? frontImage : backImage;
    }

    /**
     * Binds the use cases to the selected camera for as long as the owner lives; the camera runs
     * while the owner is started.
     */
    public LifecycleCamera bindToLifecycle(LifecycleOwner owner, CameraSelector selector,
            UseCase... useCases) {
        if (owner.getLifecycle().getCurrentState() == Lifecycle.State.DESTROYED) {
            throw new IllegalArgumentException(
                    "Trying to create use case mediator with destroyed lifecycle.");
        }
        LifecycleCamera camera = null;
        synchronized (cameras) {
            for (LifecycleCamera existing : cameras) {
                if (existing.getLifecycleOwner() == owner
                        && existing.getLensFacing() == selector.getLensFacing()) {
                    camera = existing;
                }
            }
            for (UseCase useCase : useCases) {
                for (LifecycleCamera other : cameras) {
                    if (other != camera && other.isBound(useCase)) {
                        throw new IllegalStateException("Use case " + useCase
                                + " already bound to a different lifecycle.");
                    }
                }
            }
            if (camera == null) {
                camera = new LifecycleCamera(this, owner, selector.getLensFacing());
                cameras.add(camera);
            }
        }
        camera.bind(useCases);
        return camera;
    }

    public boolean isBound(UseCase useCase) {
        synchronized (cameras) {
            for (LifecycleCamera camera : cameras) {
                if (camera.isBound(useCase)) {
                    return true;
                }
            }
        }
        return false;
    }

    public void unbind(UseCase... useCases) {
        for (LifecycleCamera camera : snapshot()) {
            for (UseCase useCase : useCases) {
                camera.unbind(useCase);
            }
        }
    }

    public void unbindAll() {
        for (LifecycleCamera camera : snapshot()) {
            camera.unbindAll();
        }
    }

    /** The stand-in phone has a back and a front camera. */
    public boolean hasCamera(CameraSelector selector) {
        return selector.getLensFacing() == CameraSelector.LENS_FACING_BACK
                || selector.getLensFacing() == CameraSelector.LENS_FACING_FRONT;
    }

    private List<LifecycleCamera> snapshot() {
        synchronized (cameras) {
            return new ArrayList<>(cameras);
        }
    }

    void forget(LifecycleCamera camera) {
        synchronized (cameras) {
            cameras.remove(camera);
        }
    }
}
