/*
 * Capture callback that forwards each event according to kind, with target cast to the type that
 * kind expects. For kind 1, a completed result is fanned out to the repeating callbacks of every
 * use case attached to a SharedCamera. For kind 2, the result is stored in an ImageQueue under its
 * timestamp and the queue is drained. Cancellations are only acted on for kind 0, which posts a
 * TaskRunnable to the logger executor.
 */
package app.delegate;

import camera.CameraUseCase;
import camera.ImageQueue;

import capture.CaptureResultInfo;
import capture.MessagePart;
import capture.SessionSettings;

import java.util.HashSet;
import java.util.List;

import processing.SharedCamera;
import processing.TaggedResult;

import results.ResultHolder;

import support.Logger2;

public final class DispatchingCallback extends MessagePart {
    public final int kind;
    public final Object target;

    public DispatchingCallback(int i, Object obj) {
        this.kind = i;
        this.target = obj;
    }

    @Override
    public void onCompleted(int i, CaptureResultInfo result) {
        switch (this.kind) {
            case 1:
                for (CameraUseCase useCase : (HashSet<CameraUseCase>) ((SharedCamera) this.target).children) {
                    SessionSettings settings = useCase.sessionSettings;
                    for (MessagePart callback : (List<MessagePart>) settings.repeatingConfig.callbacks) {
                        // Each callback gets its own TaggedResult that wraps the same result with
                        // that use case's repeating tags.
                        callback.onCompleted(i, new TaggedResult(result, settings.repeatingConfig.tags, -1L));
                    }
                }
                return;
            case 2:
                ImageQueue queue = (ImageQueue) this.target;
                // Holding queue.lock makes the closed check, the insertion and the drain one step
                // for every thread using the same lock, so nothing is added once the queue is
                // closed.
                synchronized (queue.lock) {
                    if (!queue.closed) {
                        queue.pending.put(result.timestamp(), new ResultHolder(result));
                        queue.drain();
                    }
                }
                return;
            default:
                return;
        }
    }

    @Override
    public void onCancelled(int i) {
        switch (this.kind) {
            case 0:
                Logger2.executor().execute(new TaskRunnable(0, this));
                return;
            default:
                return;
        }
    }
}
