// Stand-in for androidx.biometric.BiometricManager (androidx.biometric, served only as an AAR):
// the host has no biometric sensor, so only the device credential (a secure screen lock, as
// KeyguardManager reports it) can authenticate.
package androidx.biometric;

import android.app.KeyguardManager;
import android.content.Context;

public class BiometricManager {
    public static final int BIOMETRIC_SUCCESS = 0;
    public static final int BIOMETRIC_ERROR_HW_UNAVAILABLE = 1;
    public static final int BIOMETRIC_ERROR_NONE_ENROLLED = 11;
    public static final int BIOMETRIC_ERROR_NO_HARDWARE = 12;

    public interface Authenticators {
        int BIOMETRIC_STRONG = 0x000F;
        int BIOMETRIC_WEAK = 0x00FF;
        int DEVICE_CREDENTIAL = 1 << 15;
    }

    private final Context context;

    private BiometricManager(Context context) {
        this.context = context;
    }

    public static BiometricManager from(Context context) {
        return new BiometricManager(context.getApplicationContext());
    }

    public int canAuthenticate(int authenticators) {
        if ((authenticators & Authenticators.DEVICE_CREDENTIAL) == 0) return BIOMETRIC_ERROR_NO_HARDWARE;
        KeyguardManager keyguard = context.getSystemService(KeyguardManager.class);
        return keyguard != null && keyguard.isDeviceSecure() ? BIOMETRIC_SUCCESS : BIOMETRIC_ERROR_NONE_ENROLLED;
    }
}
