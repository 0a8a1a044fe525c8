/*
 * Takes a text string from a callback and sends it as a reply to the fixed chat message through
 * the activity's sendReply. Case 0 and the default branch make the same call, so every mode gives
 * the same result.
 */
package nl.norlavo.wisp.ui;

import java.util.function.Consumer;

import app.chat.ChatMessage;

public final class ChatTextConsumer implements Consumer {
    public final int mode;
    public final CombinedChatActivity activity;
    public final ChatMessage chat;

    public ChatTextConsumer(CombinedChatActivity activity, ChatMessage chat, int mode) {
        this.mode = mode;
        this.activity = activity;
        this.chat = chat;
    }

    @Override
    public final void accept(Object o) {
        int mode = this.mode;
        ChatMessage chat = this.chat;
        CombinedChatActivity activity = this.activity;
        // The argument must be a String, or the cast throws ClassCastException.
        String text = (String) o;
        switch (mode) {
            case 0:
                {
                    activity.sendReply(chat, text);
                    return;
                }
            default:
                {
                    activity.sendReply(chat, text);
                    return;
                }
        }
    }
}
