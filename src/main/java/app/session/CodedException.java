/*
 * Exception whose message is MathUtil.describe applied to its numeric code; the code itself stays
 * available in a public field, and the two-argument form also sets a cause.
 */
package app.session;

import app.util.MathUtil;

/** An exception carrying a numeric code. */
public final class CodedException extends Exception {
    public final int code;

    public CodedException(int code) {
        super(MathUtil.describe(code));
        this.code = code;
    }

    public CodedException(int code, Exception inner) {
        super(MathUtil.describe(code), inner);
        this.code = code;
    }
}
