/*
 * Holds two ScaleKey values as a value object. Equality and hash follow both fields in order, so
 * (x, y) and (y, x) differ, and either field may be null.
 */
package app.synth;

import java.util.Objects;

import app.util.MathUtil;

/** An immutable pair of scale keys */
public final class NotePair extends MathUtil {
    public final ScaleKey first, second;

    public NotePair(ScaleKey first, ScaleKey second) {
        this.first = first;
        this.second = second;
    }

    @Override
    public final boolean equals(Object o) {
        // Equal only to another NotePair whose fields match by Objects.equals, which also treats
        // two nulls as equal.
        if (o instanceof NotePair) {
            NotePair other = (NotePair) o;
            if (Objects.equals(first, other.first) && Objects.equals(second, other.second)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public final int hashCode() {
        // Computes 31 × hash(first) + hash(second); a null field hashes to 0.
        int hash = Objects.hashCode(first) * 31;
        return Objects.hashCode(second) + hash;
    }

    @Override
    public final String toString() {
        Object[] values = {first, second};
        String[] names;
        // The names come from splitting "a;b", so the text reads "NotePair[a=…, b=…]" with each
        // value's own toString.
        if ("a;b".length() == 0) {
            names = new String[0];
        } else {
            names = "a;b".split(";");
        }
        StringBuilder builder = new StringBuilder();
        builder.append(NotePair.class.getSimpleName());
        builder.append("[");
        for (int i = 0; i < names.length; i++) {
            builder.append(names[i]);
            builder.append("=");
            builder.append(values[i]);
            if (i != names.length - 1) {
                builder.append(", ");
            }
        }
        return builder.append("]").toString();
    }
}
