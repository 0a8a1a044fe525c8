package app.synth;

import app.game.Rng;
import app.util.MathUtil;

/**
 * A metallic hit, cut off after 1.5 s: six square-wave partials plus noise through two one-pole highpasses, and a short
 * 3200 Hz table tone, each part with its own decay.
 */
public final class BellVoice2 extends SynthVoice {
    /**
     * Each partial runs at three times these frequencies, so 205.3 becomes 615.9 Hz.
     */
    public static final double[] partialFrequencies = {205.3, 304.4, 369.6, 522.7, 540.0, 800.0};
    public final double[] partialPhases = new double[partialFrequencies.length];
    /**Per-sample decay factors of the partials and of the tone, and the one-pole coefficient for 5 kHz.*/
    public final float decayA, decayB, lowpassCoeff;
    public float envelopeA = 1, envelopeB = 1;
    /**States of the two one-pole lowpasses; subtracting their output gives the highpasses.*/
    public float highpassA, highpassB;
    /**Phase of the table tone.*/
    public double time;
    public final Rng random;
    public final AudioRenderer owner;

    public BellVoice2(AudioRenderer owner, long sequence, float side, long seed) {
        super(owner, sequence);
        this.owner = owner;
        decayA = AudioRenderer.decayCoeff(0.5, owner.sampleRate);
        decayB = AudioRenderer.decayCoeff(0.03, owner.sampleRate);
        lowpassCoeff = AudioRenderer.onePoleCoeff(5000, owner.sampleRate);
        amplitude = 0.60f * side;
        balance = 0.66f;
        outputScale = 0.15f;
        random = new Rng(seed);
    }

    @Override
    public final float nextSample() {
        int sampleRate = owner.sampleRate;
        // The voice ends with NaN after 1.5 s, checked before the envelopes decay.
        if (elapsedSeconds() > 1.5) return Float.NaN;
        envelopeA *= decayA;
        envelopeB *= decayB;
        float sumA = 0;
        for (int i = 0; i < partialFrequencies.length; i++) {
            double position = partialPhases[i];
            double cutoff = position + 3.0f * partialFrequencies[i] / sampleRate;
            partialPhases[i] = cutoff;
            // This gives a square wave: +1 for the first half of each cycle and -1 for the second.
            sumA += cutoff - Math.floor(cutoff) < 0.5f ? 1f : -1f;
        }
        float noise = random.nextFloat();
        // The average of the six partials lies in [-1, 1], and noise is added at 0.3.
        float sumB = sumA / partialFrequencies.length + 0.3f * noise;
        // Two one-pole highpasses at 5 kHz.
        float highpassed = sumB - (highpassA = MathUtil.onePole(sumB, highpassA, lowpassCoeff, highpassA));
        highpassB = MathUtil.onePole(highpassed, highpassB, lowpassCoeff, highpassB);
        // The second highpass runs on the output of the first, which steepens the cut below 5 kHz.
        float hit = (highpassed - highpassB) * envelopeA;
        double tonePhase = time + 3200.0 / sampleRate;
        time = tonePhase;
        // The tone's own envelope, with coefficient 0.03, is separate from the partials', with
        // 0.5.
        float shimmer = AudioRenderer.tableLookup(AudioRenderer.SAW_TABLE, tonePhase) * 0.25f * envelopeB;
        return hit + shimmer;
    }

}
