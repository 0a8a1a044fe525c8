package nl.norlavo.wisp.ui;

import java.util.function.LongFunction;

import app.features.MessageStore;
import app.voice.VoiceNote;

// Loads a stored voice note by id for the chat screens; null when it is missing or unreadable.
public final class ChatCardLoader implements LongFunction {
    public final int mode;
    public final BaseWispActivity activity;

    public ChatCardLoader(final BaseWispActivity activity, final int mode) {
        this.mode = mode;
        this.activity = activity;
    }

    /**
     * The long is the message id the voice note is kept under.
     */
    @Override
    public final Object apply(final long date) {
        // Mode 0 expects a CombinedChatActivity and any other mode a ThreadActivity. The cast sits
        // inside the try, so a wrong type also returns null.
        switch (this.mode) {
            case 0:
                try {
                    final byte[] aToken = MessageStore.getInstance((CombinedChatActivity) this.activity).getKeptVoice(date);
                    // A missing blob and any exception while reading or decoding both give null.
                    return (aToken == null) ? null : VoiceNote.fromBytes(aToken);
                } catch (final Exception e) {
                    return null;
                }
            default:
                try {
                    final byte[] aToken = MessageStore.getInstance((ThreadActivity) this.activity).getKeptVoice(date);
                    return (aToken == null) ? null : VoiceNote.fromBytes(aToken);
                } catch (final Exception e) {
                    return null;
                }
        }
    }
}
