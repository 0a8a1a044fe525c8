/*
 * Immutable retry decision: whether to retry, how many milliseconds to wait first, and whether to
 * finish as a success without retrying.
 */
package camera;


public final class RetryPolicy {
    public static final RetryPolicy COMPLETE_WITHOUT_FAILURE;
    public static final RetryPolicy NO_RETRY;
    public static final RetryPolicy RETRY_AFTER_DELAY;
    public final boolean shouldRetry;
    public final long delayMillis;
    public final boolean completeWithoutFailure;

    static {
        // Shared instances; for example, RETRY_AFTER_DELAY retries after 500 ms, and
        // COMPLETE_WITHOUT_FAILURE finishes without any retry.
        NO_RETRY = new RetryPolicy(false, 0, false);
        RETRY_AFTER_DELAY = new RetryPolicy(true, 500L, false);
        new RetryPolicy(true, 100L, false);
        COMPLETE_WITHOUT_FAILURE = new RetryPolicy(false, 0, true);
    }

    public RetryPolicy(boolean shouldRetry, long delayMillis, boolean completeWithoutFailure) {
        this.shouldRetry = shouldRetry;
        this.delayMillis = delayMillis;
        if (completeWithoutFailure) {
            // checkArgument throws IllegalArgumentException, so a policy cannot both retry and
            // complete without failure.
            com.google.common.base.Preconditions.checkArgument(!shouldRetry, "shouldRetry must be false when completeWithoutFailure is set to true");
        }
        this.completeWithoutFailure = completeWithoutFailure;
    }
}
