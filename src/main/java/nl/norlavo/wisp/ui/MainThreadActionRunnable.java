/*
 * Runnable that carries out one action on a chat thread for the main screen, chosen by mode. Mode
 * 1 only builds the confirmation dialog, whose positive button hands the same activity and thread
 * to DialogClickListener2 with code 4. The deletion itself goes through the static
 * MainActivity.deleteThread with the application context.
 */
package nl.norlavo.wisp.ui;

import app.chat.ChatInfo;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import app.math.WispUtils;
import nl.norlavo.wisp.R;

// 0: open a contact's security screen · 1: confirm deleting a chat thread · otherwise: delete it
public final class MainThreadActionRunnable implements Runnable {

    public final int mode;
    public final MainActivity activity;
    public final ChatInfo thread;

    public MainThreadActionRunnable(MainActivity activity, ChatInfo thread, int mode) {
        this.mode = mode;
        this.activity = activity;
        this.thread = thread;
    }

    @Override
    public void run() {
        int m = this.mode;
        ChatInfo t = this.thread;
        MainActivity ma = this.activity;
        switch (m) {
            case 0:
                // Only the thread's address is passed on to build the security screen's intent.
                ma.startActivity(ContactSecurityActivity.createIntent(ma, t.address));
                break;
            case 1:
                // Without the SMS role nothing is shown and the tap has no effect.
                if (WispUtils.isSmsRoleHeld(ma)) {
                    // The title falls back to the raw address when the thread has no contact name.
                    String name = t.contactName != null ? t.contactName : t.address;
                    MaterialAlertDialogBuilder b = new MaterialAlertDialogBuilder(ma);
                    // The title is written straight into the builder's AlertParams, formatted with
                    // that name.
                    b.P.mTitle = ma.getString(R.string.delete_thread_title, name);
                    b.setMessage(R.string.delete_thread_body);
                    b.setNegativeButton(android.R.string.cancel, null);
                    b.setPositiveButton(R.string.action_delete,
                            new DialogClickListener2(ma, 4, t));
                    b.show();
                }
                break;
            default:
                // Passes the application context rather than the activity itself.
                MainActivity.deleteThread(ma.getApplicationContext(), t);
                break;
        }
    }
}
