/*
 * Rejects the `rollover` deque itself, compared by identity, and any deque whose newest value is
 * greater than `newQueue - 3600000`. Accepts empty deques.
 */
package app.session;

import java.util.ArrayDeque;
import java.util.function.Predicate;

public final class RecentQueuePredicate implements Predicate {
    public final ArrayDeque rollover;
    public final long newQueue;

    public RecentQueuePredicate(ArrayDeque arrayDeque, long j10) {
        this.rollover = arrayDeque;
        this.newQueue = j10;
    }

    @Override
    public final boolean test(Object deque) {
        ArrayDeque<Long> queue = (ArrayDeque<Long>) deque;
        if (queue == this.rollover || (!queue.isEmpty() && queue.peekLast().longValue() > this.newQueue - 3600000)) {
            return false;
        }
        return true;
    }
}
