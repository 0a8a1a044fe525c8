/*
 * Supplies the message list of one chat. The list is loaded from SmsRepository on each get call,
 * with the chat id, the context and 1000 as the first argument.
 */
package nl.norlavo.wisp.ui;

import android.content.Context;

import java.util.function.Supplier;

import app.features.SmsRepository;

public final class RecentChatsSupplier implements Supplier {
    public final Context context;
    public final long chatId;

    public RecentChatsSupplier(Context context, long chatId) {
        this.context = context;
        this.chatId = chatId;
    }
    @Override
    public final Object get() {
        // Only the messages of the loaded page are used.
        return SmsRepository.loadThreadMessages(1000, this.chatId, this.context).messages;
    }
}
