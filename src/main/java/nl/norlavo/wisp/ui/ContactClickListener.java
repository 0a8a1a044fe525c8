/*
 * Handles a tap on the contact security screen in the one way fixed at construction by mode: open
 * the chat with the contact, run a ContactSecurityRunnable on the activity's executor, or copy the
 * address to the clipboard.
 */
package nl.norlavo.wisp.ui;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.view.View;
import android.widget.Toast;

import nl.norlavo.wisp.R;

public final class ContactClickListener implements View.OnClickListener {

    // 0: open the chat, 1: run the security task, otherwise copy the address
    public final int mode;
    public final ContactSecurityActivity activity;
    public final String contact;

    public ContactClickListener(ContactSecurityActivity activity, String str, int i) {
        mode = i;
        this.activity = activity;
        contact = str;
    }

    @Override
    public void onClick(View view) {
        int caseVar = this.mode;
        String numberTemp = this.contact;
        ContactSecurityActivity thisTemp = this.activity;

        switch (caseVar) {
            case 0:
                // The chat intent is built by createIntent for this contact string.
                thisTemp.startActivity(CombinedChatActivity.createIntent(thisTemp, numberTemp));
            break;

            case 1:
                // Queued on the activity's executor rather than run inside the click call; the
                // runnable also receives mode 1.
                thisTemp.executor.execute(new ContactSecurityRunnable(thisTemp, numberTemp, 1));
            break;

            default:
                ClipboardManager cm = thisTemp.getSystemService(ClipboardManager.class);
                // The clip's label is the contact string, but its text is the activity's
                // contactAddress field as read at click time.
                cm.setPrimaryClip(ClipData.newPlainText(numberTemp, thisTemp.contactAddress));
                Toast.makeText(thisTemp, R.string.number_copied, Toast.LENGTH_SHORT).show();
            break;
        }

    }
}
