/*
 * Cleans captured 8 kHz mono PCM before Codec 2 encoding. prepare runs up to four steps in fixed
 * order: a high-pass filter, a trim to the speech window, gain normalisation, and alignment to
 * 320-sample frames capped at the note's frame limit. Trim and normalize both use per-20 ms block
 * RMS values and a threshold taken from the quietest tenth of blocks, so speech is judged against
 * the recording's own noise. Meter repeats the same filtering and block RMS step by step during
 * capture, so frames() can predict prepare's frame count without reprocessing the buffer.
 */
package nl.norlavo.wisp.voice;

import java.util.Arrays;

/**
 * Cleans captured 8 kHz speech before Codec 2 encodes it: removes rumble below the
 * voice band, trims dead time at both ends, compensates quiet microphones, and fits the
 * result to Codec 2's 40 ms frame boundary. All buffers are 16-bit PCM mono.
 */
public final class VoicePrep {

    /** Which clean-up stages to run. */
    public static final class Options {
        public final boolean highPass;
        public final boolean trim;
        public final boolean normalize;

        public Options(boolean highPass, boolean trim, boolean normalize) {
            this.highPass = highPass;
            this.trim = trim;
            this.normalize = normalize;
        }

        /**
         * VoiceAudio.Recording starts with this value until record replaces it.
         */
        public static final Options DEFAULT = new Options(true, true, true);
    }

    private static final int RATE = 8000;
    /**
     * 8000 samples/s × 0.04 s = 320 samples.
     */
    private static final int FRAME = 320;                               // 40 ms
    /**
     * 375 × 320 = 120000 samples, which is 15 s.
     */
    private static final int MAX_SAMPLES = VoiceNote.MAX_FRAMES * FRAME;
    private static final int BLOCK = RATE / 50;                         // 20 ms
    private static final int FADE = RATE / 100;                         // 10 ms
    /**
     * 1200 samples of context kept before the first speech block, and 2000 after the last.
     */
    private static final int KEEP_BEFORE = RATE * 3 / 20;               // 150 ms
    private static final int KEEP_AFTER = RATE / 4;                     // 250 ms
    private static final double HIGH_PASS_HZ = 120.0;
    // 0.7071 gives a maximally flat Butterworth response.
    private static final double BUTTERWORTH_Q = Math.sqrt(0.5);
    private static final double RATE_HZ = RATE;
    private static final double MIN_SPEECH_RMS = 100.0;                 // ~ -50 dBFS
    private static final double SPEECH_OVER_FLOOR = 3.16;               // ~ +10 dB
    private static final double FLOOR_PERCENTILE = 0.10;
    /** ~ -20 dBFS. */
    private static final double TARGET_RMS = 3277.0;
    private static final double MAX_GAIN = 10.0;                        // +20 dB cap
    private static final double MAX_PEAK = 29204.0;                    // ~ -1 dBFS

    private VoicePrep() { }

    /** Apply the selected stages and return a FRAME-aligned signed-16 mono buffer. */
    public static short[] prepare(short[] src, Options options) {
        // An empty input returns at once, before any stage runs.
        if (src.length == 0) return new short[0];
        // Cloning keeps the caller's array unchanged, because normalize scales in place.
        short[] work = options.highPass ? highPass(src) : src.clone();
        if (options.trim) work = trim(work);
        if (options.normalize) normalize(work);
        // The input length caps the padding, so the output is never longer than the recording.
        return align(work, src.length);
    }

    /** Biquad high-pass (RBJ cookbook) at {@link #HIGH_PASS_HZ}. */
    static short[] highPass(short[] src) {
        // One filter instance for the whole buffer, so its state carries from each sample to the
        // next.
        HighPass filter = new HighPass();
        short[] out = new short[src.length];
        for (int i = 0; i < src.length; i++) out[i] = filter.next(src[i]);
        return out;
    }

