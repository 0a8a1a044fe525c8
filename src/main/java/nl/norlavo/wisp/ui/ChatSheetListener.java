/*
 * Callback set that a host implements to hear about per-message actions, attachments, tab and time
 * changes and game requests. Implementers must supply the abstract methods. Among the defaults, a
 * long press forwards to onAnyAction and a selection forwards to onDefaultAction, and both of
 * those are empty, so overriding those two hooks is enough to react to either event.
 */
package nl.norlavo.wisp.ui;

import android.view.View;

import app.attachment.Sketch;
import app.game.GameType;
import app.chat.ChatMessage;
import app.session.LabelSecret;

public interface ChatSheetListener {

    void onItemDeleted(ChatMessage message);
    
    void onItemMuted(ChatMessage message);
    
    void onAttachmentAdded(Sketch attachment, String senderName);
    
    void onThreadOpened(Sketch attachment);
    
    void onTabSelected(int errorAware);
    
    void onItemMenuOpened(ChatMessage message, View anchorView);
    
    void onItemIconClicked(ChatMessage message, View anchorView);
    
    void onItemUpdated(ChatMessage message, LabelSecret participants);
    
    void onTimeChanged(long pastTimestamp);
    
    void onItemPinned(ChatMessage message);
    
    void onRequestReceived(GameType gameType);
    
    void onItemRead(ChatMessage message);

    default void onDefaultAction() {
    }

    default void onAnyAction() {
    }
    
    default void onItemLongPressed(ChatMessage message) {
        onAnyAction();
    }

    default void onItemSelected(ChatMessage message) {
        onDefaultAction();
    }
}
