/*
 * Handles two kinds of callback result for the combined chat screen, chosen by mode. With mode 0
 * the argument is a chat message, given to the activity's background executor as a
 * ChatTaskRunnable with mode 0. With any other mode the argument is text used to prefill the input
 * field.
 */
package nl.norlavo.wisp.ui;

import android.widget.EditText;

import java.util.function.Consumer;

import app.chat.ChatMessage;

public final class CombinedChatConsumer implements Consumer {
    public final int mode;
    public final CombinedChatActivity activity;

    public CombinedChatConsumer(CombinedChatActivity activity, int mode) {
        this.mode = mode;
        this.activity = activity;
    }

    @Override
    public final void accept(Object o) {
        int mode = this.mode;
        CombinedChatActivity activity = this.activity;
        switch (mode) {
            case 0:
                {
                    ChatMessage chat = (ChatMessage) o;
                    activity.backgroundExecutor.execute(new ChatTaskRunnable(activity, chat, 0));
                    return;
                }
            default:
                {
                    String text = (String) o;
                    if (text != null) {
                        // The text goes in only when the field is empty, so a draft already typed
                        // is not overwritten. The cursor is then put at the end of the new text.
                        if (activity.inputField.length() == 0) {
                            activity.inputField.setText(text);
                            EditText input = activity.inputField;
                            input.setSelection(input.length());
                        }
                    } else {
                        activity.getClass();
                    }
                    return;
                }
        }
    }
}
