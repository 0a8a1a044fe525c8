/*
 * Maps each ExchangeException reason to the English sentence shown to the user when a setup step
 * fails. Callers pass the failure's reason and get back text ready to display.
 */
package nl.norlavo.wisp.engine;

/** The wording for every way a setup step can fail. */
public final class ExchangeMessages {

    private ExchangeMessages() {
    }

    /** What to show when a step fails. */
    public static String english(ExchangeException.Reason reason) {
        // With no default branch, this switch expression must cover every Reason constant. Adding
        // a constant therefore fails to compile until its wording is added here. A null reason
        // makes the switch throw NullPointerException.
        return switch (reason) {
            case NO_IDENTITY -> "Set up your own identity first.";
            case NOT_A_WISP_CODE -> "That's not a Hibbem code.";
            case WRONG_STEP -> "That code is for a different step.";
            case NO_PENDING -> "There's nothing to answer: start again.";
            case OWN_CODE -> "That's your own identity. If it came from their device, it has the same 24 words as this one: each device needs its own.";
            case INVALID -> "The other side's data couldn't be checked. Start again.";
            case NOT_A_PHONE_NUMBER -> "Encryption only works with regular phone numbers, not with short codes, paid numbers or names.";
            case NOT_ALLOWED_NUMBER -> "That number isn't in your allowed numbers. You can change them in Settings.";
            case NO_CODE_YET -> "Their code hasn't arrived yet. Wait a moment, or ask them to resend it.";
            case WRONG_CODE -> "That phone didn't receive the code texted to this number. Are you both in the right chat?";
            case OTHER_VERSION -> "This comes from a different version of Hibbem. Update Hibbem on both devices and try again.";
            case TOO_SOON -> "A code was just sent. Wait half a minute before sending a new one.";
            case SMS_EXCHANGE_OFF -> "Setting up over SMS is turned off (it costs about 23 texts). Meet in person, or turn it on in Settings.";
        };
    }
}
