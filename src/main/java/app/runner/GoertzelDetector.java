/*
 * Estimates a signal-to-noise level from blocks of 16-bit samples. feedSamples runs a Goertzel
 * filter for each configured bin over a block and stores the summed power in a ring buffer.
 * computeSnrDb compares the largest of the newest lagCount powers with the tenth percentile of up
 * to 320 older powers. signalLevel maps that result to 0–4 bars, and all three methods lock the
 * instance.
 */
package app.runner;

import java.util.Arrays;

public final class GoertzelDetector {
    // Ascending SNR thresholds (dB) for the 4/3/2-bar pill.
    public static final double[] THRESHOLDS_DB = new double[]{30.0, 22.0, 17.0};
    // Detector state, accessed under the instance's own monitor.
    public int filledCount;
    public int writeIndex;
    public final double[] cosTable;
    public final int lagCount;
    public final double[] history;

    /**
     * Bin k gets the coefficient 2·cos(2πk/1024), and the ring holds lagCount + 320 powers so that
     * both windows fit.
     */
    public GoertzelDetector(int lo, int hi, int lag) {
        int size = hi - lo + 1;

        this.cosTable = new double[size];
        for (int k = lo; k <= hi; k++) {
            double angle = k * 6.283185307179586 / 1024.0;
            this.cosTable[k - lo] = Math.cos(angle) * 2.0;
        }
        this.lagCount = lag;
        this.history = new double[lag + 320];
    }

    public final int signalLevel() {
        synchronized (this) {
            double db = this.computeSnrDb();
            if (Double.isNaN(db)) {
                return 0;
            }
            if (db >= THRESHOLDS_DB[0]) {
                return 4;
            }
            if (db >= THRESHOLDS_DB[1]) {
                return 3;
            }
            return db >= THRESHOLDS_DB[2] ? 2 : 1;
        }
    }

    // Goertzel power summed over the configured frequency bins.
    public final synchronized void feedSamples(short[] samples, int size) {
        double[] history = this.history;
        int writeIndex = this.writeIndex;
        double[] coefficients = this.cosTable;
        // Only the first 1024 samples of a block are used.
        int count = Math.min(size, 1024);
        double power = 0.0;
        for (double coefficient : coefficients) {
            int i = 0;
            double current = 0.0;
            double previous = 0.0;
            while (i < count) {
                // Goertzel recurrence: s[n] = c·s[n-1] − s[n-2] + x[n].
                double next = coefficient * current - previous + samples[i];
                i++;
                previous = current;
                current = next;
            }
            // Squared magnitude of the bin, s1² + s2² − c·s1·s2, added to the block total.
            power = previous * previous + current * current - coefficient * current * previous + power;
        }
        history[writeIndex] = power;
        this.writeIndex = (this.writeIndex + 1) % history.length;
        // filledCount stops at the ring size once old entries start being overwritten.
        if (this.filledCount < history.length) {
            this.filledCount += 1;
        }
    }

    public final synchronized double computeSnrDb() {
        // At least lagCount + 20 blocks are needed; NaN turns into level 0 in signalLevel.
        if (this.filledCount < this.lagCount + 20) {
            return Double.NaN;
        }
        double peak = 0.0;
        for (int i = 1; i <= this.lagCount; i++) {
            double[] history = this.history;
            peak = Math.max(peak, history[Math.floorMod(this.writeIndex - i, history.length)]);
        }
        // Example: lagCount 40 and 100 stored blocks give 60 older powers, and after sorting the
        // noise is tail[6], floored at 1e-6. A peak of 1000 over a noise of 1 gives 30 dB, which
        // is 4 bars.
        int n = Math.min(320, this.filledCount - this.lagCount);
        double[] tail = new double[n];
        for (int i5 = 0; i5 < n; i5++) {
            int age = this.lagCount + 1 + i5;
            double[] history = this.history;
            tail[i5] = history[Math.floorMod(this.writeIndex - age, history.length)];
        }
        Arrays.sort(tail);
        double noise = Math.max(tail[n / 10], 1.0E-6);
        return Math.log10(Math.max(peak, 1.0E-6) / noise) * 10.0;
    }
}
