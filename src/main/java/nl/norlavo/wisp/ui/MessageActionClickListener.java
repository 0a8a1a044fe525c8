/*
 * Click handler for a chat item that forwards the item to one callback on the adapter's host
 * activity, chosen by an action code. The host must implement ChatSheetListener, or the cast fails
 * on click.
 */
package nl.norlavo.wisp.ui;

import android.view.View;

import app.chat.ChatMessage;
import app.synth.Song2;

public final class MessageActionClickListener implements View.OnClickListener {

    public final int action;
    public final ChatAdapter host;
    public final ChatMessage item;

    public MessageActionClickListener(ChatAdapter chatAdapter, ChatMessage item, int action) {
        this.action = action;
        this.host = chatAdapter;
        this.item = item;
    }

    /**
     * The Song2 argument is not stored; this constructor only fixes action 2, so clicks report
     * onItemRead.
     */
    public MessageActionClickListener(ChatAdapter chatAdapter, ChatMessage item, Song2 song2) {
        this.action = 2;
        this.host = chatAdapter;
        this.item = item;
    }

    @Override
    public final void onClick(View view) {
        switch (action) {
            case 0 -> ((ChatSheetListener) host.hostActivity).onItemMuted(item);
            case 1 -> ((ChatSheetListener) host.hostActivity).onItemPinned(item);
            case 2 -> ((ChatSheetListener) host.hostActivity).onItemRead(item);
            case 3 -> ((ChatSheetListener) host.hostActivity).onItemSelected(item);
            // Only code 4 passes the clicked view along.
            case 4 -> ((ChatSheetListener) host.hostActivity).onItemIconClicked(item, view);
            // Codes outside 0 to 4 fall through to the long-press callback.
            default -> ((ChatSheetListener) host.hostActivity).onItemLongPressed(item);
        }
    }
}
