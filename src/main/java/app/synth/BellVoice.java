/*
 * Renders one bell note as two slightly detuned oscillators averaged together. They pass through a
 * resonant filter whose cutoff sweeps down as a second, faster decay fades. The inherited envelope
 * shapes the output and signals the end of the voice with NaN.
 */
package app.synth;

import app.dsp.ResonantFilter;

public final class BellVoice extends DecayVoice
{
    //region Instance Vars
    public final AudioRenderer owner;
    public final double step;
    public final ResonantFilter filter = new ResonantFilter(0);
    public final float decayRate2;
    public float amplitude2 = 1.0F;
    public double phase;
    public double detunedPhase;
    //endregion

    public BellVoice(AudioRenderer owner, long startSample, long length, float velocity, double frequency)
    {
        super(owner, startSample, length, 0.003D, 0.4D, 0.04D);
        this.owner = owner;

        // This second decay factor is applied once per sample in nextSample. It only drives the
        // cutoff sweep, not the loudness.
        this.decayRate2 = AudioRenderer.decayCoeff(0.08D, owner.sampleRate);

        this.amplitude = 0.3F * velocity;
        this.outputScale = 0.05F;
        this.step = frequency / owner.sampleRate;
    }

    @Override
    public float nextSample()
    {
        float e = envelope();
        // A NaN envelope means the voice has finished, so it is returned unchanged instead of
        // being mixed.
        if (Float.isNaN(e)) return e;

        double rate = this.step;
        this.phase += rate;
        // The second oscillator runs 0.3% faster, which makes the two partials beat slowly against
        // each other.
        this.detunedPhase += 1.003D * rate;
        this.amplitude2 *= this.decayRate2;

        float partialA = AudioRenderer.polyBlep(this.phase, rate) + AudioRenderer.polyBlep(this.detunedPhase, rate);
        partialA *= 0.5F;

        // The cutoff starts at 2100 Hz when amplitude2 is 1 and falls toward 300 Hz as amplitude2
        // decays.
        double cutoff = this.amplitude2 * 1800.0F + 300.0F;
        float low = AudioRenderer.bandLimitedSample(this.owner, cutoff);
        float tone = this.filter.process(partialA, low, 0.8F);
        return e * tone;
    }
}
