package app.delegate;

import android.content.Context;
import android.os.SystemClock;
import android.view.Surface;

import androidx.camera.lifecycle.ProcessCameraProvider;

import capture.CaptureCallbackHost;
import capture.DeferrableSurface;
import capture.ImageAvailableListener;
import capture.ImageReaderProxy;
import capture.ImageReaderWrapper;
import capture.SessionSurface;
import capture.SurfaceClosedException;

import com.google.android.material.progressindicator.LinearProgressIndicator;

import concurrent.Completer;
import concurrent.Resolver;

import core.CameraX;
import core.DynamicRange;
import camera.FocusMeteringAction;
import core.InitTask;
import camera.SurfaceRequest;
import core.TransformationInfo;
import core.TransformationInfoListener;

import data.DebugLog;
import data.MessageStore;
import app.features.SmsFacade;

import effect.EffectProcessor;

import app.math.Frame;
import frames.FrameCodec;

import future.ListenableFuture;

import futures.AsyncFunction;
import futures.FutureCallbackListener;
import futures.FutureChain;
import futures.Futures;
import futures.ImmediateFuture;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.atomic.AtomicReference;

import app.session.SecureMessenger;
import app.session.SendState;

import nl.norlavo.wisp.ui.BackupActivity;
import nl.norlavo.wisp.ui.BaseWispActivity;
import nl.norlavo.wisp.ui.BytesCallback;
import nl.norlavo.wisp.ui.ChangeListener;
import nl.norlavo.wisp.ui.DispatchTask;
import nl.norlavo.wisp.ui.MessageEntry;
import nl.norlavo.wisp.ui.ModeTaskRunnable;
import nl.norlavo.wisp.ui.MusicActivity;
import nl.norlavo.wisp.ui.ProgressUpdater;
import nl.norlavo.wisp.ui.QrScanActivity;
import nl.norlavo.wisp.ui.ThreadActivity;
import nl.norlavo.wisp.ui.ThreadUpdateTask;

import opengl.GlUtils;
import opengl.InputFormat;

import preview.CaptureHelper;
import preview.CaptureResultWaiter;
import preview.TextureViewImpl;

import processing.DefaultProcessor;
import processing.GlRenderer;

import scheduling.TaskQueue;

import session.CaptureSession;
import session.FocusMeteringControl;
import session.SyncCaptureSessionBase;

import util.CameraUtil;
import util.DirectExecutor;

import work.TaskConfig;

/**
 * One object serves many callback interfaces; kind picks which branch of a shared callback runs,
 * and first and second hold the two captured values for that branch. Calling a method whose casts
 * don't fit the kind throws ClassCastException.
 */
public final class TaskDispatcher implements ImageAvailableListener, Resolver, TransformationInfoListener, ChangeListener, BytesCallback, AsyncFunction {

    /** Selects which of the shared callbacks below this instance serves. */
    public final int kind;

    /**
     * Its type depends on kind, so every read casts it to the type that branch expects.
     */
    public final Object first;

    public final Object second;

    public TaskDispatcher(DefaultProcessor processor, DynamicRange range) {
        kind = 2;
        Map map = Collections.EMPTY_MAP;
        first = processor;
        second = range;
    }

    @Override
    public void onChanged(String value, int index, boolean enabled) {
        ThreadActivity activity = (ThreadActivity) first;
        String threadKey = (String) second;
        activity.executor.execute(new ThreadUpdateTask(activity, threadKey, index, enabled));
    }

    /**
     * Kind 13 ignores input. It closes the session, then the surface, and returns the session's
     * release future.
     */
    @Override
    public ListenableFuture apply(Object input) {
        switch (kind) {
            case 13:
                {
                    CaptureSession captureSession = (CaptureSession) first;
                    DeferrableSurface surface = (SessionSurface) second;
                    captureSession.close();
                    surface.close();
                    return captureSession.release();
                }
            default:
                {
                    SyncCaptureSessionBase sessionBase = (SyncCaptureSessionBase) first;
                    ArrayList surfaces = (ArrayList) second;
                    // Results line up by index with surfaces, so a null at index i means
                    // surfaces.get(i) came back closed.
                    List results = (List) input;
                    CameraUtil.logDebug("SyncCaptureSessionBase", "[" + sessionBase + "] getSurface done with results: " + results);
                    ImmediateFuture future;
                    // Failures are handed back as futures, not thrown, so the chain that called
                    // apply receives them.
                    if (results.isEmpty()) {
                        IllegalArgumentException e = new IllegalArgumentException("Unable to open capture session without surfaces");
                        future = new ImmediateFuture(1, e);
                    } else if (results.contains(null)) {
                        // Report the first surface that came back closed.
                        SurfaceClosedException closed = new SurfaceClosedException("Surface closed", (DeferrableSurface) surfaces.get(results.indexOf(null)));
                        future = new ImmediateFuture(1, closed);
                    } else {
                        future = Futures.immediate(results);
                    }
                    return future;
                }
        }
    }

