/*
 * Reports whether text is right to left from its first strongly directional character within a
 * leading count. It returns the stored default when no such character is found or heuristic is
 * null; apart from that null check, heuristic is not used.
 */
package app.delegate;

public final class TextDirectionHelper {
    public final Object heuristic;
    public boolean defaultValue;

    public TextDirectionHelper(Object heuristic, boolean defaultValue) {
        this.heuristic = heuristic;
        this.defaultValue = defaultValue;
    }

    public boolean isRtl(int count, CharSequence charSequence) {
        // A zero count scans nothing and yields the default.
        if (charSequence == null || count < 0 || charSequence.length() - count < 0) {
            throw new IllegalArgumentException();
        }
        Object algorithm = this.heuristic;
        if (algorithm == null) {
            return getDefaultValue();
        }
        algorithm.getClass();
        // 0 = strong RTL found, 1 = strong LTR found, 2 = nothing decisive yet
        int state = 2;
        int index = 0;
        while (index < count && state == 2) {
            // Codes are Character directionality values: 0, 14 and 15 are left-to-right kinds, and
            // 1, 2, 16 and 17 are right-to-left. Others, such as digits and spaces, keep the scan
            // going, so "12 abc" yields false at 'a'.
            byte directionality = Character.getDirectionality(charSequence.charAt(index));
            if (directionality == 0) {
                state = 1;
            } else if (directionality == 1 || directionality == 2) {
                state = 0;
            } else {
                switch (directionality) {
                    case 14:
                    case 15:
                        state = 1;
                        break;
                    case 16:
                    case 17:
                        state = 0;
                        break;
                    default:
                        state = 2;
                        break;
                }
            }
            index++;
        }
        return state != 0 ? state != 1 ? getDefaultValue() : false : true;
    }

    public boolean getDefaultValue() {
        return this.defaultValue;
    }
}
