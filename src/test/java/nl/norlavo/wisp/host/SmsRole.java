package nl.norlavo.wisp.host;

import android.Manifest;
import android.app.Application;
import android.app.role.RoleManager;

import static org.robolectric.Shadows.shadowOf;

/**
 * Makes the app the phone's default SMS app, as the user does when the OS asks: the SMS role is
 * held, and the OS grants the SMS permissions that come with it.
 */
public final class SmsRole {
    private SmsRole() {
    }

    public static void hold(Application app) {
        RoleManager roles = app.getSystemService(RoleManager.class);
        shadowOf(roles).addAvailableRole(RoleManager.ROLE_SMS);
        shadowOf(roles).addHeldRole(RoleManager.ROLE_SMS);
        shadowOf(app).grantPermissions(Manifest.permission.READ_SMS, Manifest.permission.SEND_SMS,
                Manifest.permission.RECEIVE_SMS, Manifest.permission.RECEIVE_MMS,
                Manifest.permission.RECEIVE_WAP_PUSH);
    }
}