    /**
     * The incoming reader is not passed on; listeners are handed the wrapping reader held in
     * first.
     */
    @Override
    public void onImageAvailable(ImageReaderProxy reader) {
        switch (kind) {
            case 0:
                {
                    ForwardingImageReader forwardingReader = (ForwardingImageReader) first;
                    ImageAvailableListener listener = (ImageAvailableListener) second;
                    listener.onImageAvailable(forwardingReader);
                    return;
                }
            default:
                {
                    ImageReaderWrapper wrapper = (ImageReaderWrapper) first;
                    ImageAvailableListener listener = (ImageAvailableListener) second;
                    listener.onImageAvailable(wrapper);
                    return;
                }
        }
    }

    @Override
    public void onTransformationInfoUpdate(TransformationInfo info) {
        DefaultProcessor processor = (DefaultProcessor) first;
        SurfaceRequest request = (SurfaceRequest) second;
        InputFormat format;
        // YUV input is used only when the request's camera has a transform and the update reports
        // a camera transform; otherwise the default format is used.
        if (request.camera.hasTransform() && info.hasCameraTransform) {
            format = InputFormat.YUV;
        } else {
            format = InputFormat.DEFAULT;
        }
        GlRenderer renderer = processor.renderer;
        // The renderer must be initialized and this must run on its GL thread before its state is
        // touched.
        GlUtils.checkInitialized(renderer.initialized, true);
        GlUtils.checkGlThread(renderer.glThread);
        // The program is rebound only when the format changes, so repeated updates with the same
        // format do no GL work.
        if (renderer.inputFormat != format) {
            renderer.inputFormat = format;
            renderer.useProgramWithTexture(renderer.externalTextureId);
        }
    }

    @Override
    public void onBytes(byte[] bytes) {
        // The bytes are handled on the activity's executor, not on the calling thread.
        BaseWispActivity activity = (BackupActivity) first;
        byte[] savedBytes = (byte[]) second;
        activity.executor.execute(new androidx.emoji2.text.l_2(activity, savedBytes, bytes, 19));
    }

    public void onProgress(float progress) {
        MusicActivity activity = (MusicActivity) first;
        LinearProgressIndicator indicator = (LinearProgressIndicator) second;
        // The indicator is updated through the UI handler, so progress may be reported from any
        // thread.
        activity.uiHandler.post(new ProgressUpdater(indicator, progress));
    }

    /** Stores a received frame for the entry's thread and reports whether it was taken in. */
    public boolean onFrameReceived(String text) {
        MessageEntry entry = (MessageEntry) first;
        Context context = (Context) second;
        String address = entry.address;
        SecureMessenger messenger = SmsFacade.getStore(context);
        MessageStore store = messenger.store;
        Frame frame = FrameCodec.parse(text);
        boolean handled;
        if (frame != null) {
            int count = frame.count;
            int type = frame.type;
            if (type == 10) {
                String threadId = messenger.threadIdFor(address);
                if (frame.multipart) {
                    // Null part info means no earlier part of this group is recorded, so the part
                    // is accepted.
                    int[] partInfo = store.getPartInfo(threadId, frame.groupId);
                    // A part that belongs to a different multipart message is rejected.
                    if (partInfo != null && (partInfo[0] != type || partInfo[1] != count)) {
                        handled = false;
                    } else {
                        // Index is zero-based in the log math; index 0 of count 3 logs "Part
                        // heard: 1/3".
                        DebugLog.log("Part heard: " + (frame.index + 1) + "/" + count);
                        messenger.storeIncoming(threadId, address, frame, System.currentTimeMillis(), FrameCodec.decode(text), new SendState(true, false, false));
                        handled = true;
                    }
                } else {
                    DebugLog.log("Frame heard: type " + type);
                    messenger.storeIncoming(threadId, address, frame, System.currentTimeMillis(), FrameCodec.decode(text), new SendState(true, false, false));
                    // For single frames the result comes from markHeard on the payload's SHA-256,
                    // not from the store call.
                    handled = store.markHeard(SecureMessenger.sha256(frame.payload));
                }
            } else {
                handled = false;
            }
        } else {
            handled = false;
        }
        // Reached on every return path once the store has been obtained.
        SmsFacade.release();
        return handled;
    }

