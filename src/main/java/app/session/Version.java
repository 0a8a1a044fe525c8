package app.session;

/** An app version as sent along with a message: its kind, its number and a short label. */
public final class Version {
    public final int kind;
    public final long number;
    public final String label;

    public Version(int kind, long number, String label) {
        this.kind = kind;
        this.number = number;
        this.label = label;
    }
}
