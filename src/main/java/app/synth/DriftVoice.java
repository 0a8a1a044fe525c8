/*
 * Generates a pitched tone from three harmonics of the shared saw table, weighted 1, 0.12 and
 * 0.04, mixed with a little filtered seeded noise and scaled by the inherited envelope; a NaN
 * envelope ends the voice with NaN.
 */
package app.synth;

import app.game.Rng;

/**
 * Three table harmonics whose pitch wobble fades in after a quarter second, plus a little filtered noise.
 */
public final class DriftVoice extends DecayVoice {
    public final SmoothingFilter filter;
    public final Rng noise;
    public final double step;
    public double phase;

    public DriftVoice(AudioRenderer context, long start, long end, float volume, double freq, long noiseSeed) {
        super(context, start, end, 0.06, 6, 0.08);
        this.amplitude = 0.18f * volume;
        this.outputScale = 0.45f;
        this.balance = 0.42f;
        final int rate = context.sampleRate;
        this.step = freq / rate;
        this.noise = new Rng(noiseSeed);
        this.filter = new SmoothingFilter(freq * 2, 2, rate);
    }

    @Override
    public final float nextSample() {
        final float envelope = envelope();
        if (Float.isNaN(envelope)) {
            return Float.NaN;
        }
        // Wobble depth is zero before 0.25 s and climbs linearly to 0.004 at 0.55 s; at 0.4 s it
        // is 0.15 / 0.3 * 0.004 = 0.002.
        final double elapsed = elapsedSeconds(), wobble = Math.min(1.0, Math.max(0.0, (elapsed - 0.25) / 0.3)) * 0.004;
        // The phase accumulates, so each bent step carries into every later sample.
        phase += step * (1 + wobble * AudioRenderer.tableLookup(AudioRenderer.SAW_TABLE, elapsed * 5));
        float sample = AudioRenderer.tableLookup(AudioRenderer.SAW_TABLE, phase) + 0.12f * AudioRenderer.tableLookup(AudioRenderer.SAW_TABLE, phase * 2) + 0.04f * AudioRenderer.tableLookup(AudioRenderer.SAW_TABLE, phase * 3);
        sample += 0.08f * filter.filter(noise.nextFloat());
        return sample * envelope;
    }
}
