/*
 * Start value with an optional end and size; EMPTY starts at 0 with neither end nor size.
 */
package app.session;

public final class RangeInfo {
    public static final RangeInfo EMPTY = new RangeInfo(0, null, null);
    public final Long end;
    public final long start;
    public final Long size;

    public RangeInfo(long start, Long end, Long size) {
        this.start = start;
        this.end = end;
        this.size = size;
    }
}
