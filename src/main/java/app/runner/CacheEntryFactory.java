/*
 * Builds empty reassembly entries for a computeIfAbsent call: every entry gets the chunk count and
 * creation time given here, and the key is ignored.
 */
package app.runner;

import java.util.function.Function;

public final class CacheEntryFactory implements Function {
    public final int chunkCount;
    public final long createdAt;
    public CacheEntryFactory(int chunkCount, long createdAt) {
        this.chunkCount = chunkCount;
        this.createdAt = createdAt;
    }
    @Override
    public final Object apply(Object key) {
        return new ChunkEntry(this.chunkCount, this.createdAt);
    }
}
