/*
 * Checks cursor rows against expected values, held in a map keyed by row id, and sends ids whose
 * stored value differs to a shared removal list. The first constructor sets mode 0, which files
 * matching ids into selected and unread sets. The second sets mode 1, which decrypts the body blob
 * of each matching row into the values map. A null stored value counts as a match.
 */
package app.features;

import android.database.Cursor;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.function.Consumer;

public final class RowConsumer implements Consumer {
    public final int mode;
    public final HashMap values;
    public final Object first;
    public final Object second;
    public final ArrayList removed;

    public RowConsumer(HashMap values, HashSet selectedIds, HashSet unreadIds, ArrayList extraToDelete) {
        super();
        this.mode = 0;
        this.values = values;
        this.first = selectedIds;
        this.second = unreadIds;
        this.removed = extraToDelete;
    }

    public RowConsumer(
            final MessageStore store,
            final Map expected,
            final ArrayList removed,
            final HashMap values) {
        super();
        this.mode = 1;
        this.first = store;
        this.second = expected;
        this.removed = removed;
        this.values = values;
    }

    @Override  // java.util.function.Consumer
    public void accept(Object row) {
        // Mode 0 expects the columns id, stored value and unread flag; mode 1 expects id,
        // encrypted body and stored value.
        switch (this.mode) {
            case 0: {
                HashSet selectedIds = (HashSet) this.first;
                HashSet unreadIds = (HashSet) this.second;
                Cursor cursor = (Cursor) row;
                long id = cursor.getLong(0);
                Long stored;
                if (cursor.isNull(1)) {
                    stored = null;
                } else {
                    stored = cursor.getLong(1);
                }
                // The expected value is unboxed, so an id missing from the map throws a
                // NullPointerException.
                long expected = (Long) this.values.get(Long.valueOf(id));
                // A row whose stored value no longer matches is dropped.
                if (stored != null && stored.longValue() != expected) {
                    // Example: with expected 5, a stored 6 adds the id here, while a stored 5 or a
                    // null selects it.
                    this.removed.add(Long.valueOf(id));
                } else {
                    selectedIds.add(Long.valueOf(id));
                    // Any nonzero value in the third column also marks the id as unread.
                    if (cursor.getInt(2) != 0) {
                        unreadIds.add(Long.valueOf(id));
                    }
                }
                return;
            }
            default: {
                MessageStore store = (MessageStore) this.first;
                Map expectedValues = (Map) this.second;
                Cursor cursor = (Cursor) row;
                long id = cursor.getLong(0);
                Long stored;
                if (cursor.isNull(2)) {
                    stored = null;
                } else {
                    stored = cursor.getLong(2);
                }
                long expected = (Long) expectedValues.get(Long.valueOf(id));
                if (stored != null && stored.longValue() != expected) {
                    this.removed.add(Long.valueOf(id));
                } else {
                    try {
                        // The decryption label includes the row id; a body that fails to decrypt
                        // is left out of the map without marking the id removed.
                        this.values.put(Long.valueOf(id), new String(LocalCrypto.decrypt(store.context, "body:" + id, cursor.getBlob(1)),
                                StandardCharsets.UTF_8));
                    } catch (Exception e) { }
                }
                return;
            }
        }
    }
}
