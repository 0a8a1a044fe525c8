/*
 * Value key made of a name and two ints, with equality, hashing and a text form over all three
 * fields.
 */
package nl.norlavo.wisp.ui;

import java.util.Objects;

import app.util.MathUtil;

public final class ThreeFieldKey extends MathUtil {

    public final String name;
    public final int first;
    public final int second;

    public ThreeFieldKey(int i, int i2, String str) {
        this.name = str;
        this.first = i;
        this.second = i2;
    }

    @Override
    public final boolean equals(final Object obj) {
        if (obj instanceof ThreeFieldKey) {
            final ThreeFieldKey threeFieldKey = (ThreeFieldKey) obj;
            // The names are compared with Objects.equals, so two null names count as equal.
            if (this.first == threeFieldKey.first && this.second == threeFieldKey.second && Objects.equals(this.name, threeFieldKey.name)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public final int hashCode() {
        // Hash is hash(name) + (first * 31 + second) * 31, with 0 for a null name, wrapping on int
        // overflow; e.g. null, 1, 2 gives (31 + 2) * 31 = 1023.
        return Objects.hashCode(this.name) + ((this.first * 31) + this.second) * 31;
    }

    @Override
    public final String toString() {
        final Integer value = this.first;
        final Integer value2 = this.second;
        final Object[] values = {this.name, value, value2};
        // Splitting "a;b;c" gives three labels matched by index to name, first and second, e.g.
        // ThreeFieldKey[a=x, b=1, c=2].
        final String[] names = "a;b;c".length() == 0 ? new String[0] : "a;b;c".split(";");
        final StringBuilder sb = new StringBuilder();
        sb.append(ThreeFieldKey.class.getSimpleName());
        sb.append("[");
        for (int i = 0; i < names.length; ++i) {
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
