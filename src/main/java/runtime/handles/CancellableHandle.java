/*
 * Captures the context of the step given at construction and, on release, tears down the pending
 * call of a dispatched parent step. Release busy-waits until the parent's state is no longer the
 * claimed marker, disposes the handle of a suspended call found there and swaps in the no-op
 * handle. It then sets parentHandle to ChessPosition.INSTANCE.
 */
package runtime.handles;

import java.util.Objects;
import java.util.concurrent.atomic.AtomicReferenceFieldUpdater;

import jobs.Disposable;
import jobs.NoOpDisposable;
import jobs.SuspendedCall;

import continuation.ContextElement;
import continuation.Interceptor;
import continuation.InterceptorKey;
import continuation.Resumable;
import continuation.ResumeContext;

import dispatch.DispatchMarkers;
import dispatch.DispatchedResumable;

/**
 * Keeps the context of the step it continues and releases its intercepted step when done.
 */
public abstract class CancellableHandle extends ActionListener {
    
    public final ResumeContext context;
    public transient Resumable parentHandle;
    
    public CancellableHandle(Resumable f) {
        super(f);
        // A null step leaves the context null, so getContext then throws NullPointerException.
        ResumeContext ctx = null;
        if (f != null) ctx = f.getContext();
        this.context = ctx;
    }
    
    @Override
    public final ResumeContext getContext() {
        return Objects.requireNonNull(context);
    }
    @Override
    public final void releaseIntercepted() {
        Resumable f;
        // A parent that is this handle itself is skipped; any other parent is cast to
        // DispatchedResumable, which throws ClassCastException for other kinds.
        if ((f = this.parentHandle) != null && f != this) {
            ContextElement g = Objects.requireNonNull(context).get(InterceptorKey.INSTANCE);
            Interceptor interceptor = (Interceptor) Objects.requireNonNull(g);
            DispatchedResumable dispatched = (DispatchedResumable) f;
            AtomicReferenceFieldUpdater updater = DispatchedResumable.STATE;
            // Wait while the dispatched step is still claimed.
            while (updater.get(dispatched) == DispatchMarkers.CLAIMED) {}
            Object state = updater.get(dispatched);
            SuspendedCall call = state instanceof SuspendedCall ? (SuspendedCall) state : null;
            if (call != null) {
                AtomicReferenceFieldUpdater handleUpdater = SuspendedCall.HANDLE;
                Disposable handle = (Disposable) handleUpdater.get(call);
                if (handle != null) {
                    handle.dispose();
                    // Swapping in the no-op means a repeated release disposes nothing real.
                    handleUpdater.set(call, NoOpDisposable.INSTANCE);
                }
            }
        }
        this.parentHandle = ChessPosition.INSTANCE;
    }
}
