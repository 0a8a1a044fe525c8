/*
 * Adapts one Consumer to two uses chosen by kind, and kind also sets the types of first and
 * second. Kind 0 sends a recorded voice note through a background chat task. Any other kind closes
 * a dialog and forwards the picked id.
 */
package nl.norlavo.wisp.ui;

import android.app.Dialog;

import java.util.function.Consumer;

import app.voice.VoiceNote;

/** Accepts a value and dispatches the action. */
public final class ActionConsumer implements Consumer {
    public final int kind;
    public final Object first;
    public final Object second;

    public ActionConsumer(Object first, int kind, Object second) {
        this.kind = kind;
        this.first = first;
        this.second = second;
    }

    @Override public void accept(Object value) {
        switch (kind) {
            case 0 -> sendVoiceNote(value);
            default -> dismissAndForward(value);
        }
    }

    private void dismissAndForward(Object value) {
        Dialog d = (Dialog) first;
        Consumer listener = (Consumer) second;
        String id = (String) value;
        d.dismiss();
        listener.accept(id);
    }

    private void sendVoiceNote(Object value) {
        CombinedChatActivity c = (CombinedChatActivity) first;
        String address = (String) second;
        VoiceNote note = (VoiceNote) value;
        // Sending runs on the activity's background executor, not on the calling thread.
        c.backgroundExecutor.execute(new CombinedChatTask(c, address, note, 1));
    }
}
