/*
 * Opens the item menu for one chat message on a long press. It passes the message and its holder's
 * bubble view to the adapter's host activity, which must implement ChatSheetListener or the cast
 * throws.
 */
package nl.norlavo.wisp.ui;

import android.view.View;

import app.chat.ChatMessage;

public final class ChatLongPressListener implements View.OnLongClickListener
{
    public final ChatAdapter host;
    public final ChatMessage chat;
    public final MessageViewHolder holder;

    public ChatLongPressListener(final ChatAdapter host, final ChatMessage chat, final MessageViewHolder holder) {
        this.host = host;
        this.chat = chat;
        this.holder = holder;
    }

    @Override
    public final boolean onLongClick(final View view) {
        ((ChatSheetListener)this.host.hostActivity).onItemMenuOpened(this.chat, this.holder.bubble);
        // Returning true marks the long press as handled.
        return true;
    }
}
