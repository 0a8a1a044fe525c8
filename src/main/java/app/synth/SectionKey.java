/*
 * Pairs a major or minor flag with a chord array. equals and hashCode use the array's own equals
 * and hashCode, which go by identity, so two keys match only when they hold the same array object,
 * not merely equal chords.
 */
package app.synth;

import app.util.MathUtil;

/**
 * A section's key: its mode and the chords it moves through.
 */
public final class SectionKey extends MathUtil {
    public final boolean major;
    public final ScaleKey[] chords;

    /**
     * The varargs array is stored as given, so a caller passing an array keeps sharing it with
     * this key.
     */
    public SectionKey(boolean major, ScaleKey... chords) {
        this.major = major;
        this.chords = chords;
    }

    @Override
    public final boolean equals(Object o) {
        if (o instanceof SectionKey) {
            SectionKey other = (SectionKey) o;
            if (major == other.major && chords.equals(other.chords)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public final int hashCode() {
        return chords.hashCode() + Boolean.hashCode(major) * 31;
    }

    @Override
    public final String toString() {
        // The result shows the flag and then the chord array's identity string, not the chords
        // themselves.
        Object[] values = {major, chords};
        String[] names = "a;b".length() == 0 ? new String[0] : "a;b".split(";");
        StringBuilder builder = new StringBuilder();
        builder.append(SectionKey.class.getSimpleName());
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
