package nl.norlavo.wisp.ui;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.provider.Telephony;
import android.util.Log;

import app.chat.ChatInfo;
import app.messaging.NotificationHelper;

/**
 * Chat-sheet actions on a chat's state. Kind 0 pins or unpins the chat. Kind 1 queues kind 2 on
 * the executor, which marks the newest received text of the thread unread. Each ends by rebuilding
 * the list.
 */
public final class SmsStateTask implements Runnable {
    public final MainActivity activity;
    public final Context context;
    public final ChatInfo chat;
    public final int kind;

    public SmsStateTask(MainActivity activity, Context context, ChatInfo chat, int kind) {
        this.activity = activity;
        this.context = context;
        this.chat = chat;
        this.kind = kind;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0:
                NotificationHelper.setPinned(context, chat.address, !chat.pinned);
                break;
            case 1:
                // The provider write does not run on the main thread.
                activity.executor.execute(new SmsStateTask(activity, context, chat, 2));
                return;
            default:
                markNewestUnread();
                break;
        }
        activity.executor.execute(new MainStartupRunnable(activity, 3));
    }

    /** Sets read = 0 on the newest received text of the thread; a thread without one is left. */
    private void markNewestUnread() {
        try (Cursor cursor = context.getContentResolver().query(Telephony.Sms.CONTENT_URI,
                new String[] {Telephony.Sms._ID},
                Telephony.TextBasedSmsColumns.THREAD_ID + " = ? AND " + Telephony.TextBasedSmsColumns.TYPE + " = ?",
                new String[] {String.valueOf(chat.threadId), String.valueOf(Telephony.Sms.MESSAGE_TYPE_INBOX)},
                Telephony.TextBasedSmsColumns.DATE + " DESC")) {
            if (cursor == null || !cursor.moveToFirst()) {
                return;
            }
            ContentValues values = new ContentValues();
            values.put(Telephony.TextBasedSmsColumns.READ, 0);
            context.getContentResolver().update(Telephony.Sms.CONTENT_URI, values,
                    Telephony.Sms._ID + " = ?", new String[] {String.valueOf(cursor.getLong(0))});
        } catch (Exception e) {
            Log.w("SmsStateTask", "mark unread failed", e);
        }
    }
}
