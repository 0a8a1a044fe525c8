/*
 * Returns true only when a RoleManager exists, the SMS role is available on this device, and the
 * app holds it; every other case gives false.
 */
package nl.norlavo.wisp.sms;

import android.app.role.RoleManager;
import android.content.Context;

/** Checks whether Wisp currently holds the default-SMS role. */
public final class SmsRole {

    private SmsRole() {}

    public static boolean isDefault(Context context) {
        RoleManager roleManager = context.getSystemService(RoleManager.class);
        return roleManager != null
                && roleManager.isRoleAvailable(RoleManager.ROLE_SMS)
                && roleManager.isRoleHeld(RoleManager.ROLE_SMS);
    }
}
