/*
 * Cleans up recorded 8 kHz 16-bit audio before encoding and provides the speech detection that it
 * shares with VoiceRecorder. preprocess can high-pass filter the audio, trim it to the detected
 * speech with padding and short fades, and adjust its gain toward a target loudness. It then sets
 * the length to whole 320-sample frames. Speech is judged per 160-sample block by comparing the
 * block's RMS with a threshold taken from the quietest blocks.
 */
package app.voice;

import java.util.Arrays;

public abstract class AudioProcessor {

    private static final int SAMPLE_RATE = 8000;
    private static final int FRAME_SAMPLES = 320;
    private static final int MAXIMUM_SAMPLES = 120000;

    private static final int NORMALIZATION_THRESHOLD_PERCENTILE = 10;
    // Minimum RMS to consider a block to be speech.
    private static final short MINIMUM_RMS_SHORT = 100;
    // RMS to target when gain adjusting.
    private static final double RMS_SHORT_TARGET = 3277.0;

    // Padding of 150 ms before speech.
    private static final int FRONT_PADDING_SAMPLES = SAMPLE_RATE * 150 / 1000;
    // Padding of 250 ms after speech.
    private static final int BACK_PADDING_SAMPLES = SAMPLE_RATE * 250 / 1000;
    // Linear fade in/out period of 10 ms.
    private static final int FADE_SAMPLES = SAMPLE_RATE * 10 / 1000;

    /**
     * Used by HighPassFilter as its Q.
     */
    public static final double sqrtHalf = Math.sqrt(0.5);

    /**
     * 160 samples, which is 20 ms; this is the unit for every RMS level here and in LevelMeter.
     */
    public static final int BLOCK_SAMPLES = SAMPLE_RATE * 20 / 1000;

    // Calculates the root-mean-square (RMS) per block of samples (rounded up).
    public static double[] blockRms(short[] samples) {
        // Block count rounded up: 500 samples give (500 + 159) / 160 = 4 blocks, the last holding
        // 20 samples, and no samples give no blocks.
        double[] blocks = new double[(samples.length + BLOCK_SAMPLES - 1) / BLOCK_SAMPLES];
        for (int index = 0; index < blocks.length; index++) {
            double sum = 0;
            int end = Math.min(samples.length, (index + 1) * BLOCK_SAMPLES);
            for (int i = index * BLOCK_SAMPLES; i < end; i++) {
                sum += samples[i] * (double) samples[i];
            }
            // Dividing by the block's real length keeps a short last block from reading quieter;
            // the 20-sample block above is divided by 20, not 160.
            blocks[index] = Math.sqrt(sum / (end - index * BLOCK_SAMPLES));
        }
        return blocks;
    }

