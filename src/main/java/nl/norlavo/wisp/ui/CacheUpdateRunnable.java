package nl.norlavo.wisp.ui;

import java.util.HashMap;

/** Caches a value for one item id and refreshes its row if it is shown. */
public final class CacheUpdateRunnable implements Runnable {
    public final ChatAdapter adapter;
    public final long key;
    public final int value;

    public CacheUpdateRunnable(ChatAdapter adapter, long key, int value) {
        this.adapter = adapter;
        this.key = key;
        this.value = value;
    }

    @Override
    public void run() {
        ChatAdapter adapter = this.adapter;
        HashMap cache = adapter.durationCache;
        long id = this.key;
        // Stored before the lookup, so the value is in the cache even when the item is not shown.
        cache.put(id, this.value);
        int position = adapter.findPositionById(id);
        // A negative position means the item is not currently in the list.
        if (position >= 0) {
            adapter.notifyItemRangeChanged(position, 1, ChatAdapter.PAYLOAD_CHANGED);
        }
    }
}
