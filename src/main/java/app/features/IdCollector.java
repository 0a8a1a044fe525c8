/*
 * Adds the first column of each cursor row, read as a long, to a HashSet supplied by the caller,
 * so a repeated id ends up as a single entry.
 */
package app.features;

import android.database.Cursor;

import java.util.HashSet;
import java.util.function.Consumer;

public final class IdCollector implements Consumer {
    public final int mode;
    public final HashSet ids;

    public IdCollector(final HashSet ids, final int mode) {
        super();
        this.mode = mode;
        this.ids = ids;
    }

    @Override  // java.util.function.Consumer
    public void accept(Object row) {
        Cursor cursor = (Cursor) row;
        // Both branches do the same read, so the mode value changes nothing here.
        switch (this.mode) {
            case 0: {
                this.ids.add(Long.valueOf(cursor.getLong(0)));
                return;
            }
            default: {
                this.ids.add(Long.valueOf(cursor.getLong(0)));
                return;
            }
        }
    }
}
