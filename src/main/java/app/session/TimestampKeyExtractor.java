/*
 * Key extractor that orders Record objects by their time field; any other object type throws
 * ClassCastException.
 */
package app.session;

import java.util.function.ToLongFunction;

public final class TimestampKeyExtractor implements ToLongFunction {
    @Override
    public final long applyAsLong(Object obj) {
        return ((Record) obj).time;
    }
}
