/*
 * Routes a click from one of two screens by kind, which the chosen constructor fixes: kind 0
 * starts a ListStore load for a ListActivity's address and list id with the stored string list,
 * and kind 1 opens an encrypt-progress sheet on a ThreadActivity for the stored date label.
 */
package nl.norlavo.wisp.ui;

import android.view.View;

import java.io.Serializable;
import java.util.ArrayList;

import app.features.ListStore;

/**
 * Click listener for {@link ListActivity} ({@code kind} 0) and
 * {@link ThreadActivity} ({@code kind} 1).
 */
public final class ActionClickListener3 implements View.OnClickListener {

    /**
     * Set only by the constructors, to 0 or 1; onClick casts host and payload by it, so it must
     * match the activity and payload that constructor received.
     */
    public final int kind;
    public final androidx.appcompat.app.AppCompatActivity host;
    public final Serializable payload;
    public final boolean confirm;

    public ActionClickListener3(ListActivity a, ArrayList<String> items, boolean secondary) {
        kind = 0;
        host = a;
        payload = items;
        confirm = secondary;
    }

    public ActionClickListener3(ThreadActivity a, boolean confirm, String dateLabel) {
        kind = 1;
        host = a;
        this.confirm = confirm;
        payload = dateLabel;
    }

    @Override
    public final void onClick(View view) {
        switch (kind) {
            /* Hands the items to ListStore for the activity's list. */
            case 0: {
                ListActivity activity = (ListActivity) host;
                ArrayList<String> items = (ArrayList<String>) payload;
ListStore.submitLoad(activity, activity.address, activity.listId, new ListConsumer(items, confirm, 1));
        break;
    }
            /* Either shows the prepared sheet or hands over directly, depending on confirm. */
            default: {
                ThreadActivity activity = (ThreadActivity) host;
                String dateLabel = (String) payload;
// With confirm, the sheet is built here, filled by setupEncryptProgress and given a
// BottomSheetExpander as show listener before show; without it, WispUtils.showEncryptProgressSheet
// does the work in one call.
if (confirm) {
    String myAddress = activity.address;
    com.google.android.material.bottomsheet.BottomSheetDialog successSheet = new com.google.android.material.bottomsheet.BottomSheetDialog(activity);
    WispUtils.setupEncryptProgress(activity, successSheet, myAddress, dateLabel);
    successSheet.setOnShowListener(new BottomSheetExpander(successSheet, 2));
    successSheet.show();
} else {
    WispUtils.showEncryptProgressSheet(activity, activity.address, dateLabel);
}
        break;
    }
        }
    }
}
