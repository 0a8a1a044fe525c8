package nl.norlavo.wisp.engine;

/** Another phone number seen for a contact, with whether the user confirmed it. */
public final class OtherNumber {

    /** Whether the number was confirmed, declined, or not yet decided. */
    public enum State {
        UNCONFIRMED(0), DECLINED(1), CONFIRMED(2);

        /**
         * of() maps these numbers back. They must stay distinct, or only the first state with a
         * code is ever returned.
         */
        public final int code;

        State(int code) {
            this.code = code;
        }

        /**
         * An unrecognised code is read as UNCONFIRMED rather than throwing.
         */
        public static State of(int code) {
            for (State s : values()) if (s.code == code) return s;
            return UNCONFIRMED;
        }
    }

    public final String address;

    public final String contact;

    public final State state;

    public final long firstSeen;

    public final long lastSeen;

    public OtherNumber(String address, String contact, State state, long firstSeen, long lastSeen) {
        this.address = address;
        this.contact = contact;
        this.state = state;
        this.firstSeen = firstSeen;
        this.lastSeen = lastSeen;
    }

    public boolean confirmed() {
        return state == State.CONFIRMED;
    }
}
