package app.session;

/** A view-once secret: the label everyone may see and the secret itself. */
public final class LabelSecret {
    /** The marker of a sent secret's row: the reserved byte 240, then the secret kind 5. */
    public static final byte[] TYPE_PREFIX = {(byte) 240, 5};

    public final String label;
    public final String secret;

    public LabelSecret(String label, String secret) {
        this.label = label;
        this.secret = secret;
    }
}
