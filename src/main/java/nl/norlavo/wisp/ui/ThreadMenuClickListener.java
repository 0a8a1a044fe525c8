/*
 * Handles clicks on ThreadActivity controls and picks the action by the code given at
 * construction. Reset and block first ask for confirmation and hand the work to their dialog
 * listeners. The sheet and encrypt choices defer to helpers, passing the thread's address and
 * subject. Hiding the banner saves the flag, hides the view and shows a toast. The subject is the
 * display text used in titles, messages and the toast.
 */
package nl.norlavo.wisp.ui;

import android.content.Context;
import android.view.View;
import android.widget.Toast;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import app.messaging.NotificationHelper;
import nl.norlavo.wisp.R;
import com.google.android.material.bottomsheet.BottomSheetDialog;

public final class ThreadMenuClickListener implements View.OnClickListener {
    public final int action;  // 0=reset, 1=sheet dialog, 2-5=encrypt sheet, 6=hide banner, other=block
    public final ThreadActivity activity;
    public final String subject;
    public ThreadMenuClickListener(ThreadActivity threadActivity, String subject, int action) {
        this.action = action;
        this.activity = threadActivity;
        this.subject = subject;
    }

    @Override
    public final void onClick(View view) {
        switch (this.action) {
            case 0:
                final ThreadActivity threadActivity = this.activity;
                MaterialAlertDialogBuilder alertDialogBuilder = new MaterialAlertDialogBuilder((Context) threadActivity);
                alertDialogBuilder.setTitle(R.string.reset_title);
                alertDialogBuilder.P.mMessage = threadActivity.getString(R.string.reset_body, this.subject);
                alertDialogBuilder.setNegativeButton(android.R.string.cancel, null);
                // Only the confirm button acts, through a listener given the activity and code 0;
                // cancel just closes the dialog.
                alertDialogBuilder.setPositiveButton(R.string.reset_confirm, new ThreadActionClickListener2(threadActivity, 0));
                alertDialogBuilder.show();
                return;
            case 1:
                String address = this.activity.address;
                String subjectText = this.subject;
                // The sheet is filled before it is shown, and the show listener with code 2 is
                // attached first so it runs when the sheet appears.
                BottomSheetDialog attachSheetDialog = new BottomSheetDialog(this.activity);
                WispUtils.setupEncryptProgress(this.activity, attachSheetDialog, address, subjectText);
                attachSheetDialog.setOnShowListener(new BottomSheetExpander(attachSheetDialog, 2));
                attachSheetDialog.show();
                return;
            // Codes 2 to 5 all lead to the same encrypt choice, so which of them was given changes
            // nothing here.
            case 2:
            case 3:
            case 4:
            case 5:
                WispUtils.showEncryptChoice(this.activity, this.activity.address, this.subject);
                return;
            case 6:
                NotificationHelper.setCardHidden(this.activity, this.activity.address, true);
                // The hidden flag is recorded for this address before the view goes. As it is
                // GONE, the banner also stops taking layout space.
                this.activity.bannerView.setVisibility(View.GONE);
                Toast.makeText(this.activity, this.activity.getString(R.string.banner_encrypt_hidden, new Object[]{this.subject}), Toast.LENGTH_LONG).show();
                return;
            default:
                ThreadActivity blockingActivity = this.activity;
                // Both the activity and its application context go to DialogClickListener2,
                // together with code 9.
                final Context applicationContext = blockingActivity.getApplicationContext();
                MaterialAlertDialogBuilder blockDialogBuilder = new MaterialAlertDialogBuilder((Context) blockingActivity);
                blockDialogBuilder.P.mTitle = blockingActivity.getString(R.string.block_title, new Object[]{this.subject});
                blockDialogBuilder.setMessage(R.string.block_body);
                blockDialogBuilder.setNegativeButton(android.R.string.cancel, null);
                blockDialogBuilder.setPositiveButton(R.string.action_block, new DialogClickListener2(blockingActivity, 9, applicationContext));
                blockDialogBuilder.show();
                return;
        }
    }
}
