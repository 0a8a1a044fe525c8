/*
 * Holds a phrase's pitch and duration arrays with value semantics: equals compares both arrays
 * element by element, so keys built from different arrays with the same numbers match.
 */
package app.synth;

import app.util.MathUtil;
import java.util.Arrays;

/**
 * A phrase: its pitch positions and the duration of each.
 */
public final class PhraseKey extends MathUtil {
    public final int[] pitches, durations;

    public PhraseKey(int[] pitches, int[] durations) {
        this.pitches = pitches;
        this.durations = durations;
    }

    @Override
    public final boolean equals(Object o) {
        if (o instanceof PhraseKey) {
            PhraseKey other = (PhraseKey) o;
            if (Arrays.equals(pitches, other.pitches) && Arrays.equals(durations, other.durations)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public final int hashCode() {
        // Both hashes come from array contents, which keeps hashCode consistent with equals; a
        // null array hashes to 0.
        return Arrays.hashCode(durations) + Arrays.hashCode(pitches) * 31;
    }

    @Override
    public final String toString() {
        Object[] values = {pitches, durations};
        // The string splits into the labels a and b, which are paired by index with values. Each
        // array is appended through its Object string, so the text shows array identity rather
        // than the numbers.
        String[] names = "a;b".length() == 0 ? new String[0] : "a;b".split(";");
        StringBuilder builder = new StringBuilder();
        builder.append(PhraseKey.class.getSimpleName());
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
