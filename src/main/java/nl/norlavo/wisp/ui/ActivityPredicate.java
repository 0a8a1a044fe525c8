/*
 * Filters used as Predicate objects, where the constructor's kind picks both the test and the type
 * of target: a CombinedChatActivity for 0, a Set for 1 and a ThreadActivity for any other value.
 * test casts the target and the argument to the types for its kind, so a mismatched pair throws
 * ClassCastException.
 */
package nl.norlavo.wisp.ui;

import java.util.Set;
import java.util.function.Predicate;

import app.chat.ChatMessage;
import nl.norlavo.wisp.engine.PendingAutomatic;

// Filters used by the chat screens, picked by kind.
public final class ActivityPredicate implements Predicate {
    public final int kind;
    public final Object target;

    @Override // java.util.function.Predicate
    public final boolean test(Object o) {
        switch (this.kind) {
            case 0:
                CombinedChatActivity combinedChatActivity = (CombinedChatActivity) this.target;
                ChatMessage chatMessage = (ChatMessage) o;
                // Passes only secure messages that are neither sending nor failed, and only while
                // the own address is known and maps to Boolean.TRUE; a missing or null map entry
                // counts as unverified.
                return chatMessage.secure && !chatMessage.isSending() && !chatMessage.isFailed() && combinedChatActivity.ownAddress != null && Boolean.TRUE.equals(combinedChatActivity.verifiedMap.get(combinedChatActivity.ownAddress));
            case 1:
                Set set = (Set) this.target;
                PendingAutomatic threadEntry = (PendingAutomatic) o;
                // Matches entries whose id is in the given set.
                return set.contains(threadEntry.id);
            default:
                ThreadActivity threadActivity = (ThreadActivity) this.target;
                ChatMessage chatMessage2 = (ChatMessage) o;
                // The result comes from the activity's state alone: true only when a conversation
                // exists, it is deleted and the input field is enabled.
                return (threadActivity.conversation == null || !threadActivity.conversation.isDeleted() || !threadActivity.inputField.isEnabled()) ? false : true;
        }
    }

    public ActivityPredicate(int i, Object obj) {
        this.kind = i;
        this.target = obj;
    }
}
