/*
 * Produces a noise hit of at most 0.25 s: SmoothingFilter noise, multiplied each sample by a gain
 * that shrinks by decayCoeff(0.035), behind a 6 ms linear attack.
 */
package app.synth;

import app.game.Rng;

/** Short hiss: filtered noise on a fast decay. */
public final class HissVoice extends SynthVoice {
    public final SmoothingFilter filter;
    public final Rng noise;
    public final float gainStep;
    public float gain = 1f;

    public HissVoice(AudioRenderer config, long time, float velocity, long seed) {
        super(config, time);
        filter = new SmoothingFilter(5500, 1.2, config.sampleRate);
        gainStep = AudioRenderer.decayCoeff(0.035, config.sampleRate);
        amplitude = velocity * 0.3f;
        balance = 0.36f;
        outputScale = 0.1f;
        noise = new Rng(seed);
    }

    @Override
    public final float nextSample() {
        double t = elapsedSeconds();
        if (t > 0.25) return Float.NaN;
        gain *= gainStep;
        // The attack is a linear ramp over 6 ms; at t = 0.003 s it is 0.5.
        float attack = (float) Math.min(1.0, t / 0.006);
        return filter.filter(noise.nextFloat()) * attack * 1.5f * gain;
    }
}
