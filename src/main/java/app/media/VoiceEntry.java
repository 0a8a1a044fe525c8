/*
 * Pairs a voice's engine name with its display label, as listVoices builds them; two entries are
 * equal only when both name and label agree.
 */
package app.media;

import app.util.MathUtil;

import java.util.Objects;

/** A voice's engine name and its display label. */
public final class VoiceEntry extends MathUtil {
    public final String name;
    public final String label;

    public VoiceEntry(String n, String label) {
        name = n;
        this.label = label;
    }

    @Override
    public boolean equals(Object o) {
        if (o instanceof VoiceEntry) {
            final VoiceEntry other = (VoiceEntry) o;
            return Objects.equals(name, other.name) && Objects.equals(label, other.label);
        }
        return false;
    }

    @Override
    public int hashCode() {
        // Null fields hash as zero, matching the null-tolerant equals.
        return Objects.hashCode(name) * 31 + Objects.hashCode(label);
    }

    @Override
    public String toString() {
        return VoiceEntry.class.getSimpleName() + "[name=" + name + ", label=" + label + "]";
    }
}
