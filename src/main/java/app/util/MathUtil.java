package app.util;

import android.content.Context;
import app.synth.NotePair;
import app.synth.ScaleKey;
import java.util.List;

/**
 * Small shared helpers: the one-pole step {@code (a - b) * t + c} under the names the voices use,
 * string joining, list building and preference reads. Value classes extend it as their base.
 */
public abstract class MathUtil {

    /** {@code (target - from) * amount + base}: a one-pole step or a linear blend. */
    public static float smooth(float target, float from, float amount, float base) {
        return (target - from) * amount + base;
    }

    public static float interpolate(float target, float from, float amount, float base) {
        return smooth(target, from, amount, base);
    }

    public static float lerp(float target, float from, float amount, float base) {
        return smooth(target, from, amount, base);
    }

    public static float onePole(float target, float from, float amount, float base) {
        return smooth(target, from, amount, base);
    }

    public static float diffMulAdd(float target, float from, float amount, float base) {
        return smooth(target, from, amount, base);
    }

    /** {@code a * b + c + d}. */
    public static long mulAdd(long a, long b, long c, long d) {
        return a * b + c + d;
    }

    /** Adds the item and returns the next index. */
    public static int addAndAdvance(Object item, List list, Object same, int index, int step) {
        list.add(item);
        return index + step;
    }

    /** Adds the item unless it is null, and returns the next index. */
    public static int addNonNull(Object item, List list, Object same, int index, int step) {
        if (item != null) list.add(item);
        return index + step;
    }

    /** The parts as one string. */
    public static String concat(Object... parts) {
        StringBuilder out = new StringBuilder();
        for (Object part : parts) out.append(part);
        return out.toString();
    }

    public static String join(Object... parts) {
        return concat(parts);
    }

    public static String format(Object... parts) {
        return concat(parts);
    }

    public static String concatInt(String text, int value) {
        return text + value;
    }

    public static String joinInt(String text, int value) {
        return text + value;
    }

    public static String joinWith(String first, String separator, String second) {
        return first + separator + second;
    }

    public static StringBuilder startBuilder(String first, String second) {
        return new StringBuilder(first).append(second);
    }

    /** The message of a coded error. */
    public static String describe(int code) {
        return "Error " + code;
    }

    /** A boolean from the named preferences file. */
    public static boolean getBooleanPref(Context context, String name, int mode, String key, boolean fallback) {
        return context.getSharedPreferences(name, mode).getBoolean(key, fallback);
    }

    public static boolean getPrefBoolean(Context context, String name, int mode, String key, boolean fallback) {
        return getBooleanPref(context, name, mode, key, fallback);
    }

    public static boolean readBoolean(Context context, String name, int mode, String key, boolean fallback) {
        return getBooleanPref(context, name, mode, key, fallback);
    }

    /** A chord pair that holds one chord for the whole bar. */
    public static NotePair notePair(int[] tones, int root) {
        return new NotePair(new ScaleKey(tones, root), null);
    }
}
