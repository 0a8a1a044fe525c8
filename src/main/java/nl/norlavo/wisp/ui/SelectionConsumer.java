/*
 * Applies a selection change to the ListStore passed to accept. The payload type is fixed by kind:
 * kind 0 takes a list of keys, and any other kind takes a single ListItem2.
 */
package nl.norlavo.wisp.ui;

import java.util.ArrayList;
import java.util.function.Consumer;

import app.list.codec.ListItem2;
import app.list.codec.ListStore;

public final class SelectionConsumer implements Consumer {

    public final int kind;
    public final Object payload;

    public SelectionConsumer(int kind, Object payload) {
        this.kind = kind;
        this.payload = payload;
    }

    @Override
    public final void accept(Object obj) {
        switch (kind) {
            case 0: {
                ArrayList arrayList = (ArrayList) this.payload;
                ListStore listStore = (ListStore) obj;

                for (Object entry : arrayList) {
                    // Each key's override is set to false, and an empty list changes nothing.
                    // Elements must be Strings, or the cast throws at that element after the
                    // earlier ones have been applied.
                    listStore.setOverride((String) entry, false);
                }
                return;
            }

            default: {
                ListItem2 listItem2 = (ListItem2) this.payload;
                ListStore listStore = (ListStore) obj;
                // Other kinds toggle one item: a checked item is set to false and an unchecked one
                // to true.
                listStore.setOverride(listItem2.key, !listItem2.checked);
                return;
            }
        }
    }
}
