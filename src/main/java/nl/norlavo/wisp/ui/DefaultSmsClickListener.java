/*
 * The mode chosen at construction picks one of three actions. Mode 0 asks the system for the SMS
 * role through RoleManager and the activity's permission launcher. Mode 1 opens this app's details
 * page in system settings, and every other mode opens the default-apps settings page. Both
 * settings actions fall back to the main settings screen when no activity handles their intent.
 */
package nl.norlavo.wisp.ui;

import android.app.role.RoleManager;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;
import android.view.View;

/**
 * Button actions of {@link DefaultSmsHelpActivity}.
 */
public final class DefaultSmsClickListener implements View.OnClickListener {

    public final int mode;

    public final DefaultSmsHelpActivity activity;

    public DefaultSmsClickListener(DefaultSmsHelpActivity activity, int mode) {
        this.mode = mode;
        this.activity = activity;
    }

    @Override
    public void onClick(View view) {
        switch (this.mode) {
            case 0: {
                RoleManager roles = this.activity.getSystemService(RoleManager.class);
                // When RoleManager is missing or the SMS role is not available, the click does
                // nothing.
                if (roles != null && roles.isRoleAvailable(RoleManager.ROLE_SMS)) {
                    Intent intent = roles.createRequestRoleIntent(RoleManager.ROLE_SMS);
                    // Launching through the activity's launcher lets the activity receive the
                    // result of the role request.
                    this.activity.permissionLauncher.launch(intent);
                }
                break;
            }
            case 1: {
                Intent intent = new Intent(
                        Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                        Uri.fromParts("package",
                                this.activity.getPackageName(),
                                null));
                try {
                    this.activity.startActivity(intent);
                } catch (ActivityNotFoundException ignored) {
                    this.activity.startActivity(new Intent(Settings.ACTION_SETTINGS));
                }
                break;
            }
            default: {
                Intent intent = new Intent(Settings.ACTION_MANAGE_DEFAULT_APPS_SETTINGS);
                try {
                    this.activity.startActivity(intent);
                } catch (ActivityNotFoundException ignored) {
                    this.activity.startActivity(new Intent(Settings.ACTION_SETTINGS));
                }
                break;
            }
        }
    }
}
