package app.util;

/**
 * Helpers for the enums that the code keeps as plain ints. Such a value is its constant's ordinal
 * plus one, so 0 stands for "no constant" (null) and the first constant is 1; the constants of an
 * n-valued enum are 1..n.
 */
public final class ActionKind {

    /** The names of the camera's internal states, in order (constant 1 is INITIALIZED). */
    private static final String[] CAMERA_STATES = {
        "INITIALIZED", "PENDING_OPEN", "CLOSING", "REOPENING_QUIRK", "REOPENING", "OPENING",
        "OPENED", "CONFIGURED", "RELEASING", "RELEASED"
    };

    private ActionKind() {
    }

    /** The ordinal of a constant: value - 1. 0 (no constant) throws NullPointerException. */
    public static int ordinal(int value) {
        if (value == 0) {
            throw null;
        }
        return value - 1;
    }

    public static int indexOf(int value) {
        return ordinal(value);
    }

    public static int kindOf(int value) {
        return ordinal(value);
    }

    public static int codeOf(int value) {
        return ordinal(value);
    }

    public static int fromCode(int value) {
        return ordinal(value);
    }

    public static int stateOf(int value) {
        return ordinal(value);
    }

    public static int classify(int value) {
        return ordinal(value);
    }

    public static int kindOfProblem(int value) {
        return ordinal(value);
    }

    public static int setupState(int value) {
        return ordinal(value);
    }

    /** All constants of an enum with {@code count} values: 1..count. */
    public static int[] codes(int count) {
        int[] values = new int[count];
        for (int i = 0; i < count; i++) {
            values[i] = i + 1;
        }
        return values;
    }

    public static int[] values(int count) {
        return codes(count);
    }

    public static int[] ordinals(int count) {
        return codes(count);
    }

    public static int[] lookup(int count) {
        return codes(count);
    }

    /** The name of a camera internal state; 0 gives "null". */
    public static String name(int value) {
        return value == 0 ? "null" : CAMERA_STATES[value - 1];
    }

    public static String concat(String first, Object second) {
        return first + second;
    }

    public static String join(int value, String prefix, String suffix) {
        return prefix + value + suffix;
    }
}
