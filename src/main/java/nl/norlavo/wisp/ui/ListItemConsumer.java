/*
 * Applies a staged edit to a shared list store given as the consumed value. Kind 0 stages a
 * rename; any other kind stages adding an item through pendingOverrides, reopening an earlier item
 * with the same key when one exists.
 */
package nl.norlavo.wisp.ui;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.function.Consumer;

import app.list.codec.ListChange;
import app.list.codec.ListEdit;
import app.list.codec.ListItem;
import app.list.codec.ListItem2;
import app.list.codec.ListStore;
import util.views.MapKeyFunction;

public final class ListItemConsumer implements Consumer {
    public final int kind;
    public final String text;

    public ListItemConsumer(String text, int kind) {
        this.kind = kind;
        this.text = text;
    }

    @Override
    public void accept(Object value) {
        ListStore store = (ListStore) value;
        switch (kind) {
            case 0 -> {
                String chosen = ListStore.sanitizeName(text);
                // A sanitized name equal to the current one clears pendingName, so no rename is
                // staged.
                store.pendingName = !chosen.equals(store.name)
                        ? chosen : null;
            }
            default -> {
                LinkedHashMap overrides = store.pendingOverrides;
                // Whitespace is trimmed and collapsed before truncating to 60; "  milk   bread "
                // becomes "milk bread".
                String name = ListChange.truncateUtf8(
                        text.trim().replaceAll("\\s+", " "), 60);
                if (name.isEmpty()) return;
                String key = ListStore.normalizeKey(name);
                ListItem2 live = null;
                ArrayList items = store.buildList();
                for (Object o : items) {
                    ListItem2 it = (ListItem2) o;
                    if (it.key.equals(key)) { live = it; break; }
                }
                // Already on the list and not done: nothing to add.
                if (live != null && !live.checked) return;
                // An earlier item with this key is reused with its name and id and done set false;
                // if it is still unchecked and not expired, the override is removed again since
                // the item already stands.
                ListItem extinct = store.findByName(key, true);
                ListEdit ours = (ListEdit) overrides.computeIfAbsent(key, new MapKeyFunction(7));
                if (extinct != null) {
                    ours.text = extinct.name;
                    ours.offset = extinct.itemId;
                    ours.done = Boolean.FALSE;
                    if (!extinct.checked && !ListStore.isExpired(extinct, store.horizon)) {
                        overrides.remove(key);
                    }
                } else {
                    // A new item gets offset 0 and no done state.
                    ours.text = name;
                    ours.offset = 0L;
                    ours.done = null;
                }
            }
        }
    }
}
