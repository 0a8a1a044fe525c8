/*
 * Renders a hit of at most 0.45 s: SmoothingFilter noise scaled by 1.4 plus a 185 Hz table tone at
 * 0.4, each under its own per-sample gain, behind a 4 ms linear attack.
 */
package app.synth;

import app.game.Rng;

/** Filtered noise over a 185 Hz tone, each on its own decay. */
public final class RumbleVoice extends SynthVoice {
    public final AudioRenderer config;
    public final SmoothingFilter filter;
    public final Rng noise;
    public final float decayA, decayB;
    public float gainA = 1f, gainB = 1f;
    public double phase;

    public RumbleVoice(AudioRenderer config, long time, float velocity, long seed) {
        super(config, time);
        this.config = config;
        filter = new SmoothingFilter(3000, 0.8, config.sampleRate);
        decayA = AudioRenderer.decayCoeff(0.11, config.sampleRate);
        decayB = AudioRenderer.decayCoeff(0.04, config.sampleRate);
        amplitude = velocity * 0.55f;
        balance = 0.45f;
        outputScale = 0.25f;
        noise = new Rng(seed);
    }

    @Override
    public final float nextSample() {
        double t = elapsedSeconds();
        if (t > 0.45) return Float.NaN;
        // The noise gain decays by the 0.11 s coefficient and the tone gain by the 0.04 s one, so
        // the tone fades first and the noise carries the tail.
        gainA *= decayA;
        gainB *= decayB;
        phase += 185.0 / config.sampleRate;
        // At t = 0.002 s the attack is 0.5.
        float attack = (float) Math.min(1.0, t / 0.004);
        float rumble = filter.filter(noise.nextFloat()) * 1.4f * gainA
            + 0.4f * AudioRenderer.tableLookup(AudioRenderer.SAW_TABLE, phase) * gainB;
        return rumble * attack;
    }
}
