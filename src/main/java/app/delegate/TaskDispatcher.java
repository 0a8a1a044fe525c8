/*
 * Holds two untyped values and serves as the callback for several listener interfaces, where each
 * callback casts first and second to the types it expects, so only the callback matching what was
 * passed to the constructor can run without a ClassCastException. Most callbacks hand their work
 * to the activity's executor or main handler instead of doing it inline. onFrameReceived parses
 * incoming text, passes type 10 frames to the messenger and reports whether each was taken in.
 */
package app.delegate;

import android.content.Context;

import com.google.android.material.progressindicator.LinearProgressIndicator;

import app.features.MessageStore;
import app.features.SmsFacade;

import nl.norlavo.wisp.crypto.Frames.Frame;
import app.math.WireFrames;

import app.session.SecureMessenger;
import app.session.SendState;

import nl.norlavo.wisp.ui.BackupActivity;
import nl.norlavo.wisp.ui.BaseWispActivity;
import nl.norlavo.wisp.ui.ByteCallback;
import nl.norlavo.wisp.ui.ChangeListener;
import nl.norlavo.wisp.ui.ListLaunchRunnable;
import nl.norlavo.wisp.ui.SoundPillController;
import nl.norlavo.wisp.ui.MusicActivity;
import nl.norlavo.wisp.ui.ProgressUpdater;
import nl.norlavo.wisp.ui.ThreadActivity;

public final class TaskDispatcher implements ChangeListener, ByteCallback {

    /** Selects which of the shared callbacks below this instance serves. */
    public final int kind;

    public final Object first;

    public final Object second;

    @Override
    public void onChanged(String value, int index, boolean enabled) {
        // Needs first to be a ThreadActivity and second a String thread key; the value argument is
        // not passed on, and the list launch runs later on the executor.
        ThreadActivity activity = (ThreadActivity) first;
        String threadKey = (String) second;
        activity.executor.execute(new ListLaunchRunnable(activity, threadKey, index, enabled));
    }

    @Override
    public void onBytes(byte[] bytes) {
        // Needs first to be a BackupActivity and second the previously saved bytes; both byte
        // arrays go to the executor task together with the constant 19.
        BaseWispActivity activity = (BackupActivity) first;
        byte[] savedBytes = (byte[]) second;
        activity.executor.execute(new androidx.emoji2.text.l_2(activity, savedBytes, bytes, 19));
    }

    public void onProgress(float progress) {
        MusicActivity activity = (MusicActivity) first;
        LinearProgressIndicator indicator = (LinearProgressIndicator) second;
        // Posting to the main handler means the indicator changes on that handler's thread,
        // whatever thread reports progress.
        activity.mainHandler.post(new ProgressUpdater(indicator, progress));
    }

    /** Stores a received frame for the entry's thread and reports whether it was taken in. */
    public boolean onFrameReceived(String text) {
        SoundPillController entry = (SoundPillController) first;
        Context context = (Context) second;
        String address = entry.address;
        SecureMessenger messenger = SmsFacade.getStore(context);
        MessageStore store = messenger.store;
        // A null frame means the text did not parse, which returns false.
        Frame frame = WireFrames.parseFrame(text);
        boolean handled;
        if (frame != null) {
            int count = frame.total;
            int type = frame.type;
            // Frames of any type other than 10 are not stored and return false.
            if (type == 10) {
                String threadId = messenger.canonicalAddress(address);
                if (frame.multipart) {
                    // Holds the type and total already recorded for this message, or null for its
                    // first part; stored {10, 3} against an incoming total of 4 is rejected.
                    int[] partInfo = store.getPartialShape(threadId, frame.messageId);
                    // A part that belongs to a different multipart message is rejected.
                    if (partInfo != null && (partInfo[0] != type || partInfo[1] != count)) {
                        handled = false;
                    } else {
                        android.util.Log.d("WispLocalLink", "Part heard: " + (frame.index + 1) + "/" + count);
                        messenger.receiveFrame(threadId, address, frame, System.currentTimeMillis(), WireFrames.trailingFlags(text), new SendState(true, false, false));
                        // An accepted part counts as handled even while other parts are still
                        // missing.
                        handled = true;
                    }
                } else {
                    android.util.Log.d("WispLocalLink", "Frame heard: type " + type);
                    messenger.receiveFrame(threadId, address, frame, System.currentTimeMillis(), WireFrames.trailingFlags(text), new SendState(true, false, false));
                    // For single frames the result comes from isDecrypted on the payload's SHA-256,
                    // not from the store call.
                    handled = store.isDecrypted(SecureMessenger.sha256(frame.payload));
                }
            } else {
                handled = false;
            }
        } else {
            handled = false;
        }
        // Runs on every path, including rejected or unparsed text.
        SmsFacade.notifyListeners();
        return handled;
    }

    /**
     * Takes arguments in the order first, kind, second, which differs from the field order.
     */
    public TaskDispatcher(Object first, int kind, Object second) {
        this.kind = kind;
        this.first = first;
        this.second = second;
    }

}
