/*
 * Runs one chat-message action picked by mode. The encrypt path is split in two: mode 1 moves the
 * work to backgroundExecutor, and mode 0 encrypts and posts the result through mainHandler2. Modes
 * 2 to 4 hand the message to PhoneGameHelper.
 */
package nl.norlavo.wisp.ui;

import app.chat.ChatMessage;

public final class ChatTaskRunnable implements Runnable {
    /** Cases: 0 = encrypt and post the result, 1 = run case 0 in the background, 2 = copy message, 3 = delete message, 4 = emoji picker, other = send reply. */
    public final int mode;
    public final CombinedChatActivity activity;
    public final ChatMessage chat;

    public ChatTaskRunnable(CombinedChatActivity activity, ChatMessage chat, int mode) {
        this.mode = mode;
        this.activity = activity;
        this.chat = chat;
    }

    @Override
    public final void run() {
        switch (mode) {
            case 0:
                // Encryption runs on whichever thread runs mode 0, so mode 1 exists to make that
                // the background executor.
                byte[] bytes = WispUtils.encryptForMessage(activity, chat);
                activity.mainHandler2.post(new androidx.emoji2.text.l_2(activity, bytes, chat, 22));
                return;
            case 1:
                // Re-queues a mode 0 copy so the caller's thread does not block on encryption.
                activity.backgroundExecutor.execute(new ChatTaskRunnable(activity, chat, 0));
                return;
            case 2:
                PhoneGameHelper.copyMessage(activity, chat);
                return;
            case 3:
                PhoneGameHelper.confirmDeleteMessage(activity, activity.backgroundExecutor, chat);
                return;
            case 4:
                PhoneGameHelper.showEmojiPicker(activity, new ChatTextConsumer(activity, chat, 1));
                return;
            default:
                // This path dereferences chat.reply, so it needs a message whose reply is
                // non-null.
                activity.sendReply(chat, chat.reply.reaction);
                return;
        }
    }
}
