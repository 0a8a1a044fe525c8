/*
 * Wires up a multi-choice list dialog once it is shown. Taps on list rows go to
 * ContactPickListener and the positive button goes to ContactSendClickListener. Both share the
 * same selected array, so the picks made in the list are what the send handler sees.
 */
package nl.norlavo.wisp.ui;

import android.app.Activity;
import android.content.DialogInterface;

import androidx.appcompat.app.AlertController;
import androidx.appcompat.app.AlertDialog;

public final class ListDialogShowListener implements DialogInterface.OnShowListener {

    public final AlertDialog dialog;

    public final boolean[] selected;

    public final StringListKey itemListener;

    public final Activity activity;

    public final ThreadTextConsumer adapter;

    public ListDialogShowListener(Activity activity, AlertDialog dialog, StringListKey itemListener, ThreadTextConsumer adapter, boolean[] selected) {
        this.dialog = dialog;
        this.selected = selected;
        this.itemListener = itemListener;
        this.activity = activity;
        this.adapter = adapter;
    }

    @Override
    public final void onShow(DialogInterface di) {
        // This runs on show because an AlertDialog's list view and buttons exist only after the
        // dialog has been created.
        AlertDialog dl = this.dialog;
        AlertController.RecycleListView list = (AlertController.RecycleListView) dl.getListView();
        list.setOnItemClickListener(new ContactPickListener(this.selected, list, this.itemListener, this.activity, dl));
        // Setting the listener directly bypasses the
        // default handler, which would dismiss the dialog on tap.
        dl.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(new ContactSendClickListener(this.activity, dl, this.itemListener, this.adapter, this.selected));
    }
}
