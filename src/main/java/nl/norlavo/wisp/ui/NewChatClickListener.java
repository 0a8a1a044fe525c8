/*
 * Click handler for the new-chat screen. Mode 0 toggles the activity's digits mode, and any other
 * mode requests the contacts permission. When the activity has marked that permission as
 * permanently denied, the handler opens this app's system settings page instead, because Android
 * no longer shows the request dialog in that state.
 */
package nl.norlavo.wisp.ui;

import android.content.Intent;
import android.net.Uri;
import android.view.View;

public final class NewChatClickListener implements View.OnClickListener {
    public final int mode;
    public final NewChatActivity activity;

    public NewChatClickListener(NewChatActivity newActivity, int mode) {
        this.mode = mode;
        this.activity = newActivity;
    }
    @Override
    public final void onClick(View view) {
        switch (mode) {
            case 0: {
                NewChatActivity NewActivity = this.activity;
                NewActivity.setDigitsMode(!NewActivity.digitsMode);
            }
            break;
            default: {
                NewChatActivity NewActivity = this.activity;
                if (NewActivity.permanentlyDenied) {
                    NewActivity.startActivity(new Intent("android.settings.APPLICATION_DETAILS_SETTINGS", Uri.fromParts("package", NewActivity.getPackageName(), null)));
                } else {
                    NewActivity.permissionLauncher.launch("android.permission.READ_CONTACTS");
                }

            }
            break;
        }
    }
}
