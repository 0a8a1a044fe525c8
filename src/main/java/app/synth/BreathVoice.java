/*
 * Synthesizes a breath hit: a 190 Hz table tone with a 50 ms exponential decay is added to
 * SmoothingFilter noise whose level falls from 1.0 toward 0.55, and the sum is saturated with
 * tanh. After 0.30 s nextSample returns NaN.
 */
package app.synth;

import app.game.Rng;

/** A short burst of filtered noise over a decaying 190 Hz tone. */
public final class BreathVoice extends SynthVoice {
    public final AudioRenderer config;
    public final SmoothingFilter filter;
    public final Rng noise;
    public double phase;

    public BreathVoice(AudioRenderer config, long time, float velocity, long seed) {
        super(config, time);
        this.config = config;
        filter = new SmoothingFilter(2000, 0.5, config.sampleRate);
        amplitude = velocity * 0.5f;
        outputScale = 0.35f;
        noise = new Rng(seed);
    }

    @Override
    public final float nextSample() {
        double t = elapsedSeconds();
        if (t > 0.30) return Float.NaN;
        // The level stays flat until 0.22 s, then fades linearly to zero at 0.30 s; at t = 0.26
        // the factor is 0.04 / 0.08 = 0.5.
        float env = t < 0.22 ? 1f : (float) ((0.30 - t) / 0.08);
        phase += 190.0 / config.sampleRate;
        float body = 0.6f * AudioRenderer.tableLookup(AudioRenderer.SAW_TABLE, phase) * (float) Math.exp(-t / 0.05);
        float airy = 0.45f * (float) Math.exp(-t / 0.04) + 0.55f;
        float breath = filter.filter(noise.nextFloat()) * airy;
        return (float) Math.tanh((body + breath) * 1.5) * env;
    }
}
