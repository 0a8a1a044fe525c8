/*
 * Yields seeded noise passed through two high-pass stages and multiplied by a gain that shrinks by
 * a constant factor every sample, giving an exponential decay; after the time given by the decay
 * argument, nextSample returns NaN.
 */
package app.synth;

import app.game.Rng;
import app.util.MathUtil;

/**
 * High-passed noise with an exponential decay, cut off after a fixed time.
 */
public final class HissVoice2 extends SynthVoice {
    public final float cutoffCoeff;
    public final Rng random;
    public final float decay;
    public float gain;
    public float lowState, highState;
    public final double maxTick;

    public HissVoice2(AudioRenderer context, long start, float amplitude, long noiseSeed, double brightness, double decay) {
        super(context, start);
        this.cutoffCoeff = AudioRenderer.onePoleCoeff(6400, context.sampleRate);
        this.gain = 1;
        this.amplitude = 0.45f * amplitude;
        this.outputScale = 0.08f;
        this.balance = 0.62f;
        this.random = new Rng(noiseSeed);
        // The per-sample factor comes from the brightness argument, while the decay argument only
        // sets the cutoff time in maxTick, in seconds, as compared with elapsedSeconds.
        this.decay = AudioRenderer.decayCoeff(brightness, context.sampleRate);
        this.maxTick = decay;
    }

    @Override
    public final float nextSample() {
        if (elapsedSeconds() > maxTick) {
            return Float.NaN;
        }
        gain *= decay;
        float noise = random.nextFloat();
        // Two high-pass stages, each taking the signal minus its own low-passed value.
        lowState = MathUtil.interpolate(noise, lowState, cutoffCoeff, lowState);
        final float high = noise - lowState;
        highState = MathUtil.interpolate(high, highState, cutoffCoeff, highState);
        return 1.8f * (high - highState) * gain;
    }
}
