/*
 * Key value made of kind, stamp and label, with equality, hashing and a readable form over those
 * three fields.
 */
package app.session;

import app.records.RecordBase;

import java.util.Objects;

public final class CompositeKey extends RecordBase {
    public final int kind;
    public final String label;
    public final long stamp;

    public CompositeKey(int kind, long stamp, String label) {
        this.kind = kind;
        this.label = label;
        this.stamp = stamp;
    }

    @Override
    public final boolean equals(Object object) {
        if (object instanceof CompositeKey) {
            CompositeKey compositeKey = (CompositeKey) object;
            // label may be null; Objects.equals treats two null labels as equal.
            return this.kind == compositeKey.kind && this.stamp == compositeKey.stamp && Objects.equals(this.label, compositeKey.label);
        }
        return false;
    }

    @Override
    public final int hashCode() {
        // Equal keys give equal hashes: ((kind*31) + Long.hashCode(stamp))*31 plus the label's
        // hash, where a null label adds 0.
        return Objects.hashCode(this.label) + ((Long.hashCode(this.stamp) + (this.kind * 31)) * 31);
    }

    @Override
    public final String toString() {
        String[] names;
        Integer kindValue = Integer.valueOf(this.kind);
        Long stampValue = Long.valueOf(this.stamp);
        Object[] values = new Object[]{kindValue, this.label, stampValue};
        if ("a;b;c".length() != 0) {
            // The three names pair by position with values, so kind 2, label home and stamp 100
            // print as CompositeKey[a=2, b=home, c=100].
            names = "a;b;c".split(";");
        } else {
            names = new String[0];
        }
        StringBuilder sb = new StringBuilder();
        sb.append(CompositeKey.class.getSimpleName());
        sb.append("[");
        for (int i = 0; i < names.length; i++) {
            sb.append(names[i]);
            sb.append("=");
            sb.append(values[i]);
            if (i != names.length - 1) {
                sb.append(", ");
            }
        }
        sb.append("]");
        return sb.toString();
    }
}
