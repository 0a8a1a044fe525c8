/*
 * Computes the same per-block RMS levels as AudioProcessor.blockRms, but step by step as audio
 * arrives in chunks. Each sample, high-pass filtered when the options ask for it, adds to a
 * running sum of squares. Every 160 samples a level is stored and the sum resets. Filter and
 * partial-block state carry over between feed calls, so where one chunk ends does not change the
 * results.
 */
package app.voice;

import java.util.Arrays;

public final class LevelMeter {

    public final ConversationEvent options;
    public final HighPassFilter filter = new HighPassFilter();

    public double sumSquares;
    public int blockCount, samplesInBlock, totalSamples;

    // RMS level of each complete block of samples.
    public double[] levels = new double[64];

    public LevelMeter(ConversationEvent options) {
        this.options = options;
    }

    public final void feed(short[] samples, int count) {
        for (int sample = 0; sample < count; sample++) {
            double value = (options.highPass)
                           ? filter.process(samples[sample])
                           : samples[sample];
            sumSquares += value * value;
            if (++samplesInBlock == AudioProcessor.BLOCK_SAMPLES) {
                if (blockCount == levels.length) {
                    // Capacity doubles when the array is full: 64, then 128, and so on.
                    levels = Arrays.copyOf(levels, 2 * blockCount);
                }
                levels[blockCount++] = Math.sqrt(sumSquares / AudioProcessor.BLOCK_SAMPLES);
                sumSquares = 0;
                samplesInBlock = 0;
            }
        }
        totalSamples += count;
    }

    public final double[] getLevels() {
        if (samplesInBlock == 0) {
            return Arrays.copyOf(levels, blockCount);
        } else {
            double[] extended = Arrays.copyOf(levels, blockCount + 1);
            // A partial block is averaged over its own sample count, as blockRms does for its last
            // block.
            extended[blockCount] = Math.sqrt(sumSquares / samplesInBlock);
            return extended;
        }
    }

}
