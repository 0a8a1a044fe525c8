/*
 * Slots for one message's chunks, null until filled, stamped with the time of its first chunk.
 */
package app.runner;

public final class ChunkEntry {
    public final long timestamp;
    public final byte[][] chunks;

    public ChunkEntry(int chunkCount, long timestamp) {
        int i = chunkCount;
        this.chunks = new byte[i][];
        this.timestamp = timestamp;
    }
}
