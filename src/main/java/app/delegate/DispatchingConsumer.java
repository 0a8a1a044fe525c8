/*
 * Value consumer that acts on a delivered value according to kind, with payload holding the state
 * that kind needs. Kind 1 turns a new camera rotation into rotation updates for each output,
 * posted on the main thread. Kind 2 releases a surface once it is reported safe to release. Any
 * other kind above those completes a Completer with the surface result, and kind 0 only checks
 * that it runs on the main thread.
 */
package app.delegate;

import app.features.MessageStore;

import camera.CameraConfigUpdate;
import camera.SurfaceResult;

import capture.ChatPageCallback;

import effects.OutputSurface;
import effects.RotationUpdate;

import functions.ValueConsumer;

import futures.Completer;

import geometry.Rotations;

import java.util.Map;
import java.util.Set;

import outputs.OutputConfig;

import support.Logger2;

import threading.MainThread;

public final class DispatchingConsumer implements ValueConsumer {

    public final int kind;
    public final Object payload;

    public DispatchingConsumer(int i, Object obj) {
        this.kind = i;
        this.payload = obj;
    }

    @Override
    public final void accept(Object value) {
        int kind = this.kind;
        Object payload = this.payload;
        switch (kind) {
            case 0:
                MessageStore messageStore = (MessageStore) payload;
                ChessPosition position = (ChessPosition) value;
                MainThread.check();
                return;
            case 1:
                Map map = (Map) payload;
                CameraConfigUpdate update = (CameraConfigUpdate) value;
                for (Map.Entry entry : (Set<Map.Entry>) map.entrySet()) {
                    // The rotation for each output is the update's degrees minus the output's;
                    // e.g. an update of 90 and an output of 270 give -180, and a mirrored output
                    // flips this to 180 before Rotations.normalize.
                    int i = update.rotationDegrees - ((OutputConfig) entry.getKey()).rotationDegrees;
                    if (((OutputConfig) entry.getKey()).mirrored) {
                        i = -i;
                    }
                    int degrees = Rotations.normalize(i);
                    OutputSurface surface = (OutputSurface) entry.getValue();
                    // Posting through MainThread.execute applies every surface update on the main
                    // thread, whatever thread delivered the config update.
                    MainThread.execute(new RotationUpdate(surface, degrees, -1, 0));
                }
                return;
            case 2:
                ChatPageCallback surfaceCallback = (ChatPageCallback) payload;
                SurfaceResult result = (SurfaceResult) value;
                Logger2.debug("SurfaceViewImpl", "Safe to release surface.");
                // A null callback means there is nothing to release, but the log line is still
                // written first.
                if (surfaceCallback != null) {
                    surfaceCallback.release();
                    return;
                }
                return;
            default:
                ((Completer) payload).set((SurfaceResult) value);
                return;
        }
    }
}
