/*
 * Immutable value holder for four ints and a flag. Its equals, hashCode and toString are all built
 * from the same five fields, so equal objects hash alike.
 */
package nl.norlavo.wisp.ui;

import app.util.MathUtil;

public final class SoundPillConfig extends MathUtil {

    public final int first;

    public final int second;

    public final int third;

    public final int fourth;

    public final boolean enabled;

    public SoundPillConfig(boolean enabled, int first, int second, int third, int fourth) {
        this.first = first;
        this.second = second;
        this.third = third;
        this.fourth = fourth;
        this.enabled = enabled;
    }

    @Override
    public final boolean equals(Object other) {
        if (!(other instanceof SoundPillConfig)) {
            return false;
        }
        SoundPillConfig o = (SoundPillConfig) other;
        return this.enabled == o.enabled && this.first == o.first && this.second == o.second && this.third == o.third && this.fourth == o.fourth;
    }

    @Override
    public final int hashCode() {
        // 1231 and 1237 are the values Boolean.hashCode uses, and each int field is folded in with
        // the multiplier 31.
        int result = enabled ? 1231 : 1237;
        result = 31 * result + first;
        result = 31 * result + second;
        result = 31 * result + third;
        return 31 * result + fourth;
    }

    @Override
    public final String toString() {
        // The labels are in the same order as vals below, and both are read by the same index, so
        // the two must stay aligned.
        String props = "a;b;c;d;e";
        Object[] vals = new Object[] {Integer.valueOf(this.first), Integer.valueOf(this.second), Integer.valueOf(this.third), Integer.valueOf(this.fourth), Boolean.valueOf(this.enabled)};
        String[] names;
        if (props.length() == 0) {
            names = new String[0];
        } else {
            names = props.split(";");
        }
        
        StringBuilder sb = new StringBuilder();
        sb.append(SoundPillConfig.class.getSimpleName());
        sb.append("[");
        // Example: first 1, second 2, third 3, fourth 4 and enabled true print
        // SoundPillConfig[a=1, b=2, c=3, d=4, e=true], with no separator after the last pair.
        for (int i = 0; i < names.length; ++i) {
            String name = names[i];
            Object value = vals[i];
            sb.append(name);
            sb.append("=");
            sb.append(value);
            if (i != names.length - 1) {
                sb.append(", ");
            }
        }
        sb.append("]");
        return sb.toString();
    }
}
