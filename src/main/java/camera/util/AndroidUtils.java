package camera.util;

import java.util.Locale;

/** The time label and the amplitude bars of a voice note. */
public final class AndroidUtils {
    /** Bars in a voice note's waveform, as many as its placeholder shows. */
    public static final int BARS = 32;

    private AndroidUtils() {
    }

    /** A duration as minutes and seconds, rounded down: 75000 ms gives "1:15". */
    public static String formatDuration(long ms) {
        long seconds = Math.max(0L, ms) / 1000L;
        return seconds / 60L + ":" + String.format(Locale.ROOT, "%02d", seconds % 60L);
    }

    /**
     * The loudness of a clip as BARS levels from 0 to 1: the RMS of each equal slice, relative to
     * the loudest slice. A silent or empty clip gives all zeros.
     */
    public static float[] computeWaveform(short[] samples) {
        float[] bars = new float[BARS];
        int length = samples == null ? 0 : samples.length;
        float loudest = 0f;
        for (int bar = 0; bar < BARS; bar++) {
            int from = (int) ((long) bar * length / BARS);
            int to = (int) ((long) (bar + 1) * length / BARS);
            double sum = 0;
            for (int i = from; i < to; i++) {
                sum += (double) samples[i] * samples[i];
            }
            bars[bar] = to > from ? (float) Math.sqrt(sum / (to - from)) : 0f;
            loudest = Math.max(loudest, bars[bar]);
        }
        if (loudest > 0f) {
            for (int bar = 0; bar < BARS; bar++) {
                bars[bar] /= loudest;
            }
        }
        return bars;
    }
}
