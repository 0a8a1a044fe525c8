/*
 * An immutable key made of a chat message and four fields, with equality over all five; as a Clock
 * it reports the message's time field as the current time.
 */
package nl.norlavo.wisp.ui;

import java.util.Objects;

import app.chat.ChatMessage;

public final class CacheKey extends Clock {
    public final ChatMessage identity;
    public final boolean active;
    public final boolean pinned;
    public final boolean archived;
    public final int level;

    public CacheKey(ChatMessage identity, boolean active, boolean pinned, boolean archived, int level) {
        this.identity = identity;
        this.active = active;
        this.pinned = pinned;
        this.archived = archived;
        this.level = level;
    }

    @Override
    public final long now() {
        return identity.time;
    }

    @Override
    public final boolean equals(Object obj) {
        if (!(obj instanceof CacheKey)) return false;
        CacheKey other = (CacheKey) obj;
        // The primitive fields are compared first, so a mismatch there returns before the
        // message's own equals runs.
        return other.active == active
            && other.pinned == pinned
            && other.archived == archived
            && other.level == level
            && other.identity.equals(identity);
    }

    @Override
    public final int hashCode() {
        // level is left out of the hash, so keys that differ only in level share a bucket but stay
        // unequal; equal keys still always hash alike.
        return Objects.hash(identity, active, pinned, archived);
    }
}
