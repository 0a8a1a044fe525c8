/*
 * Renders noise as random ±1 levels, each held for a number of samples scaled by the pitch. It
 * decays with an envelope stepped to 16 levels and ends after five decay times.
 */
package app.synth;

import app.game.Rng;

public final class SquareWaveVoice extends SynthVoice
{
    public float polarity;
    public final Rng rng;
    public final double decay;
    public final int period;

    public SquareWaveVoice(AudioRenderer renderer, long startSample, float level, long seed, int pitch, double duration, float volume)
    {
        super(renderer, startSample);

        this.amplitude = volume * level;
        // A pitch of 1 pans slightly differently from all other pitches.
        this.balance = pitch == 1 ? 0.60F : 0.45F;

        this.rng = new Rng(seed);

        // Scales the hold length from a 44100 Hz reference using integer division. For example,
        // pitch 4 at 48000 Hz gives 4, and the result is never below 1.
        this.period = Math.max(1, pitch * renderer.sampleRate / 44100);
        this.decay = duration;
    }

    @Override
    public float nextSample()
    {
        double t = elapsedSeconds();
        if (t > this.decay * 5.0D) return Float.NaN;

        // A new level is drawn only at multiples of period, so each level is held for period
        // samples.
        if (this.sampleCount % this.period == 0L)
        {
            this.polarity = this.rng.nextFloat() > 0.0F ? 1.0F : -1.0F;
        }

        float envelope = (float)Math.exp(-t / this.decay);
        envelope = Math.round(envelope * 15.0F) / 15.0F;
        return this.polarity * envelope;
    }
}
