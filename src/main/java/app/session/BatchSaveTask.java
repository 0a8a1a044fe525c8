/*
 * Stores each item of one received batch through the owner's SecureMessenger and its MessageStore,
 * then records which items must be tried again. Items that ask for a later attempt are appended to
 * the caller's pending list. After the loop, a non-empty pending list is encoded and kept under
 * the since key, and an empty one clears that key. The task returns TRUE only when at least one
 * item counted as handled.
 */
package app.session;

import app.sms.MessageUtils;
import app.features.MessageStore;

import java.util.ArrayList;
import java.util.Iterator;

public final class BatchSaveTask implements Task {
    public final Batch batch;
    public final boolean merge;
    public final SecureMessenger owner;
    public final ArrayList pending;
    public final String prefix;
    public final long since;
    public final long stamp;
    public final String tag;

    public BatchSaveTask(SecureMessenger owner, Batch batch, boolean merge, long since, String prefix, String tag, long stamp, ArrayList pending) {
        this.owner = owner;
        this.batch = batch;
        this.merge = merge;
        this.since = since;
        this.prefix = prefix;
        this.tag = tag;
        this.stamp = stamp;
        this.pending = pending;
    }

    @Override
    public final Object run() {
        boolean result = false;
        SecureMessenger secureMessenger = this.owner;
        MessageStore store = secureMessenger.store;
        // result becomes true when a kind 11 item is seen, when storeReactions reports true, or
        // when storeItem returns anything other than -2 or -3.
        Iterator it = this.batch.items.iterator();
        while (it.hasNext()) {
            EncodedItem item = (EncodedItem) it.next();
            int kind = item.type;
            byte[] body = item.data;
            // A kind 11 item with a 3-byte body becomes a 4-byte marker: byte 0 is 11 and bytes 1
            // to 3 copy the body, so body {5,6,7} gives {11,5,6,7}. The marker is written only
            // outside merge mode and only if none exists yet for since. Either way the item still
            // counts toward result.
            if (kind == 11 && body.length == 3) {
                if (!this.merge && store.getMarker(this.since) == null) {
                    byte[] header = SecureMessenger.HEADER;
                    byte[] reaction = new byte[4];
                    reaction[0] = 11;
                    System.arraycopy(body, 0, reaction, 1, 3);
                    store.setMarker(this.since, reaction);
                }
            } else {
                if (kind == 12) {
                    // Reactions take their own path and set result only when storeReactions
                    // returns true.
                    result |= secureMessenger.storeReactions(this.prefix, body);
                    continue;
                }
                long storeItem = secureMessenger.storeItem(this.prefix, this.tag, item, this.stamp, false);
                // -2: keep the item for a later attempt, -3: skip it
                if (storeItem == -2L) {
                    this.pending.add(item);
                    continue;
                }
                if (storeItem == -3L) {
                    continue;
                }
            }
            result = true;
        }
        // When nothing was handled, the kept batch under since is left as it was.
        if (!result) {
            return Boolean.FALSE;
        }
        // pending may already hold items the caller put there; they are kept together with the
        // ones added above.
        ArrayList pendingItems = this.pending;
        long id = this.since;
        if (pendingItems.isEmpty()) {
            store.setKeptBatch(id, null);
            store.forgetKept(id);
        } else {
            store.setKeptBatch(id, SecureMessenger.prefixFlag(this.merge, MessageUtils.encodeItems(pendingItems)));
        }
        return Boolean.TRUE;
    }
}
