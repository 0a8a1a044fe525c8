/*
 * Predicate for removeIf that matches IndexGroup objects with fewer than minPoints indices; any
 * other object type throws ClassCastException.
 */
package app.attachment;

import java.util.function.Predicate;

public final class MinPointsFilter implements Predicate {
    public final int minPoints;

    public MinPointsFilter(int minPoints) {
        this.minPoints = minPoints;
    }

    @Override
    public final boolean test(Object o) {
        return ((IndexGroup) o).indices.length < minPoints;
    }
}
