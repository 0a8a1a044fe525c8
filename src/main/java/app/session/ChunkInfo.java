/*
 * Immutable holder of a count, a values object, an offset and a length, filled either from a list
 * or from an array of shorts with its used length and range.
 */
package app.session;

import java.util.List;

public final class ChunkInfo {
    public final int count;
    public final Object values;
    public final int offset;
    public final int length;

    /**
     * Stores the first, third and fourth arguments in count, offset and length, in that order, and
     * keeps the list as values.
     */
    public ChunkInfo(int offset, List changes, int type, int oldest) {
        this.count = offset;
        this.values = changes;
        this.offset = type;
        this.length = oldest;
    }

    public ChunkInfo(short[] values, int valueCount, int offset, int length) {
        this.values = values;
        this.count = valueCount;
        this.offset = offset;
        this.length = length;
    }
}
