/*
 * Describes a chord as a root plus an interval array whose second entry is read as the third.
 * equals compares the root and the array reference, because Objects.equals on arrays is identity.
 * So chords built from the same shared PatternTables2 array in StepPattern.stateAt compare equal,
 * while copies holding the same numbers do not.
 */
package app.synth;

import app.util.MathUtil;
import java.util.Objects;

/**
 * A chord: its root and its pitches, {@code pitches[1]} being the third.
 */
public final class ScaleKey extends MathUtil {
    public final int root;
    public final int[] pitches;

    public ScaleKey(int[] pitches, int root) {
        this.root = root;
        this.pitches = pitches;
    }

    /**
     * The array needs at least two entries, or this throws ArrayIndexOutOfBoundsException.
     */
    public final boolean hasMinorThird() { return pitches[1] == 3; }

    /** A major third with a minor seventh among the pitches. */
    public final boolean hasDominantSeventh() {
        if (pitches[1] != 4) return false;
        // floorMod folds octaves and negatives onto 0..11, so 10, 22 and -2 all count; {0, 4, 7,
        // 10} passes and {0, 4, 7, 11} does not.
        for (int pitch : pitches) if (Math.floorMod(pitch, 12) == 10) return true;
        return false;
    }

    @Override
    public final boolean equals(Object o) {
        if (o instanceof ScaleKey) {
            ScaleKey other = (ScaleKey) o;
            if (root == other.root && Objects.equals(pitches, other.pitches)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public final int hashCode() {
        return Objects.hashCode(pitches) + root * 31;
    }

    @Override
    public final String toString() {
        Object[] values = {root, pitches};
        String[] names = "a;b".length() == 0 ? new String[0] : "a;b".split(";");
        StringBuilder builder = new StringBuilder();
        builder.append(ScaleKey.class.getSimpleName());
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
