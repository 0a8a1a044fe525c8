/*
 * Holds the fields of a chunk header and serializes them with toBytes into a big-endian layout
 * whose length depends on kind and on whether a timestamp is set.
 */
package app.session;

import java.nio.ByteBuffer;

public final class ChunkHeader {
    public final int flags;
    public final int kind;
    public final long start;
    public final long timestamp;

    public ChunkHeader(int kind, int flags, long start) {
        this(kind, flags, start, -1L);
    }

    public ChunkHeader(int kind, int flags, long start, long timestamp) {
        this.kind = kind;
        this.flags = flags;
        this.start = start;
        this.timestamp = timestamp;
    }

    public final byte[] toBytes() {
        boolean hasTimestamp;
        // -1 marks a missing timestamp, so a real timestamp of -1 cannot be encoded.
        if (this.timestamp != -1) {
            hasTimestamp = true;
        } else {
            hasTimestamp = false;
        }
        int kind = this.kind;
        // 6 bytes cover the version byte, the kind byte and the 4-byte flags. Kind 1 adds a 4-byte
        // start, kind 2 adds one trailing byte, and a timestamp adds 4 more, so kind 1 with a
        // timestamp gives 14 bytes.
        int size = 6;
        if (kind == 1) {
            size = 10;
        } else if (kind == 2) {
            size = 7;
        }
        ByteBuffer allocate = ByteBuffer.allocate(hasTimestamp ? size + 4 : size);
        // header version: 2 when a timestamp follows, 1 otherwise
        byte version = hasTimestamp ? (byte) 2 : 1;
        ByteBuffer byteBuffer = allocate.put(version).put((byte) kind).putInt(this.flags);
        if (hasTimestamp) {
            // Only the low 32 bits of timestamp, and of start below, are written.
            byteBuffer.putInt((int) this.timestamp);
        }
        if (kind == 1) {
            allocate.putInt((int) this.start);
        }
        if (kind == 2) {
            allocate.put((byte) 1);
        }
        return allocate.array();
    }
}
