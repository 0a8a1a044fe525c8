package nl.norlavo.wisp.engine;

/** An automatic text from us that is waiting to be confirmed before it is sent. */
public final class PendingAutomatic {

    public final long id;

    /** Who it would send to. */
    public final String address;

    /** What it wants to do, such as "request-missing" or "resend". */
    public final String kind;

    final byte[] params;

    public final int sms;

    public final long createdAt;

    public PendingAutomatic(long id, String address, String kind, byte[] params, int sms, long createdAt) {
        this.id = id;
        this.address = address;
        this.kind = kind;
        this.params = params;
        this.sms = sms;
        this.createdAt = createdAt;
    }

    public byte[] params() {
        // Hands out a copy, so callers can't alter the held bytes. Null stays null. The
        // constructor stores the array it was given.
        return params == null ? null : params.clone();
    }

    /** What this asks, for display. */
    public String purpose() {
        return switch (kind) {
            case "request-missing" -> "ask for missing pieces of a long message";
            case "resend" -> "resend pieces of a message they didn't get";
            // Unknown kinds are shown as their raw identifier. A null kind throws
            // NullPointerException.
            default -> kind;
        };
    }
}
