/*
 * Handles taps on the contact security screen, choosing an action by its index. The actions cover
 * identity and verification, adding the contact, a background task, opening the combine screen,
 * and the readable, disguise, sharing, start over and reset settings. Turning a setting off acts
 * at once and refreshes through loadSafetyNumber. Turning one on, or a destructive step, goes
 * through a dialog whose SecurityDialogClickListener or confirm callback finishes the work.
 */
package nl.norlavo.wisp.ui;

import android.content.Intent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.Toast;

import androidx.appcompat.app.AlertController.AlertParams;
import androidx.appcompat.app.AlertDialog;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import app.messaging.MessageUtils;
import app.messaging.NotificationHelper;
import androidx.activity.result.ActivityResultLauncher;
import nl.norlavo.wisp.R;

public final class ContactSecurityActions implements View.OnClickListener {
    /**
     * Indexes 0 to 8 have their own branch; any other value opens the reset dialog.
     */
    public final int action;
    public final ContactSecurityActivity activity;

    public ContactSecurityActions(ContactSecurityActivity activity, int action) {
        this.action = action;
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        switch (action) {
            case 0 -> {
                // Without a set-up identity the user is offered setup; in-person contacts go to QR
                // exchange, all others to the encryption choice.
                if (!activity.isVerified) {
                    MaterialAlertDialogBuilder d = new MaterialAlertDialogBuilder(activity);
                    d.setMessage(R.string.error_no_identity);
                    d.setNegativeButton(android.R.string.cancel, null);
                    d.setPositiveButton(R.string.set_up_identity, new SecurityDialogClickListener(activity, 0));
                    d.show();
                } else if (activity.isInPerson) {
                    activity.startActivity(QrExchangeActivity.createIntent(activity, activity.contactAddress));
                } else {
                    WispUtils.showEncryptChoice(activity, activity.contactAddress, activity.safetyNumberText);
                }
            }
            case 1 -> {
                // Opens the system "new contact" screen with the number filled in.
                ActivityResultLauncher launcher = activity.permissionLauncher;
                String address = activity.contactAddress;
                Intent intent = new Intent("android.intent.action.INSERT");
                intent.setType("vnd.android.cursor.dir/raw_contact");
                intent.putExtra("phone", address);
                intent.putExtra("finishActivityOnSaveCompleted", true);
                // Launched through the activity's launcher so the result returns to its registered
                // callback; the finish extra asks the contacts app to come back once saved.
                launcher.launch(intent);
            }
            // Code 4 runs on the activity's executor, off the UI thread.
            case 2 -> activity.executor.execute(new SecurityRunnable(activity, 4));
            case 3 -> {
                // The safety number is captured when the dialog is built and handed to the
                // listener, so confirming uses that value.
                String partnerPrefix = activity.ownSafetyNumber;
                MaterialAlertDialogBuilder d = new MaterialAlertDialogBuilder(activity);
                d.setTitle(R.string.verify_confirm_title);
                String body = activity.getString(R.string.verify_confirm_body, activity.safetyNumberText);
                d.P.mMessage = body;
                d.setNegativeButton(android.R.string.cancel, null);
                d.setPositiveButton(R.string.verify_confirm_yes, new DialogClickListener2(activity, 2, partnerPrefix));
                d.show();
            }
            case 4 -> {
                String address = activity.contactAddress;
                activity.startActivity(new Intent(activity, CombineActivity.class)
                        .putExtra("address", address));
            }
            // Turning readable off is immediate; turning it on needs a hold-to-confirm.
            case 5 -> {
                if (MessageUtils.isReadable(activity, activity.contactAddress)) {
                    MessageUtils.setReadable(activity, activity.contactAddress, false);
                    activity.loadSafetyNumber();
                } else {
                    // Padding is given in dp; at density 2.0 the sides are 48 px and the top 16
                    // px.
                    float density = activity.getResources().getDisplayMetrics().density;
                    HoldToConfirmButton hold = new HoldToConfirmButton(activity);
                    hold.setText(R.string.readable_hold);
                    FrameLayout holder = new FrameLayout(activity);
                    int side = Math.round(24 * density);
                    holder.setPadding(side, Math.round(8 * density), side, 0);
                    holder.addView(hold, new FrameLayout.LayoutParams(
                            FrameLayout.LayoutParams.MATCH_PARENT,
                            FrameLayout.LayoutParams.WRAP_CONTENT));
                    MaterialAlertDialogBuilder d = new MaterialAlertDialogBuilder(activity);
                    AlertParams p = d.P;
                    p.mIconId = R.drawable.ic_lock_open;
                    p.mTitle = activity.getString(R.string.readable_title, activity.safetyNumberText);
                    p.mMessage = activity.getString(R.string.readable_body, activity.safetyNumberText);
                    p.mView = holder;
                    // The keep button has no listener and only closes the dialog; readable is
                    // turned on only through the hold button.
                    d.setPositiveButton(R.string.readable_keep, null);
                    AlertDialog dialog = d.show();
                    // Set after show() because the confirm callback needs the dialog instance.
                    hold.setOnConfirmed(new androidx.activity.RunnableDispatcher(activity, 27, dialog));
                }
            }
            case 6 -> {
                // An active disguise is cleared at once; otherwise the request flow runs
                // SecurityRunnable code 8 when it completes.
                if (NotificationHelper.isDisguised(activity, activity.contactAddress)) {
                    NotificationHelper.clearDisguiseUntil(activity, activity.contactAddress);
                    activity.loadSafetyNumber();
                } else {
                    PhoneGameHelper.requestDisguise(activity, activity.contactAddress, activity.safetyNumberText, new SecurityRunnable(activity, 8));
                }
            }
            case 7 -> {
                MaterialAlertDialogBuilder d = new MaterialAlertDialogBuilder(activity);
                String title = activity.getString(R.string.start_over_title, activity.safetyNumberText);
                AlertParams p = d.P;
                p.mTitle = title;
                // For contacts not met in person, a space and the regular-contact text are
                // appended to the body.
                p.mMessage = activity.getString(R.string.start_over_body, activity.safetyNumberText)
                        + (activity.isInPerson ? "" : " "
                        + activity.getString(R.string.start_over_body_regular, activity.safetyNumberText));
                d.setNegativeButton(android.R.string.cancel, null);
                d.setPositiveButton(R.string.start_over, new SecurityDialogClickListener(activity, 2));
                d.show();
            }
            case 8 -> {
                if (NotificationHelper.isSharing(activity, activity.contactAddress)) {
                    // The disguise state is read before sharing is turned off, so the toast
                    // reflects what was active when stopping.
                    boolean wasDisguised = NotificationHelper.isSharingDisguised(activity, activity.contactAddress);
                    NotificationHelper.setSharing(activity, activity.contactAddress, false);
                    if (wasDisguised) {
                        Toast.makeText(activity, R.string.share_stopped_disguised, Toast.LENGTH_LONG).show();
                    }
                    activity.loadSafetyNumber();
                } else {
                    MaterialAlertDialogBuilder d = new MaterialAlertDialogBuilder(activity);
                    d.setTitle(R.string.sharing_title);
                    String body = activity.getString(R.string.sharing_body, activity.safetyNumberText);
                    d.P.mMessage = body;
                    d.setPositiveButton(R.string.sharing_turn_on, new SecurityDialogClickListener(activity, 1));
                    d.setNegativeButton(R.string.sharing_not_now, null);
                    d.show();
                }
            }
            default -> {
                MaterialAlertDialogBuilder d = new MaterialAlertDialogBuilder(activity);
                d.setTitle(R.string.reset_title);
                String body = activity.getString(R.string.reset_body, activity.safetyNumberText);
                d.P.mMessage = body;
                d.setNegativeButton(android.R.string.cancel, null);
                d.setPositiveButton(R.string.reset_confirm, new SecurityDialogClickListener(activity, 3));
                d.show();
            }
        }
    }
}
