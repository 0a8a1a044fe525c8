/*
 * Produces a pulse wave by subtracting two band-limited ramps offset by phaseOffset. The offset
 * sets the pulse width. The wide variant rings longer, plays louder, sits at centre balance and
 * gains a pitch wobble after 0.15 s. The envelope is stepped to 16 levels.
 */
package app.synth;

public final class DecayingVoice extends DecayVoice
{
    public final double step;
    public final boolean wide;
    public final double spread;
    public double time;

    public DecayingVoice(AudioRenderer renderer, long startSample, long length, float velocity,
                         double frequency, double phaseOffset, boolean wide)
    {
        // The wide flag switches the second envelope argument between 1.5 and 0.25. It also sets
        // loudness and balance below.
        super(renderer, startSample, length, 0.001D, wide ? 1.5D : 0.25D, 0.015D);

        this.amplitude = (wide ? 0.30F : 0.14F) * velocity;
        this.balance = wide ? 0.50F : 0.62F;
        this.outputScale = 0.03F;

        this.step = frequency / renderer.sampleRate;
        this.spread = phaseOffset;
        this.wide = wide;
    }

    @Override
    public float nextSample()
    {
        float envelope = envelope();
        if (Float.isNaN(envelope)) return envelope;

        double elapsed = elapsedSeconds();
        double rate = this.step;

        if (this.wide && elapsed > 0.15D)
        {
            double wow = AudioRenderer.tableLookup(AudioRenderer.SAW_TABLE, elapsed * 6.0D);
            rate *= 1.0D + 0.008D * wow;
        }

        // The first term advances time before the second term reads it, so both ramps share the
        // updated phase.
        float square = 0.5F * (
                        AudioRenderer.polyBlep(this.time += rate, rate)
                        - AudioRenderer.polyBlep(this.time + this.spread, rate));
        // Steps the envelope to multiples of 1/15. For example, 0.5 becomes round(7.5)=8, so 8/15
        // ≈ 0.533.
        float stepped = Math.round(envelope * 15.0F) / 15.0F;
        return stepped * square;
    }
}
