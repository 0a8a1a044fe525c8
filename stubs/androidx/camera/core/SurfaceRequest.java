// Stand-in for androidx.camera.core.SurfaceRequest (CameraX, served only as an AAR): a Preview's
// request for somewhere to show its frames. Where the library asks for a Surface, the stand-in
// camera asks for a sink that takes each frame as a Bitmap.
package androidx.camera.core;

import android.graphics.Bitmap;
import android.util.Size;

import java.util.concurrent.Executor;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;

public final class SurfaceRequest {
    private final Size resolution;
    private volatile Executor sinkExecutor;
    private volatile Consumer<Bitmap> sink;
    private volatile boolean cancelled;
    /** The newest frame not yet shown; frames that the sink cannot keep up with are skipped. */
    private final AtomicReference<Bitmap> pending = new AtomicReference<>();

    SurfaceRequest(Size resolution) {
        this.resolution = resolution;
    }

    public Size getResolution() {
        return resolution;
    }

    /** Where the preview's frames go: sink runs on executor with each new frame. */
    public void provideBitmapSink(Executor executor, Consumer<Bitmap> sink) {
        this.sinkExecutor = executor;
        this.sink = sink;
    }

    /** True once the Preview has stopped using this request. */
    public boolean isCancelled() {
        return cancelled;
    }

    void cancel() {
        cancelled = true;
    }

    void deliver(Bitmap frame) {
        Consumer<Bitmap> target = sink;
        if (target == null || cancelled || pending.getAndSet(frame) != null) {
            return;
        }
        sinkExecutor.execute(() -> {
            Bitmap newest = pending.getAndSet(null);
            if (newest != null && !cancelled) {
                target.accept(newest);
            }
        });
    }
}
