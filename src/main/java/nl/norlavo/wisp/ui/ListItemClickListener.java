/*
 * Runs the action stored at the tapped position of a dialog's list, using which directly as the
 * index into items.
 */
package nl.norlavo.wisp.ui;

import android.content.DialogInterface;

import java.util.ArrayList;

/**
 * Runs the action of the picked list dialog entry.
 */
public final class ListItemClickListener implements DialogInterface.OnClickListener {

    public final int kind;

    public final ArrayList<?> items;

    public ListItemClickListener(int kind, ArrayList<?> items) {
        this.kind = kind;
        this.items = items;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        switch (this.kind) {
        // Kinds 0 and default need ListEntry elements, and kind 1 needs plain Runnables; the list
        // order must match the shown entries.
        case 0:
            ((ListEntry) items.get(which)).action.run();
            return;
        case 1:
            ((Runnable) items.get(which)).run();
            return;
        default:
            ((ListEntry) items.get(which)).action.run();
            return;
        }
    }
}
