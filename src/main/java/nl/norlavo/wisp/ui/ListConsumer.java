/*
 * Applies a batch of override flags to the ListStore it is given, with each item treated as a
 * String key. Kind 0 sets every key's override to flag, and any other kind sets it to the
 * opposite. With keys ["a", "b"] and flag true, kind 0 stores true for both and kind 1 stores
 * false for both.
 */
package nl.norlavo.wisp.ui;

import java.util.ArrayList;
import java.util.function.Consumer;

import app.list.codec.ListStore;

public final class ListConsumer implements Consumer {
    public final int kind;
    public final ArrayList items;
    public final boolean flag;

    public ListConsumer(ArrayList items, boolean flag, int kind) {
        this.kind = kind;
        this.items = items;
        this.flag = flag;
    }

    @Override
    public final void accept(Object o) {
        switch (kind) {
          case 0: {
            ArrayList items = this.items;
            boolean done = this.flag;
            ListStore store = (ListStore) o;
            for (Object it : items) {
                store.setOverride((String) it, done);
            }
            return;
          }
          default: {
            ArrayList items = this.items;
            boolean done = this.flag;
            ListStore store = (ListStore) o;
            for (Object it : items) {
                store.setOverride((String) it, !done);
            }
          }
        }
    }
}
