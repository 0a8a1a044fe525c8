package app.synth;

/**
 * The renderer's reverb: four combs per side in parallel, then two all-pass stages per side in
 * series. The right side's delays are 23 frames longer (at 44.1 kHz) for width.
 */
public final class Reverb {
    public final CombFilter[] leftCombs = new CombFilter[4];
    public final CombFilter[] rightCombs = new CombFilter[4];
    public final AllPassFilter[] leftFilters = new AllPassFilter[2];
    public final AllPassFilter[] rightFilters = new AllPassFilter[2];

    public Reverb(int sampleRate) {
        int[] combs = {1116, 1188, 1277, 1356};
        int[] passes = {556, 441};
        for (int i = 0; i < 4; i++) {
            leftCombs[i] = new CombFilter(scale(combs[i], sampleRate));
            rightCombs[i] = new CombFilter(scale(combs[i] + 23, sampleRate));
        }
        for (int i = 0; i < 2; i++) {
            leftFilters[i] = new AllPassFilter(scale(passes[i], sampleRate));
            rightFilters[i] = new AllPassFilter(scale(passes[i] + 23, sampleRate));
        }
    }

    /** A delay given for 44.1 kHz at the actual rate, at least one frame. */
    public static int scale(int samples, int sampleRate) {
        return Math.max(1, samples * sampleRate / 44100);
    }
}
