/*
 * Asks the user to prove it is them through the device's screen lock, then runs the given action.
 * If no secure lock is set up, it shows a dialog whose positive button runs the action without any
 * check. Otherwise it opens a system prompt that accepts the lock credential or a biometric, whose
 * class depends on the Android version. The action runs only when that prompt reports success.
 */
package nl.norlavo.wisp.ui;

import android.app.KeyguardManager;
import android.os.Build;

import androidx.annotation.NonNull;
import androidx.biometric.BiometricManager;
import androidx.biometric.BiometricPrompt;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;

import nl.norlavo.wisp.R;

/**
 * Confirms you're still you before going on. Uses the device's own screen lock (PIN, pattern,
 * password or biometric).
 */
public final class DeviceAuth {

    /**
     * Static helpers only; no instances.
     */
    private DeviceAuth() {}

    private static int authenticators() {
        // Device credential is always allowed. From Android R on, the biometric option is the
        // strong class; below R it is the weak class.
        int mask = BiometricManager.Authenticators.DEVICE_CREDENTIAL;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            mask |= BiometricManager.Authenticators.BIOMETRIC_STRONG;
        } else {
            mask |= BiometricManager.Authenticators.BIOMETRIC_WEAK;
        }
        return mask;
    }

    /**
     * If there is no screen lock to confirm with, say so and offer to continue anyway.
     */
    public static void confirm(FragmentActivity activity, String what, Runnable onConfirmed) {
        KeyguardManager keyguard = activity.getSystemService(KeyguardManager.class);
        // A missing keyguard service is treated the same as having no screen lock.
        if (keyguard == null || !keyguard.isDeviceSecure()) {
            new MaterialAlertDialogBuilder(activity)
                    .setTitle(R.string.no_screen_lock_title)
                    .setMessage(R.string.no_screen_lock_body)
                    .setNegativeButton(android.R.string.cancel, null)
                    .setPositiveButton(R.string.continue_anyway, (d, w) -> onConfirmed.run())
                    .show();
            // Returning here keeps the prompt from opening after the dialog.
            return;
        }
        // The main executor delivers callbacks on the UI thread, so onConfirmed runs there.
        BiometricPrompt prompt = new BiometricPrompt(activity, ContextCompat.getMainExecutor(activity),
                new BiometricPrompt.AuthenticationCallback() {
                    // Only success is handled: errors, cancelling and failed attempts leave
                    // onConfirmed unrun and tell the caller nothing.
                    @Override
                    public void onAuthenticationSucceeded(@NonNull BiometricPrompt.AuthenticationResult result) {
                        onConfirmed.run();
                    }
                });
        prompt.authenticate(new BiometricPrompt.PromptInfo.Builder()
                .setTitle(activity.getString(R.string.auth_title))
                .setSubtitle(what)
                .setAllowedAuthenticators(authenticators())
                .build());
    }
}
