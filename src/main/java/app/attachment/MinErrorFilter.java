/*
 * Predicate for removeIf that matches IndexGroup objects scoring below threshold; any other object
 * type throws ClassCastException.
 */
package app.attachment;

import java.util.function.Predicate;

public final class MinErrorFilter implements Predicate {
    public final double threshold;

    public MinErrorFilter(double threshold) {
        this.threshold = threshold;
    }

    @Override
    public final boolean test(Object o) {
        return ((IndexGroup) o).score < threshold;
    }
}
