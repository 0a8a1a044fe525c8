/*
 * Produces one bell sample per call for the SynthVoice playback loop, keeping a running phase for
 * each partial, a decaying envelope, two filter states and a seeded noise source between calls.
 * After 3.5 seconds it returns NaN, which processSample treats as the end of the voice.
 */
package app.synth;

import app.game.Rng;
import app.util.MathUtil;

// Bell: six square-wave partials at fixed frequencies plus noise, high-passed twice.
public final class DetunedBellVoice extends SynthVoice {
    /**
     * Each rate is multiplied by 2.3 when the phase advances, so the first partial actually cycles
     * at about 472 Hz.
     */
    public static final double[] partialFrequencies =
            {205.3, 304.4, 369.6, 522.7, 540.0, 800.0};
    public final double[] phases = new double[partialFrequencies.length];
    public final float attackCoef, smoothing;
    public final Rng random;
    public final AudioRenderer context;
    public float envelope = 1f, highPassState, lowPassState;

    public DetunedBellVoice(AudioRenderer context, long startSample, float velocity, long seed) {
        super(context, startSample);
        this.context = context;
        // Multiplied into envelope once per sample, starting from 1.
        attackCoef = AudioRenderer.decayCoeff(1.3, context.sampleRate);
        smoothing = AudioRenderer.onePoleCoeff(3000, context.sampleRate);
        amplitude = velocity * 0.45f;
        balance = 0.4f;
        outputScale = 0.25f;
        random = new Rng(seed);
    }

    @Override
    public final float nextSample() {
        if (elapsedSeconds() > 3.5) return Float.NaN;
        envelope *= attackCoef;
        float signal = 0f;
        for (int i = 0; i < partialFrequencies.length; i++) {
            phases[i] += partialFrequencies[i] * 2.3 / context.sampleRate;
            // The fractional phase gives +1 in the first half of a cycle and -1 in the second, so
            // the sum of six partials lies between -6 and 6.
            signal += (phases[i] - Math.floor(phases[i])) < 0.5 ? 1f : -1f;
        }
        // Mix the partials with noise, then remove the smoothed part twice.
        float strike = (signal * 0.6f) / partialFrequencies.length + random.nextFloat() * 0.6f;
        highPassState = MathUtil.smooth(strike, highPassState, smoothing, highPassState);  // simple high-pass
        strike -= highPassState;
        lowPassState = MathUtil.smooth(strike, lowPassState, smoothing, lowPassState);
        strike -= lowPassState;
        // Ramps the onset linearly to full level over the first 2 ms; at 1 ms the factor is 0.5.
        float fastStrike = strike * envelope * (float) Math.min(1, elapsedSeconds() / 0.002);
        return fastStrike;
    }
}
