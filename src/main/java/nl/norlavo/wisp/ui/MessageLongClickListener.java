/*
 * Long-click handler for a chat item that reports the item to the host activity's onItemDeleted,
 * whatever action code it holds.
 */
package nl.norlavo.wisp.ui;

import android.view.View;

import app.chat.ChatMessage;

public final class MessageLongClickListener implements View.OnLongClickListener {

    public final int action;
    public final ChatAdapter host;
    public final ChatMessage item;

    public MessageLongClickListener(ChatAdapter chatAdapter, ChatMessage item, int action) {
        this.action = action;
        this.host = chatAdapter;
        this.item = item;
    }

    @Override
    public final boolean onLongClick(View view) {
        switch (action) {
            case 0:
                ChatMessage chatMessage = this.item;
                ((ChatSheetListener) host.hostActivity).onItemDeleted(chatMessage);
                break;
            default:
                ChatMessage chatMessageB = this.item;
                ((ChatSheetListener) host.hostActivity).onItemDeleted(chatMessageB);
                break;
        }
        // Returning true marks the long click as consumed, so no further click handling follows
        // it.
        return true;
    }
}
