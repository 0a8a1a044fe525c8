package app.session;

/** An exception without message, cause or stack trace. */
public final class QuietException extends RuntimeException {
    public QuietException() {
        // With suppression and the stack trace disabled, creating one is cheap.
        super(null, null, false, false);
    }
}
