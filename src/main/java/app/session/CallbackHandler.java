package app.session;

import android.graphics.SurfaceTexture;
import android.view.Surface;
import android.view.View;

import app.emit.Emitter;
import app.emit.EmitterConsumer;
import app.emit.EmitterOptions;
import app.function.ValueMapper;
import app.logging.Logger2;
import app.surface.SurfaceReleaser;
import app.tagging.Tagged;
import androidx.core.graphics.Insets;
import androidx.core.view.OnApplyWindowInsetsListener;
import androidx.core.view.WindowInsetsCompat;

import camera.SurfaceHandler;
import camera.SurfaceRequest;

import java.util.List;

/**
 * One class serving several callback interfaces. Only emit() depends on `mode`.
 */
public final class CallbackHandler implements TimestampSource, SurfaceHandler, OnApplyWindowInsetsListener, EmitterConsumer, ValueMapper, Tagged {
    public final int mode;

    public CallbackHandler(int mode) {
        this.mode = mode;
    }

    @Override
    public long timestamp() {
        byte[] header = SecureMessenger.HEADER;
        // Always -1, whatever the mode.
        return -1L;
    }

    @Override
    public Object apply(Object obj) {
        List list = (List) obj;
        // Always null, whatever the list holds.
        return null;
    }

    @Override
    public void emit(Emitter emitter, EmitterOptions emitterOptions) {
        // Modes 8 to 11 each map to one emitter call. Every other mode cancels.
        switch (this.mode) {
            case 8:
                emitter.emitFrame(emitterOptions);
                break;
            case 9:
                emitter.emitAll(emitterOptions);
                break;
            case 10:
                emitter.emitLast(emitterOptions);
                break;
            case 11:
                emitter.complete();
                break;
            default:
                emitter.cancel();
                break;
        }
    }

    @Override
    public void provideSurface(SurfaceRequest surfaceRequest) {
        SurfaceTexture surfaceTexture = new SurfaceTexture(0);
        // The buffer takes the view's size at request time. Later view resizes do not change it.
        surfaceTexture.setDefaultBufferSize(surfaceRequest.view.getWidth(), surfaceRequest.view.getHeight());
        surfaceTexture.detachFromGLContext();
        Surface surface = new Surface(surfaceTexture);
        // Surface and texture are passed to the releaser together, on the main executor.
        surfaceRequest.provideSurface(surface, Logger2.mainExecutor(), new SurfaceReleaser(surface, 0, surfaceTexture));
    }

    @Override
    public WindowInsetsCompat onApplyWindowInsets(View view, WindowInsetsCompat windowInsetsCompat) {
        Insets insets = windowInsetsCompat.getInsets(135);
        Insets insets2 = windowInsetsCompat.getInsets(8);
        // Left, top and right come from the first inset set. Bottom takes the larger of the two
        // bottoms, so 48 and 300 give 300.
        view.setPadding(insets.left, insets.top, insets.right, Math.max(insets.bottom, insets2.bottom));
        // Returning CONSUMED stops these insets from reaching child views.
        return WindowInsetsCompat.CONSUMED;
    }
}
