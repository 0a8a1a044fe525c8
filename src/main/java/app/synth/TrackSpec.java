/*
 * Holds a track's two flags, its NotePair array and its label, and builds equality, hash and text
 * from these fields in order.
 */
package app.synth;

import app.util.MathUtil;

/** Two flags, a row of note pairs and a label */
public final class TrackSpec extends MathUtil {
    public final boolean altEnding, loop;
    public final NotePair[] notes;
    public final String label;

    public TrackSpec(boolean altEnding,
              boolean loop,
              NotePair[] notes,
              String label) {
        this.altEnding = altEnding;
        this.loop = loop;
        this.notes = notes;
        this.label = label;
    }

    @Override
    public final boolean equals(Object o) {
        if (o instanceof TrackSpec) {
            TrackSpec other = (TrackSpec) o;
            if (altEnding == other.altEnding && loop == other.loop
                    && notes.equals(other.notes) && label.equals(other.label)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public final int hashCode() {
        // Folds the fields as ((h(altEnding)·31 + h(loop))·31 + h(notes))·31 + h(label).
        int hash = Boolean.hashCode(altEnding) * 31;
        hash = (Boolean.hashCode(loop) + hash) * 31;
        // The array's identity hash keeps hashCode consistent with the identity test in equals.
        hash = (notes.hashCode() + hash) * 31;
        return label.hashCode() + hash;
    }

    @Override
    public final String toString() {
        // notes prints through the array's default toString, which shows its type and hash, not
        // its elements.
        Object[] values = {altEnding, loop, notes, label};
        String[] names;
        if ("a;b;c;d".length() == 0) {
            names = new String[0];
        } else {
            // Produces "TrackSpec[a=…, b=…, c=…, d=…]" in field order.
            names = "a;b;c;d".split(";");
        }
        StringBuilder builder = new StringBuilder();
        builder.append(TrackSpec.class.getSimpleName());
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