    public static short[] preprocess(short[] samples, ConversationEvent options) {
        if (samples.length == 0) {
            return new short[0];
        }

        short[] result;
        if (options.highPass) {
            HighPassFilter filter = new HighPassFilter();
            result = new short[samples.length];
            for (int i = 0; i < samples.length; i++) {
                result[i] = filter.process(samples[i]);
            }
        } else {
            // Copied so the fades and gain below never change the caller's array.
            result = samples.clone();
        }
        if (options.trim) {
            double[] rms = blockRms(result);
            int[] range = findSpeechRange(rms, result.length);
            // When no block reaches the threshold, the audio is kept whole.
            if (range != null) {
                result = Arrays.copyOfRange(result, range[0], range[1]);
                // The fade is up to 80 samples (10 ms) at each end, but at most half the length,
                // so the two ramps never overlap; a 100-sample clip fades over 50.
                int fade = Math.min(FADE_SAMPLES, result.length / 2);
                for (int i = 0; i < fade; i++) {
                    // Sample i is scaled by i / fade, so the first and last samples become zero.
                    result[i] = (short) Math.round(result[i] * i / (double) fade);
                    result[result.length - 1 - i] = (short) Math.round(result[result.length - 1 - i] * i / (double) fade);
                }
            }
        }
        if (options.normalize) {
            double[] rms = blockRms(result);
            double threshold = speechThreshold(rms);

            // Calculate the maximum amplification without clipping, and only amplify that much.
            int peak = 0;
            for (int i = 0; i < result.length; i++) {
                peak = Math.max(peak, Math.abs(result[i]));
            }
            double sum = 0;
            long count = 0;
            for (int block = 0; block < rms.length; block++) {
                // Only blocks judged as speech count toward the loudness average, so pauses don't
                // push the gain up.
                if (rms[block] >= threshold) {
                    for (int i = block * BLOCK_SAMPLES; i < Math.min(result.length, (block + 1) * BLOCK_SAMPLES); i++) {
                        sum += result[i] * (double) result[i];
                        count++;
                    }
                }
            }

            if (count != 0) {
                double average = Math.sqrt(sum / count);
                double maximumGain = 29204.0 / peak;
                // Aims for an RMS of 3277, with at most a 10x boost and never past the gain that
                // takes the peak to 29204. Audio is reduced only when its peak is above 29204.
                // Examples: average 1000 with peak 5000 gives 3.277; average 500 with peak 20000
                // is capped at 1.46; average 5000 with peak 10000 stays at 1; a peak of 32000
                // gives about 0.913.
                double gain = Math.max(Math.min(Math.min(RMS_SHORT_TARGET / average, 10),
                        maximumGain), Math.min(1, maximumGain));
                if (gain != 1) {
                    for (int i = 0; i < result.length; i++) {
                        // Clamped to the short range before the cast, so a boosted value can't
                        // wrap around.
                        result[i] = (short) Math.max(Short.MIN_VALUE,
                                Math.min(Short.MAX_VALUE, Math.round((double) Math.round(result[i] * gain))));
                    }
                }
            }
        }
        // Limited to 120000 samples, and rounded to whole frames.
        int newTotalSamples = Math.min(samples.length, MAXIMUM_SAMPLES);
        // The frame count is rounded up when that stays within the cap, and otherwise the shorter
        // of result and cap is rounded down. A 500-sample trimmed clip from 8000 input samples
        // becomes 640, while an untrimmed 1000-sample clip becomes 960.
        newTotalSamples = (result.length + FRAME_SAMPLES - 1) / FRAME_SAMPLES * FRAME_SAMPLES > newTotalSamples ?
                          Math.min(result.length, newTotalSamples) / FRAME_SAMPLES * FRAME_SAMPLES :
                          ((result.length + FRAME_SAMPLES - 1) / FRAME_SAMPLES) * FRAME_SAMPLES;
        // Arrays.copyOf pads with zero samples when the array grows and drops the tail when it
        // shrinks.
        return newTotalSamples == result.length ? result : Arrays.copyOf(result, newTotalSamples);
    }

    // Can return null if only noise was found.
    public static int[] findSpeechRange(double[] rms, int totalSamples) {
        double threshold = speechThreshold(rms);
        int firstSpeech = -1, lastSpeech = -1;
        // Speech runs from the first to the last block at or above the threshold, including any
        // quieter blocks between them.
        for (int index = 0; index < rms.length; index++) {
            if (rms[index] >= threshold) {
                firstSpeech = firstSpeech >= 0 ? firstSpeech : index;
                lastSpeech = index;
            }
        }
        // Adds 1200 samples of padding before and 2000 after, clamped to the audio. Speech in
        // blocks 10 to 20 of 8000 samples gives a range from 1600 - 1200 = 400 to 21 * 160 + 2000
        // = 5360.
        return firstSpeech >= 0 ?
                new int[] { Math.max(0, firstSpeech * BLOCK_SAMPLES - FRONT_PADDING_SAMPLES), Math.min(totalSamples, (lastSpeech + 1) * BLOCK_SAMPLES + BACK_PADDING_SAMPLES) } :
                null;
    }

    public static double speechThreshold(double[] rms) {
        if (rms.length == 0) {
            // An infinite threshold means no block counts as speech, so findSpeechRange returns
            // null.
            return Double.POSITIVE_INFINITY;
        }
        double[] copy = rms.clone();
        Arrays.sort(copy);
        // Takes the 10th-percentile block, with the index rounded down, times 3.16, and never less
        // than 100. With 50 blocks the index 4.9 becomes 4, and a level of 40 there gives 126.4.
        return Math.max(copy[(int) ((copy.length - 1) * NORMALIZATION_THRESHOLD_PERCENTILE / 100.0)] * 3.16, MINIMUM_RMS_SHORT);
    }
}
