/*
 * Renders a noise hit by passing seeded random noise through a SmoothingFilter at 1200 Hz and
 * shaping it with a two-part envelope. The voice ends after 0.3 s.
 */
package app.synth;

import app.game.Rng;

public final class ResonantVoice extends SynthVoice
{
    public final SmoothingFilter filter;
    public final Rng rng;

    public ResonantVoice(AudioRenderer config, long startSample, float velocity, long seed)
    {
        super(config, startSample);

        double cutoff = 1200.0;
        double filterQ = 1;
        this.filter = new SmoothingFilter(cutoff, filterQ, config.sampleRate);

        this.amplitude = velocity * 0.55F;
        this.balance = 0.5F;
        this.outputScale = 0.3F;

        this.rng = new Rng(seed);
    }

    @Override
    public float nextSample()
    {
        double elapsed = elapsedSeconds();
        if (elapsed > 0.3D) return Float.NaN;

        // For the first 20 ms the modulo restarts a 4 ms decay every 10 ms, giving two short
        // bursts. After that a single 60 ms decay starts from 20 ms.
        double decayTime = elapsed < 0.02D ? elapsed % 0.01D : elapsed - 0.02D;
        double decayRate = elapsed < 0.02D ? 0.004D : 0.06D;
        float envelope = (float)Math.exp(-decayTime / decayRate);

        float noise = this.rng.nextFloat();
        // The filter output is scaled by 2.2 in total.
        float sample = this.filter.filter(noise) * 1.10F * 2.0F;

        return sample * envelope;
    }
}
