/*
 * Immutable holder of a record's flags, texts, sort order, range key and validity policy, with
 * checks derived from kind and policy.
 */
package app.session;

public final class ListRecord {
    public final int version;
    public final boolean archived;
    public final String description;
    public final boolean favorite;
    public final boolean flagged;
    public final boolean hidden;
    public final RangeInfo key;
    public final String label;
    public final boolean locked;
    public final int kind;
    public final boolean muted;
    public final String name;
    public final Boolean pinned;
    public final Validity policy;
    public final boolean readOnly;
    public final String title;
    public final int sortOrder;

    /**
     * The arguments come in a different order from the fields, so callers must follow this
     * parameter list, not the field order.
     */
    public ListRecord(int kind, boolean flagged, boolean locked, int sortOrder, boolean favorite, boolean readOnly, boolean hidden, boolean muted, String description, Validity policy, boolean archived, RangeInfo key, String label, Boolean pinned, String name, String title, int version) {
        this.version = version;
        this.name = name;
        this.title = title;
        this.label = label;
        this.pinned = pinned;
        this.key = key;
        this.archived = archived;
        this.policy = policy;
        this.muted = muted;
        this.hidden = hidden;
        this.favorite = favorite;
        this.readOnly = readOnly;
        this.sortOrder = sortOrder;
        this.kind = kind;
        this.flagged = flagged;
        this.locked = locked;
        this.description = description;
    }

    public final boolean isDeleted() {
        // True only for kind 4.
        return this.kind == 4;
    }

    /** Kind 4: a session that messages can be encrypted with. */
    public final boolean isEncrypted() {
        return this.kind == 4;
    }

    /** The address is another number of a contact (policy holds that link). */
    public final boolean isOtherNumber() {
        return this.policy != null;
    }

    public final boolean isBlocked() {
        Validity policy = this.policy;
        // Blocked needs all three: a policy is present, it is not valid, and kind is not 4. A kind
        // 2 record with an invalid policy is blocked; the same record with kind 4 is not.
        return (policy == null || policy.isValid() || isDeleted()) ? false : true;
    }
}
