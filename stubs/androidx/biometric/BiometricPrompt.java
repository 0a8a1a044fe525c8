// Stand-in for androidx.biometric.BiometricPrompt (androidx.biometric, served only as an AAR): the
// system's authentication sheet is the user's part, so authenticate() only checks the request and
// then waits; a test or the launcher acts the user out through the static hook (showing(), then
// succeed(), fail() or cancel()), and the callback hears of it on the prompt's executor.
package androidx.biometric;

import android.app.KeyguardManager;
import android.text.TextUtils;

import androidx.fragment.app.FragmentActivity;

import java.util.concurrent.Executor;

public class BiometricPrompt {
    public static final int ERROR_HW_UNAVAILABLE = 1;
    public static final int ERROR_USER_CANCELED = 10;
    public static final int ERROR_NO_DEVICE_CREDENTIAL = 14;
    public static final int AUTHENTICATION_RESULT_TYPE_DEVICE_CREDENTIAL = 1;
    public static final int AUTHENTICATION_RESULT_TYPE_BIOMETRIC = 2;

    private static BiometricPrompt showing;

    private final FragmentActivity activity;
    private final Executor executor;
    private final AuthenticationCallback callback;
    private PromptInfo info;

    public BiometricPrompt(FragmentActivity activity, Executor executor, AuthenticationCallback callback) {
        this.activity = activity;
        this.executor = executor;
        this.callback = callback;
    }

    public void authenticate(PromptInfo info) {
        if (TextUtils.isEmpty(info.title)) throw new IllegalArgumentException("Title must be set and non-empty.");
        boolean credential = (info.allowedAuthenticators & BiometricManager.Authenticators.DEVICE_CREDENTIAL) != 0;
        if (!credential) {
            // The sheet then needs a negative button, which this app never sets.
            throw new IllegalArgumentException("Negative text must be set and non-empty.");
        }
        int status = BiometricManager.from(activity).canAuthenticate(info.allowedAuthenticators);
        if (status != BiometricManager.BIOMETRIC_SUCCESS) {
            KeyguardManager keyguard = activity.getSystemService(KeyguardManager.class);
            boolean noCredential = credential && (keyguard == null || !keyguard.isDeviceSecure());
            int error = noCredential ? ERROR_NO_DEVICE_CREDENTIAL : ERROR_HW_UNAVAILABLE;
            executor.execute(() -> callback.onAuthenticationError(error, "Authentication is not available"));
            return;
        }
        this.info = info;
        // Only one prompt is tracked, so a later authenticate() takes over the hook, and
        // succeed(), fail() or cancel() on the earlier prompt then throw instead of reaching its
        // callback.
        showing = this;
    }

    private AuthenticationCallback finish() {
        showing = null;
        return callback;
    }

    /** The prompt waiting for the user, or null. */
    public static BiometricPrompt showing() {
        return showing;
    }

    /** The user confirmed with the screen lock. */
    public void succeed() {
        if (showing != this) throw new IllegalStateException("This prompt is not showing");
        AuthenticationCallback target = finish();
        AuthenticationResult result = new AuthenticationResult(AUTHENTICATION_RESULT_TYPE_DEVICE_CREDENTIAL);
        executor.execute(() -> target.onAuthenticationSucceeded(result));
    }

    /** The user tried and was not recognised; the prompt stays up. */
    public void fail() {
        if (showing != this) throw new IllegalStateException("This prompt is not showing");
        executor.execute(callback::onAuthenticationFailed);
    }

    /** The user closed the prompt. */
    public void cancel() {
        if (showing != this) throw new IllegalStateException("This prompt is not showing");
        AuthenticationCallback target = finish();
        executor.execute(() -> target.onAuthenticationError(ERROR_USER_CANCELED, "Authentication canceled by user"));
    }

    public abstract static class AuthenticationCallback {
        public void onAuthenticationError(int errorCode, CharSequence errString) {
        }

        public void onAuthenticationSucceeded(AuthenticationResult result) {
        }

        public void onAuthenticationFailed() {
        }
    }

    public static class AuthenticationResult {
        private final int authenticationType;

        AuthenticationResult(int authenticationType) {
            this.authenticationType = authenticationType;
        }

        public int getAuthenticationType() {
            return authenticationType;
        }
    }

    public static class PromptInfo {
        final CharSequence title;
        final CharSequence subtitle;
        final int allowedAuthenticators;

        PromptInfo(CharSequence title, CharSequence subtitle, int allowedAuthenticators) {
            this.title = title;
            this.subtitle = subtitle;
            this.allowedAuthenticators = allowedAuthenticators;
        }

        public static class Builder {
            private CharSequence title;
            private CharSequence subtitle;
            private int allowedAuthenticators = BiometricManager.Authenticators.BIOMETRIC_WEAK;

            public Builder setTitle(CharSequence title) {
                this.title = title;
                return this;
            }

            public Builder setSubtitle(CharSequence subtitle) {
                this.subtitle = subtitle;
                return this;
            }

            public Builder setAllowedAuthenticators(int authenticators) {
                this.allowedAuthenticators = authenticators;
                return this;
            }

            public PromptInfo build() {
                return new PromptInfo(title, subtitle, allowedAuthenticators);
            }
        }
    }
}