    /** Keep the speech window, widened by context and faded at the new edges. */
    static short[] trim(short[] src) {
        int[] window = speechBounds(blockRms(src), src.length);
        // A null window means no block reached the threshold, and the buffer is returned
        // untrimmed.
        if (window == null) return src;
        short[] out = Arrays.copyOfRange(src, window[0], window[1]);
        // The fade is capped at half the window so the two ramps never overlap. With 80 samples,
        // out[0] is scaled by 0 and out[79] by 79/80, and the tail mirrors this.
        int fade = Math.min(FADE, out.length / 2);
        for (int i = 0; i < fade; i++) {
            out[i] = (short) Math.round(out[i] * (double) i / fade);
            out[out.length - 1 - i] = (short) Math.round(out[out.length - 1 - i] * (double) i / fade);
        }
        return out;
    }

    /** Raise a quiet voice toward {@link #TARGET_RMS}, capped by {@link #MAX_GAIN}. */
    static void normalize(short[] buf) {
        double[] blocks = blockRms(buf);
        double noiseFloor = speechThreshold(blocks);
        double sumSquares = 0;
        long speechSamples = 0;
        for (int b = 0; b < blocks.length; b++) {
            if (blocks[b] < noiseFloor) continue;          // gain belongs to speech alone
            for (int i = b * BLOCK, end = Math.min(buf.length, (b + 1) * BLOCK);
                    i < end; i++) {
                sumSquares += (double) buf[i] * buf[i];
                speechSamples++;
            }
        }
        // Any speech block has an RMS of at least 100, so peak is above zero here and peakGain is
        // finite.
        if (speechSamples == 0) return;                     // no speech: leave as is
        int peak = 0;
        for (short sample : buf) peak = Math.max(peak, Math.abs(sample));

        double speechRms = Math.sqrt(sumSquares / speechSamples);
        // Lift quiet speech, but never clip it; only a peak above MAX_PEAK attenuates.
        double peakGain = MAX_PEAK / peak;
        // Example: with speechRms 500 and peak 5000, the target gain is 6.55, peakGain is 5.84 and
        // the final gain is 5.84. Loud speech below MAX_PEAK gets gain 1. A peak of 32767 gives
        // 0.891, which attenuates.
        double gain = Math.max(Math.min(Math.min(TARGET_RMS / speechRms, MAX_GAIN), peakGain),
                Math.min(1.0, peakGain));
        // Nothing to scale.
        if (gain == 1.0) return;
        for (int i = 0; i < buf.length; i++) {
            buf[i] = clamp(Math.round(buf[i] * gain));
        }
    }

    /**
     * Zero-pads to the next frame boundary, or cuts to whole frames when padding would pass the
     * limit.
     */
    static short[] align(short[] buf, int originalSamples) {
        int padded = alignedLength(buf.length, originalSamples);
        return padded == buf.length ? buf : Arrays.copyOf(buf, padded);
    }

    private static int alignedLength(int samples, int originalSamples) {
        int limit = Math.min(originalSamples, MAX_SAMPLES);
        // Example: 1000 samples of 5000 pad to 1280. 1000 of 1000 give 960. 130000 of 130000 give
        // 120000.
        int padded = ((samples + FRAME - 1) / FRAME) * FRAME;
        if (padded <= limit) return padded;
        // Padding would pass the limit; round down to whole frames instead.
        return (Math.min(samples, limit) / FRAME) * FRAME;
    }

    /**
     * Returns the sample range [start, end) of the first through last speech block, widened by the
     * context and clamped to the buffer.
     */
    private static int[] speechBounds(double[] blocks, int sampleCount) {
        double threshold = speechThreshold(blocks);
        int first = -1;
        int last = -1;
        for (int b = 0; b < blocks.length; b++)
            if (blocks[b] >= threshold) {
                if (first < 0) first = b;
                last = b;
            }
        if (first < 0) return null;
        return new int[] {
                Math.max(0, first * BLOCK - KEEP_BEFORE),
                Math.min(sampleCount, (last + 1) * BLOCK + KEEP_AFTER) };
    }

