package util.views;

import java.util.Set;

/**
 * Base for the sets here: equality and hash code as {@link Set} defines them.
 *
 * @param <E> the type of elements
 */
public abstract class AbstractHashSet<E> extends GameState<E> implements Set<E> {
    public static final int ZERO = 0;

    @Override
    public final boolean equals(Object o) {
        if (o == this) return true;
        if (o instanceof AbstractHashSet) this.onSetEquals();
        if (this == o) return true;
        // Any Set can compare equal to this one, whatever its class, as long as it holds the same
        // elements.
        if (o instanceof Set) {
            Set<?> s = (Set<?>) o;
            try {
                // For sets, equal sizes and containing every element of the other are enough; a
                // set that throws on an element it can't hold counts as unequal.
                return this.size() == s.size() && this.containsAll(s);
            } catch (NullPointerException | ClassCastException e) {
                return false;
            }
        }
        return false;
    }
    // Hook called when compared with another set of this kind; does nothing here.
    public void onSetEquals() {}
    @Override
    public int hashCode() {
        // Summing the element hashes, with null as 0, ignores order, so equal sets hash alike.
        int h = 0;
        var ei = this.iterator();
        while (ei.hasNext()) {
            Object element = ei.next();
            h += (element != null ? element.hashCode() : ZERO);
        }
        return h;
    }
}
