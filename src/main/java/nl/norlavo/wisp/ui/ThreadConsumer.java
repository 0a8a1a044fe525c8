package nl.norlavo.wisp.ui;

import java.util.function.Consumer;

import app.chat.ChatMessage;
import app.voice.VoiceNote;

/**
 * What the thread screen does with a value handed back to it: kind 0 sends a recorded voice note,
 * kind 1 starts a reply to a message swiped aside.
 */
public final class ThreadConsumer implements Consumer {
    public final ThreadActivity activity;
    public final int kind;

    public ThreadConsumer(ThreadActivity activity, int kind) {
        this.activity = activity;
        this.kind = kind;
    }

    @Override
    public final void accept(Object value) {
        switch (kind) {
            case 0:
                activity.setSource((VoiceNote) value);
                return;
            default:
                activity.retryPending((ChatMessage) value);
        }
    }
}