    private static double[] blockRms(short[] buf) {
        // Rounds the block count up, so a short last block averages over its own length.
        int n = (buf.length + BLOCK - 1) / BLOCK;
        double[] rms = new double[n];
        for (int b = 0; b < n; b++) {
            int lo = b * BLOCK;
            int hi = Math.min(buf.length, lo + BLOCK);
            double sum = 0;
            for (int i = lo; i < hi; i++) sum += (double) buf[i] * buf[i];
            rms[b] = Math.sqrt(sum / (hi - lo));
        }
        return rms;
    }

    private static double speechThreshold(double[] blocks) {
        // With no blocks, no block can count as speech.
        if (blocks.length == 0) return Double.POSITIVE_INFINITY;
        double[] sorted = blocks.clone();
        Arrays.sort(sorted);
        // With 50 blocks, index 4 is taken as the floor. The threshold is 3.16 times that floor,
        // but at least 100.
        double floor = sorted[(int) ((sorted.length - 1) * FLOOR_PERCENTILE)];
        return Math.max(floor * SPEECH_OVER_FLOOR, MIN_SPEECH_RMS);
    }

    private static short clamp(double v) {
        return (short) Math.max(Short.MIN_VALUE, Math.min(Short.MAX_VALUE, Math.round(v)));
    }

    /** Incremental analysis of audio as it is recorded. */
    public static final class Meter {
        private final Options options;
        private final HighPass filter = new HighPass();
        private double[] blocks = new double[64];
        private int count;
        private int partialLength;
        private double partialSum;
        private int length;

        public Meter(Options options) { this.options = options; }

        /**
         * Block sums carry over between calls, so block edges do not depend on how the caller
         * splits its reads.
         */
        public void add(short[] src, int count) {
            for (int j = 0; j < count; j++) {
                short sample = options.highPass ? filter.next(src[j]) : src[j];
                partialSum += (double) sample * sample;
                partialLength++;
                if (partialLength == BLOCK) {
                    // Doubles the capacity when full, starting from 64 blocks.
                    if (this.count == blocks.length) blocks = Arrays.copyOf(blocks, this.count * 2);
                    blocks[this.count++] = Math.sqrt(partialSum / BLOCK);
                    partialSum = 0;
                    partialLength = 0;
                }
            }
            length += count;
        }

        public int frames() {
            if (length == 0) return 0;
            int payload = length;
            if (options.trim) {
                int[] window = speechBounds(rms(), length);
                if (window != null) payload = window[1] - window[0];
            }
            // Takes the same alignment path as prepare, with the total recorded length as the cap.
            return alignedLength(payload, length) / FRAME;
        }

        public boolean heardSpeech() {
            return length > 0 && speechBounds(rms(), length) != null;
        }

        private double[] rms() {
            // Adds the unfinished block, as blockRms does for a short last block, so the two
            // results match.
            if (partialLength == 0) return Arrays.copyOf(blocks, count);
            double[] out = Arrays.copyOf(blocks, count + 1);
            out[count] = Math.sqrt(partialSum / partialLength);
            return out;
        }
    }

    /** RBJ cookbook second-order high-pass; one instance per stream. */
    private static final class HighPass {
        private static final double W0 = 2.0 * Math.PI * HIGH_PASS_HZ / RATE_HZ;
        private static final double COS = Math.cos(W0);
        private static final double ALPHA =
                Math.sin(W0) / (2.0 * BUTTERWORTH_Q);
        private static final double A0 = 1.0 + ALPHA;
        /**
         * Coefficients are computed once and divided by A0, so next needs no division.
         */
        private static final double B0 = (1.0 + COS) / 2.0 / A0;
        private static final double B1 = -(1.0 + COS) / A0;
        private static final double B2 = B0;
        private static final double A1 = -2.0 * COS / A0;
        private static final double A2 = (1.0 - ALPHA) / A0;

        private double x1, x2, y1, y2;

        short next(short sample) {
            double x0 = sample;
            // Direct form I, using the last two inputs and outputs.
            double y0 = B0 * x0 + B1 * x1 + B2 * x2 - A1 * y1 - A2 * y2;
            x2 = x1;
            x1 = x0;
            y2 = y1;
            y1 = y0;
            return clamp(y0);
        }
    }
}
