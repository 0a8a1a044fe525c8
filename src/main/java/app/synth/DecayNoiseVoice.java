/*
 * Produces seeded noise through a SmoothingFilter, scaled by a 55 Hz sawtooth-shaped gate, a 5 ms
 * attack ramp and a linear fade that begins after releaseTick and lasts a fiftieth of a second.
 * Once sampleCount reaches the end of that fade, nextSample returns NaN.
 */
package app.synth;

import app.game.Rng;

/** Filtered noise with a 55 Hz amplitude ripple, a short attack and a short fade after the release point. */
public final class DecayNoiseVoice extends SynthVoice {
    public final AudioRenderer context;
    public final double rate;
    public final long releaseTick;
    public final SmoothingFilter filter;
    public final Rng random;

    public DecayNoiseVoice(AudioRenderer context, long start, long end, float amplitude, long noiseSeed) {
        super(context, start);
        this.context = context;
        final int rate = context.sampleRate;
        this.filter = new SmoothingFilter(2800, 0.6, rate);
        // Release comes at end or a quarter second of samples, whichever is sooner, and never
        // before sample 1; at 44100 Hz the cap is 11025.
        this.releaseTick = Math.max(1, Math.min(end, (long)(rate * 0.25)));
        this.amplitude = 0.1f * amplitude;
        this.outputScale = 0.1f;
        this.balance = 0.66f;
        this.random = new Rng(noiseSeed);
        this.rate = 55.0 / rate;
    }

    @Override
    public final float nextSample() {
        final long progress = sampleCount, shaped = context.sampleRate / 50, fadeTick = releaseTick + shaped;
        if (sampleCount >= fadeTick) {
            return Float.NaN;
        }
        final double tri = sampleCount * rate;
        final double falling = 1 - (tri - Math.floor(tri));
        // falling drops from 1 toward 0 over each 55 Hz cycle, so the gate swings between 0.55 and
        // 1.0.
        final float gate = (float)(0.45 * falling * falling + 0.55);
        final float attack = (float)Math.min(1, sampleCount / (context.sampleRate * 0.005));
        final float fade = sampleCount > releaseTick ? attack * (1 - (progress - releaseTick) / (float)shaped) : attack;
        final float sample = filter.filter(random.nextFloat());
        return sample * 1.6f * gate * fade;
    }
}
