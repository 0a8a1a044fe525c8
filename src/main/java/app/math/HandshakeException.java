/*
 * A checked handshake failure that carries one of eight numeric reason codes. Its message is the
 * name of that code's constant. parseInit, respondToHandshake and sessionFromHandshake throw it.
 */
package app.math;

import java.security.GeneralSecurityException;

public final class HandshakeException extends GeneralSecurityException {
    public static final int MALFORMED = 1;
    public static final int UNSUPPORTED_VERSION = 2;
    public static final int WRONG_TYPE = 3;
    public static final int BAD_SIGNATURE = 4;
    public static final int OWN_KEY = 5;
    public static final int MISMATCH = 6;
    public static final int TOO_OLD = 7;
    public static final int FROM_THE_FUTURE = 8;
    public final int code;

    public HandshakeException(int i) {
        // Any code outside 1 to 8 makes the switch throw a NullPointerException, so no instance
        // can exist with an unnamed code.
        super(switch (i) {
            case MALFORMED -> "MALFORMED";
            case UNSUPPORTED_VERSION -> "UNSUPPORTED_VERSION";
            case WRONG_TYPE -> "WRONG_TYPE";
            case BAD_SIGNATURE -> "BAD_SIGNATURE";
            case OWN_KEY -> "OWN_KEY";
            case MISMATCH -> "MISMATCH";
            case TOO_OLD -> "TOO_OLD";
            case FROM_THE_FUTURE -> "FROM_THE_FUTURE";
            default -> throw null;
        });
        this.code = i;
    }
}
