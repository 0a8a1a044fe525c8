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

    /**
     * A 64-byte sound-pairing packet heard by the microphone, or null when the bytes are not one:
     * the check must match, the kind be data (0xB0, index below count) or acknowledgement (0xC0),
     * and the count not zero.
     */
    public static app.runner.Layout2 parseLinkKey(byte[] packet) {
        if (packet == null || packet.length != 64) {
            return null;
        }
        byte[] check = androidx.biometric.SoundMessage.sha256(java.util.Arrays.copyOf(packet, 62));
        if (packet[62] != check[0] || packet[63] != check[1]) {
            return null;
        }
        int kind = packet[0] & 0xff;
        int id = (packet[1] & 0xff) << 8 | packet[2] & 0xff;
        int index = packet[3] & 0xff;
        int count = packet[4] & 0xff;
        if (count == 0) {
            return null;
        }
        if (kind == 0xb0 && index < count) {
            return new app.runner.Layout2(false, id, index, count, packet);
        }
        if (kind == 0xc0 && index <= count) {
            return new app.runner.Layout2(true, id, index, count, packet);
        }
        return null;
    }
}
