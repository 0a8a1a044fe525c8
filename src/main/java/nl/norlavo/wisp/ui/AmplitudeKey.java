/*
 * Immutable pair of a float sample array and a long timestamp, with value-style equals, hashCode
 * and toString so it can serve as a map or set key.
 */
package nl.norlavo.wisp.ui;

import java.util.Objects;

import app.util.MathUtil;

// Value holder: samples plus a timestamp.
public final class AmplitudeKey extends MathUtil {
    public final long timestamp;
    public final float[] samples;

    public AmplitudeKey(float[] samples, long timestamp) {
        this.samples = samples;
        this.timestamp = timestamp;
    }

    @Override
    public boolean equals(Object p) {
        if (!(p instanceof AmplitudeKey)) return false;
        AmplitudeKey k2 = (AmplitudeKey) p;
        // Objects.equals on arrays falls back to the array's own equals, so the samples part
        // matches only when both keys hold the same array instance.
        return timestamp == k2.timestamp && Objects.equals(samples, k2.samples);
    }

    @Override
    public int hashCode() {
        // Built from the same two parts as equals, so keys that are equal always hash alike.
        return Long.hashCode(timestamp) * 31 + Objects.hashCode(samples);
    }

    @Override
    public String toString() {
        String names = "a;b";
        Long second = timestamp;
        Object a0 = samples;
        // Values are listed in the same order as the names in "a;b", so index 0 pairs "a" with
        // samples and index 1 pairs "b" with timestamp.
        Object[] values = new Object[]{a0, second};
        String[] arr;
        if (names.length() == 0) {
            arr = new String[0];
        } else {
            arr = names.split(";");
        }
        StringBuilder sb = new StringBuilder();
        sb.append(AmplitudeKey.class.getSimpleName()).append("[");
        int i = 0;
        while (i < arr.length) {
            // For timestamp 42 this yields "AmplitudeKey[a=" plus the array's default string form,
            // then ", b=42]".
            sb.append(arr[i]).append("=").append(values[i]);
            if (i != arr.length - 1) sb.append(", ");
            i++;
        }
        sb.append("]");
        return sb.toString();
    }
}
