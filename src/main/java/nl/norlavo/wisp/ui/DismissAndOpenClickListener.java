package nl.norlavo.wisp.ui;

import android.app.Activity;
import android.view.View;

import com.google.android.material.bottomsheet.BottomSheetDialog;

/**
 * Closes the encryption sheet, then opens the next screen for the contact: mode 0 the in-person
 * exchange, 2 the contact's security screen (to compare the safety number), 3 the exchange
 * through another app.
 */
public final class DismissAndOpenClickListener implements View.OnClickListener {
    public final BottomSheetDialog dialog;
    public final Activity activity;
    public final String address;
    public final int mode;

    public DismissAndOpenClickListener(BottomSheetDialog dialog, Activity activity, String address, int mode) {
        this.dialog = dialog;
        this.activity = activity;
        this.address = address;
        this.mode = mode;
    }

    @Override
    public void onClick(View view) {
        dialog.dismiss();
        switch (mode) {
            case 2:
                activity.startActivity(ContactSecurityActivity.createIntent(activity, address));
                return;
            case 3:
                activity.startActivity(QrExchangeActivity.createSharedIntent(activity, address, null));
                return;
            default:
                activity.startActivity(QrExchangeActivity.createIntent(activity, address));
        }
    }
}
