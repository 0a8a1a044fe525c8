/*
 * Contract that maps an execution state to a RetryPolicy and reports a timeout in milliseconds;
 * DEFAULT_TIMEOUT is a shared 6000 ms strategy.
 */
package camera;

import cameraimpl.ExecutionState;
import cameraimpl.TimeoutRetryStrategy;

public interface RetryStrategy {
    TimeoutRetryStrategy DEFAULT_TIMEOUT = new TimeoutRetryStrategy(0, 6000L);
    boolean ready = prepare();

    // Runs once while the interface is initialized.
    static boolean prepare() {
        new TimeoutRetryStrategy(1, 6000L);
        return true;
    }

    RetryPolicy decide(ExecutionState state);

    long timeoutMillis();
}
