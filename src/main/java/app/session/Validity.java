package app.session;

/**
 * Another number that a contact's encrypted texts came from (a row of the other_numbers table).
 * States: 1 seen but not confirmed, 2 declined, 3 confirmed.
 */
public final class Validity {
    /** The other number. */
    public final String number;
    /** The contact it belongs to. */
    public final String address;
    public final int state;
    public final long firstSeen;
    public final long lastSeen;

    public Validity(String number, String address, int state, long firstSeen, long lastSeen) {
        this.number = number;
        this.address = address;
        this.state = state;
        this.firstSeen = firstSeen;
        this.lastSeen = lastSeen;
    }

    /** Confirmed by the user. */
    public boolean isValid() {
        return this.state == 3;
    }

    /** Texts to it may use the contact's session: sending that way needs a confirmed link. */
    public boolean isActive() {
        return this.state == 3;
    }
}
