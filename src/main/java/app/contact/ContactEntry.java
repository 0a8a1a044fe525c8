package app.contact;

/** One number of a shared contact card, with its optional label. */
public final class ContactEntry {
    public final String number;
    public final String label;

    public ContactEntry(String number, String label) {
        this.number = number;
        this.label = label;
    }

    /** The card line: "number", or "number · label" when a label is set. */
    public String format() {
        return label == null ? number : number + " · " + label;
    }
}
