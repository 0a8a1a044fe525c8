/*
 * Moves one item to a new position among the unchecked items of a list store, then rewrites the
 * store's order list to match.
 */
package nl.norlavo.wisp.ui;

import java.util.ArrayList;
import java.util.function.Consumer;

import app.list.codec.ListItem2;
import app.list.codec.ListStore;

public final class MoveItemConsumer implements Consumer {
    public final String itemId;
    public final int index;

    public MoveItemConsumer(String itemId, int index) {
        this.itemId = itemId;
        this.index = index;
    }

    @Override
    public final void accept(Object o) {
        ListStore listStore = (ListStore) o;
        ArrayList order = listStore.order;
        // Collects the keys of unchecked items in the order buildList returns them. Checked items
        // are left out, so after the rewrite the order list holds only unchecked keys.
        ArrayList ids = new ArrayList<>();
        ArrayList items = listStore.buildList();
        int size = items.size();
        int i = 0;
        while (i < size) {
            Object o1 = items.get(i);
            i++;
            ListItem2 item = (ListItem2) o1;
            if (!item.checked) {
                ids.add(item.key);
            }
        }
        String id = this.itemId;
        // If the id is not among the unchecked keys, the order is left as it was.
        if (!ids.remove(id)) {
            return;
        }
        int size1 = ids.size();
        // The target index is clamped to 0..size after the removal. E.g. with 3 keys left, an
        // index of 7 inserts at 3 and -2 inserts at 0.
        ids.add(Math.max(0, Math.min(index, size1)), id);
        order.clear();
        order.addAll(ids);
    }
}
