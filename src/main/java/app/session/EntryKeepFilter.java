/*
 * Keeps a chat entry when its address equals `key` or when the store has no session for that
 * address. Entries that have a session under any other address are rejected.
 */
package app.session;

import java.util.function.Predicate;

public final class EntryKeepFilter implements Predicate {
    public final SecureMessenger owner;
    public final String key;

    public EntryKeepFilter(SecureMessenger secureMessenger, String str) {
        this.owner = secureMessenger;
        this.key = str;
    }

    @Override // java.util.function.Predicate
    public final boolean test(Object obj) {
        ChatEntry chatEntry = (ChatEntry) obj;
        SecureMessenger secureMessenger = this.owner;
        secureMessenger.getClass();
        return chatEntry.address.equals(this.key) || !secureMessenger.store.hasSession(chatEntry.address);
    }
}
