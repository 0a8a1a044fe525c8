/*
 * Immutable pair of an int id and a long time.
 */
package nl.norlavo.wisp.ui;

public final class TimedId {
    public final long time;
    public final int id;

    public TimedId(int id, long time) {
        this.time = time;
        this.id = id;
    }
}
