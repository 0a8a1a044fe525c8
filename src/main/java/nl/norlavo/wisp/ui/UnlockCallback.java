package nl.norlavo.wisp.ui;

import androidx.biometric.BiometricPrompt;

/**
 * The answer of the device's lock-screen prompt: only success runs the action; errors, cancels
 * and failed attempts drop it.
 */
public final class UnlockCallback extends BiometricPrompt.AuthenticationCallback {
    public final Runnable action;

    public UnlockCallback(Runnable action) {
        this.action = action;
    }

    @Override
    public void onAuthenticationSucceeded(BiometricPrompt.AuthenticationResult result) {
        action.run();
    }
}
