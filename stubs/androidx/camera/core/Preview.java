// Stand-in for androidx.camera.core.Preview (CameraX, served only as an AAR): the use case that
// shows the camera's frames on a surface provider (a PreviewView's).
package androidx.camera.core;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.util.Size;

import androidx.camera.core.resolutionselector.ResolutionSelector;

import java.util.concurrent.Executor;

/**
 * Asks the provider for a surface only when a frame arrives, and again whenever the fitted frame
 * size changes, cancelling the old request, where CameraX sends its request when the use case is
 * attached to the camera.
 */
public final class Preview extends UseCase {

    /** Gives the preview somewhere to show its frames. */
    public interface SurfaceProvider {
        void onSurfaceRequested(SurfaceRequest request);
    }

    private volatile SurfaceProvider provider;
    private volatile Executor providerExecutor;
    private SurfaceRequest request;

    Preview(Builder builder) {
        super(builder.resolutionSelector, null);
    }

    /** The provider is asked on the main thread. */
    public void setSurfaceProvider(SurfaceProvider provider) {
        Handler main = new Handler(Looper.getMainLooper());
        setSurfaceProvider(main::post, provider);
    }

    public synchronized void setSurfaceProvider(Executor executor, SurfaceProvider provider) {
        this.providerExecutor = executor;
        this.provider = provider;
        dropRequest();
    }

    public SurfaceProvider getSurfaceProvider() {
        return provider;
    }

    private void dropRequest() {
        if (request != null) {
            request.cancel();
            request = null;
        }
    }

    @Override
    synchronized void onUnbind() {
        dropRequest();
    }

    @Override
    public void onFrame(Bitmap frame, long timestampNanos) {
        SurfaceRequest target;
        synchronized (this) {
            SurfaceProvider current = provider;
            if (current == null) {
                return;
            }
            Bitmap shown = fit(frame);
            Size size = new Size(shown.getWidth(), shown.getHeight());
            if (request == null || !request.getResolution().equals(size)) {
                dropRequest();
                SurfaceRequest fresh = new SurfaceRequest(size);
                request = fresh;
                providerExecutor.execute(() -> current.onSurfaceRequested(fresh));
            }
            target = request;
            frame = shown;
        }
        target.deliver(frame);
    }

    public static final class Builder {
        ResolutionSelector resolutionSelector;

        public Builder setResolutionSelector(ResolutionSelector resolutionSelector) {
            this.resolutionSelector = resolutionSelector;
            return this;
        }

        public Preview build() {
            return new Preview(this);
        }
    }
}
