// Stand-in for androidx.core.graphics.ColorUtils (androidx core, served only as an AAR): the
// member the app calls, worked out on plain ARGB ints.
package androidx.core.graphics;

public final class ColorUtils {

    private ColorUtils() {
    }

    /** Mixes two colours channel by channel: ratio 0 gives color1, 1 gives color2. */
    public static int blendARGB(int color1, int color2, float ratio) {
        float inverse = 1f - ratio;
        float a = (color1 >>> 24) * inverse + (color2 >>> 24) * ratio;
        float r = ((color1 >> 16) & 0xff) * inverse + ((color2 >> 16) & 0xff) * ratio;
        float g = ((color1 >> 8) & 0xff) * inverse + ((color2 >> 8) & 0xff) * ratio;
        float b = (color1 & 0xff) * inverse + (color2 & 0xff) * ratio;
        return ((int) a << 24) | ((int) r << 16) | ((int) g << 8) | (int) b;
    }
}
