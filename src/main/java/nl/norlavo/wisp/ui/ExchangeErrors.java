/*
 * Maps each exchange refusal reason to the string resource shown to the user. The switch has no
 * default, so the compiler requires a case for every enum value, and a new reason must be mapped
 * here before the code compiles again. A null reason throws NullPointerException.
 */
package nl.norlavo.wisp.ui;

import androidx.annotation.StringRes;

import nl.norlavo.wisp.R;
import nl.norlavo.wisp.engine.ExchangeException;

/**
 * Turns the reasons an exchange is refused into words, one message per reason.
 */
final class ExchangeErrors {

    /**
     * Static helper only; no instances.
     */
    private ExchangeErrors() {}

    @StringRes
    static int message(ExchangeException.Reason reason) {
        return switch (reason) {
            case INVALID -> R.string.error_invalid_code;
            case OTHER_VERSION -> R.string.error_other_version;
            case WRONG_STEP -> R.string.error_wrong_step;
            case NO_PENDING -> R.string.error_no_pending;
            case OWN_CODE -> R.string.error_own_code;
            case NOT_A_WISP_CODE -> R.string.error_not_wisp_code;
            case NOT_A_PHONE_NUMBER -> R.string.error_not_phone_number;
            case NOT_ALLOWED_NUMBER -> R.string.error_not_allowed_number;
            case NO_CODE_YET -> R.string.error_no_code_yet;
            case NO_IDENTITY -> R.string.error_no_identity;
            case WRONG_CODE -> R.string.error_wrong_code;
            case TOO_SOON -> R.string.error_too_soon;
            case SMS_EXCHANGE_OFF -> R.string.error_sms_exchange_off;
        };
    }
}
