package nl.norlavo.wisp.util;

import androidx.annotation.Nullable;

import nl.norlavo.wisp.otp.OneTimeCode;

/**
 * Decisions about what a notification is allowed to show.
 */
public final class NotificationPrivacy {

    private NotificationPrivacy() {}

    /**
     * Whether the copy-code action belongs on a notification: only when the text is shown and
     * the body contains a one-time code.
     */
    public static boolean copyCodeButton(boolean alertInBackground, boolean private_, @Nullable String body) {
        // The button would otherwise expose the code on a notification whose text is hidden.
        return showsText(alertInBackground, private_) && OneTimeCode.find(body) != null;
    }

    /** Whether the notification may show the message text. */
    public static boolean showsText(boolean alertInBackground, boolean private_) {
        // Background alerts and private notifications both hide the text.
        return !alertInBackground && !private_;
    }
}