    /**
     * Each branch starts its work with the completer and returns a descriptive tag naming that
     * work.
     */
    @Override
    public Object attachCompleter(Completer completer) {
        switch (kind) {
            case 1:
                {
                    ProcessCameraProvider provider = (ProcessCameraProvider) first;
                    CameraX cameraX = (CameraX) second;
                    // The init chain is built and its listener attached while holding provider.a.
                    synchronized (provider.a) {
                        // Starts from an already-complete future so the init function runs as a
                        // chained step on the direct executor.
                        FutureChain chain = FutureChain.from(ImmediateFuture.EMPTY);
                        androidx.camera.lifecycle.c_2 initFunction = new androidx.camera.lifecycle.c_2(1, cameraX);
                        FutureChain initChain = Futures.transformAsync(chain, new ChainedFunction(1, initFunction), CameraUtil.directExecutor());
                        MessageStore callback = new MessageStore(completer, 5, cameraX);
                        DirectExecutor directExecutor = CameraUtil.directExecutor();
                        initChain.addListener(new FutureCallbackListener(initChain, 0, callback), directExecutor);
                    }
                    return "ProcessCameraProvider-initializeCameraX";
                }
            case 2:
                {
                    DefaultProcessor processor = (DefaultProcessor) first;
                    DynamicRange range = (DynamicRange) second;
                    Map map = Collections.EMPTY_MAP;
                    processor.executeSafely(new androidx.emoji2.text.l_2(processor, range, completer), new ModeTaskRunnable(2));
                    return "Init GlRenderer";
                }
            case 4:
                {
                    EffectProcessor processor = (EffectProcessor) first;
                    DynamicRange range = (DynamicRange) second;
                    Map map = Collections.EMPTY_MAP;
                    processor.executeSafely(new androidx.emoji2.text.l_2(processor, range, completer), new ModeTaskRunnable(2));
                    return "Init GlRenderer";
                }
            case 11:
                {
                    CaptureCallbackHost host = (CaptureCallbackHost) first;
                    ArrayList list = (ArrayList) second;
                    CaptureResultWaiter waiter = new CaptureResultWaiter(completer, host);
                    list.add(waiter);
                    host.addCallback(CameraUtil.directExecutor(), waiter);
                    return "waitForCaptureResult";
                }
            case 12:
                {
                    TextureViewImpl view = (TextureViewImpl) first;
                    Surface surface = (Surface) second;
                    CameraUtil.logDebug("TextureViewImpl", "Surface set on Preview.");
                    view.surfaceRequest.provideSurface(surface, CameraUtil.directExecutor(), new CompleterCallback(3, completer));
                    return "provideSurface[request=" + view.surfaceRequest + " surface=" + surface + "]";
                }
            case 14:
                {
                    FocusMeteringControl control = (FocusMeteringControl) first;
                    FocusMeteringAction action = (FocusMeteringAction) second;
                    control.executor.execute(new DispatchTask(control, completer, action, 25));
                    return "startFocusAndMetering";
                }
            case 17:
                {
                    CameraX cameraX = (CameraX) first;
                    QrScanActivity activity = (QrScanActivity) second;
                    Executor executor = cameraX.executor;
                    // The start time is read on the calling thread before the task is queued, so
                    // it excludes the wait on the executor; elapsedRealtime is monotonic and
                    // unaffected by wall-clock changes.
                    long elapsedRealtime = SystemClock.elapsedRealtime();
                    executor.execute(new InitTask(cameraX, activity, executor, 1, completer, elapsedRealtime));
                    return "CameraX initInternal";
                }
            default:
                {
                    SurfaceRequest request = (SurfaceRequest) first;
                    ((AtomicReference) second).set(completer);
                    return "SurfaceRequest-surface-recreation(" + request.hashCode() + ")";
                }
        }
    }

    /**
     * The caller must pair kind with first and second of the types that kind's branches cast them
     * to.
     */
    public TaskDispatcher(Object first, int kind, Object second) {
        this.kind = kind;
        this.first = first;
        this.second = second;
    }

    public TaskDispatcher(EffectProcessor processor, DynamicRange range) {
        kind = 4;
        Map map = Collections.EMPTY_MAP;
        first = processor;
        second = range;
    }

    public TaskDispatcher(CaptureHelper helper, CaptureCallbackHost host, ArrayList list) {
        kind = 11;
        first = host;
        second = list;
    }

    public TaskDispatcher(TaskQueue queue, TaskConfig config, ExecutorService service) {
        kind = 5;
        first = queue;
        second = service;
    }
}
