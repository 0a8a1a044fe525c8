/*
 * Runs one message action for the thread screen, chosen by kind. 0 encrypts the message and posts
 * a DispatchTask with code 19 to the main handler. 1 retries a pending send, 2 copies the message,
 * and 3 asks to confirm deletion using the background executor. 4 opens an emoji picker, and any
 * other kind resends the message with its reply's reaction.
 */
package nl.norlavo.wisp.ui;

import app.chat.ChatMessage;

public final class ThreadTask implements Runnable {
    public final int kind;
    public final ThreadActivity activity;
    public final ChatMessage chat;

    public ThreadTask(ThreadActivity activity, ChatMessage chat, int kind) {
        this.kind = kind;
        this.activity = activity;
        this.chat = chat;
    }

    @Override
    public final void run() {
        int kind = this.kind;
        ChatMessage chat = this.chat;
        ThreadActivity activity = this.activity;
        switch (kind) {
            case 0:
                {
                    // Encryption runs on whatever thread runs this task. Only the resulting bytes
                    // go back through mainHandler.
                    byte[] bytes = WispUtils.encryptForMessage(activity, chat);
                    activity.mainHandler.post(new DispatchTask(activity, bytes, chat, 19));
                    return;
                }
            case 1:
                {
                    activity.retryPending(chat);
                    return;
                }
            case 2:
                {
                    activity.getClass();
                    PhoneGameHelper.copyMessage(activity, chat);
                    return;
                }
            case 3:
                PhoneGameHelper.confirmDeleteMessage(activity, activity.backgroundExecutor, chat);
                return;
            case 4:
                {
                    // The picked emoji goes to a ThreadStringConsumer for this message in its mode
                    // 1.
                    PhoneGameHelper.showEmojiPicker(activity, new ThreadStringConsumer(activity, chat, 1));
                    return;
                }
            default:
                {
                    activity.getClass();
                    // chat.reply must be non-null here, or reading its reaction throws
                    // NullPointerException.
                    activity.resend(chat, chat.reply.reaction);
                    return;
                }
        }
    }
}
