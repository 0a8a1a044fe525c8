package nl.norlavo.wisp.engine;

import java.util.List;

/** What we hold of a fragmented message still waiting for its other parts. */
public final class Partial {

    /** Who the fragments come from. */
    public final String address;

    public final int messageId;

    /** The parts still awaited. */
    public final List<Integer> missing;

    public Partial(String address, int messageId, List<Integer> missing) {
        this.address = address;
        this.messageId = messageId;
        // The list is kept as passed, not copied, so later changes by the caller show here.
        this.missing = missing;
    }
}
