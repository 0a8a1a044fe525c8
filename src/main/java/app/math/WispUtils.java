package app.math;

import android.app.role.RoleManager;
import android.content.Context;
import android.os.Build;
import android.provider.Telephony;

import java.util.Base64;

/** The default-SMS-app check and the text form of setup codes. */
public abstract class WispUtils {

    /** Whether this app holds the SMS role, which sending and receiving need. */
    public static boolean isSmsRoleHeld(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            RoleManager roles = context.getSystemService(RoleManager.class);
            if (roles != null && roles.isRoleAvailable(RoleManager.ROLE_SMS)) {
                return roles.isRoleHeld(RoleManager.ROLE_SMS);
            }
        }
        return context.getPackageName().equals(Telephony.Sms.getDefaultSmsPackage(context));
    }

    /** A setup code as text: "#w" and the Base64 of the code, without padding. */
    public static String encodeWispText(byte[] code) {
        return "#w" + Base64.getEncoder().withoutPadding().encodeToString(code);
    }

    /** The code of a text from encodeWispText, whitespace ignored; null when it isn't one. */
    public static byte[] decodeWispText(String text) {
        if (text == null) {
            return null;
        }
        String compact = text.replaceAll("\\s+", "");
        if (!compact.startsWith("#w")) {
            return null;
        }
        try {
            return Base64.getDecoder().decode(compact.substring(2));
        } catch (IllegalArgumentException e) {
            return null;
        }
    }
}
