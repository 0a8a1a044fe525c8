/*
 * Immutable record of a kind, an attempt count and a start/end pair. The constructor takes
 * `attempt` before the two longs.
 */
package app.session;

public final class RetryState {
    public final int kind;
    public final long start;
    public final long end;
    public final int attempt;

    public RetryState(int kind, int attempt, long start, long end) {
        this.kind = kind;
        this.start = start;
        this.end = end;
        this.attempt = attempt;
    }

    /**
     * Returns a copy that differs only in `attempt`.
     */
    public final RetryState withAttempt(int attempt) {
        long start = this.start;
        long end = this.end;
        return new RetryState(kind, attempt, start, end);
    }
}
