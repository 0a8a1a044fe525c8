/*
 * Keeps a multi-choice contact dialog to at most three picks. Each click copies the row's checked
 * state from the ListView into the checked array, which the caller passes in and which is changed
 * in place. A check that would make a fourth selection is undone and a toast is shown. The
 * positive button is then enabled only while at least one contact is selected.
 */
package nl.norlavo.wisp.ui;

import android.app.Activity;
import android.content.DialogInterface;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import androidx.appcompat.app.AlertController;

import androidx.appcompat.app.AlertDialog;
import nl.norlavo.wisp.R;

public final class ContactPickListener implements AdapterView.OnItemClickListener {
    public final boolean[] checked;
    public final ListView listView;
    public final StringListKey contacts;
    public final Activity activity;
    public final AlertDialog dialog;
    public ContactPickListener(boolean[] checked, AlertController.RecycleListView listView, StringListKey contacts, Activity activity, AlertDialog dialog) {
        this.checked = checked;
        this.listView = listView;
        this.contacts = contacts;
        this.activity = activity;
        this.dialog = dialog;
    }

    public final void onItemClick(AdapterView adapterView, View view, int position, long id) {
        // The array is updated before counting so selectedContacts sees the new pick. With three
        // already chosen, a fourth makes the size 4, and the pick is then reverted in both the
        // array and the ListView.
        this.checked[position] = this.listView.isItemChecked(position);
        if (this.checked[position] && PhoneGameHelper.selectedContacts(this.contacts, this.checked).size() > 3) {
            this.checked[position] = false;
            this.listView.setItemChecked(position, false);
            Toast.makeText(this.activity, R.string.contact_up_to_3, Toast.LENGTH_SHORT).show();
        }
        // The positive button stays disabled while nothing is selected.
        this.dialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(!PhoneGameHelper.selectedContacts(this.contacts, this.checked).isEmpty());
    }
}
