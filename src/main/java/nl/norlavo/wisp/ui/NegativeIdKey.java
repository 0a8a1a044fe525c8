/*
 * Clock whose now() returns a fixed negative value derived from value, with equality and hashing
 * based on value alone.
 */
package nl.norlavo.wisp.ui;

public final class NegativeIdKey extends Clock {
    public final long value;
    public NegativeIdKey(long value) {
        this.value = value;
    }

    @Override
    public long now() {
        // Maps 0 to -1 and 5 to -6, so each non-negative value gives a distinct negative result.
        return -(value + 1);
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) return true;
        if (!(other instanceof NegativeIdKey)) return false;
        return ((NegativeIdKey) other).value == value;
    }

    @Override
    public int hashCode() {
        return Long.hashCode(value);
    }
}
