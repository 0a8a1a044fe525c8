package nl.norlavo.wisp.ui;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.function.Consumer;

import app.list.codec.ListItem2;
import app.list.codec.ListStore;

// Unchecks every checked entry.
public final class DeselectAllConsumer implements Consumer {
    @Override // java.util.function.Consumer
    public final void accept(Object obj) {
        // Only checked entries get a write. The loop walks the list built up front,
        // not the store it changes.
        ListStore listStore = (ListStore) obj;
        ArrayList list = listStore.buildList();
        Iterator it = list.iterator();
        while (it.hasNext()) {
            ListItem2 listItem2 = (ListItem2) it.next();
            if (listItem2.checked) {
                listStore.setOverride(listItem2.key, false);
            }
        }
    }
}
