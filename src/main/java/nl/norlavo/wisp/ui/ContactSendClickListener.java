/*
 * Turns the contact chosen in a dialog into a text contact card and hands it to the callback. The
 * name and the selected entries are normalised with Sketch.flatten, shortened, checked and joined.
 * If any check fails, or Sketch.parse cannot read the finished text back, a toast is shown and the
 * dialog stays open.
 */
package nl.norlavo.wisp.ui;

import android.app.Activity;
import android.view.View;
import android.widget.Toast;

import java.util.ArrayList;

import app.attachment.Sketch;
import app.contact.ContactEntry;
import androidx.appcompat.app.AlertDialog;
import nl.norlavo.wisp.R;

public final class ContactSendClickListener implements View.OnClickListener {
    public final StringListKey contact;
    public final boolean[] selected;
    public final Activity activity;
    public final AlertDialog dialog;
    public final ThreadTextConsumer callback;

    public ContactSendClickListener(Activity context, AlertDialog dialog, StringListKey contact, ThreadTextConsumer callback, boolean[] selected) {
        this.contact = contact;
        this.selected = selected;
        this.activity = context;
        this.dialog = dialog;
        this.callback = callback;
    }

    @Override
    public final void onClick(View v) {
        StringListKey contact = this.contact;
        String name = contact.key;
        ArrayList<ContactEntry> contacts = PhoneGameHelper.selectedContacts(contact, selected);
        name = Sketch.flatten(name);

        String body = null;

        // A contact card needs a name and one to three valid numbers
        if (!name.isEmpty() && !contacts.isEmpty() && contacts.size() <= 3) {
            StringBuilder sb = new StringBuilder();
            sb.append("\u260e\ufe0f ");

            // Truncation happens after the emptiness check, and trim can make an 80-character cut
            // shorter still.
            if (name.length() > 80) {
                name = name.substring(0, 80).trim();
            }
            sb.append(name);

            boolean valid = true;
            for (ContactEntry c : contacts) {
                String phone = Sketch.flatten(c.number);

                // One bad number rejects the whole card rather than skipping that entry.
                if (!Sketch.isPhoneNumber(phone)) {
                    valid = false;
                    break;
                }

                String label = c.label == null ? "" : Sketch.flatten(c.label);

                if (label.length() > 30) {
                    label = label.substring(0, 30).trim();
                }
                sb.append('\n');
                sb.append(phone);

                // Example: name Ann and one entry 555 0100 labelled home give the phone sign and
                // Ann, then a new line with 555 0100 · home, provided flatten leaves those values
                // unchanged.
                if (!label.isEmpty()) {
                    sb.append(" \u00b7 ").append(label);
                }
            }

            if (valid) {
                String result = sb.toString();

                // The finished text must also be accepted by Sketch.parse before it is sent.
                if (Sketch.parse(result) != null) {
                    body = result;
                }
            }
        }

        if (body == null) {
            Toast.makeText(activity, R.string.contact_cant_send, Toast.LENGTH_LONG).show();
            return;
        }
        dialog.dismiss();
        callback.accept(body);
    }
}
