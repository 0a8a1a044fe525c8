package app.synth;

import app.dsp.ResonantFilter;

/**
 * Two band-limited saws, detuned a hundredth of an octave up and down, through a resonant filter whose cutoff follows a slow
 * wavetable sweep around 650 Hz, then soft-clipped.
 */
public final class PluckVoice4 extends DecayVoice {
    public final AudioRenderer owner;
    /**The resonant filter over the mixed saws.*/
    public final ResonantFilter filter = new ResonantFilter(0);
    /**Per-sample phase increments of the two saws.*/
    public final double stepA, stepB;
    public double phaseA, phaseB;
    /**Per-sample phase increment of the cutoff sweep.*/
    public final double fadeStep;

    public PluckVoice4(AudioRenderer owner, long sequence, long offset, float side, double baseRate) {
        super(owner, sequence, offset, 0.01, 30.0, 0.08);
        this.owner = owner;
        amplitude = 0.3f * side;
        outputScale = 0.04f;
        // 2^0.01 is about 1.00696, about 12 cents sharp; stepB is the same amount flat.
        stepA = baseRate * Math.pow(2, 0.01) / owner.sampleRate;
        stepB = baseRate * Math.pow(2, -0.01) / owner.sampleRate;
        // The sweep phase advances 0.25 per second, whatever the sample rate.
        fadeStep = 0.25 / owner.sampleRate;
    }

    @Override
    public final float nextSample() {
        float value = envelope();
        // A NaN envelope is passed through before any phase moves.
        if (Float.isNaN(value)) return value;
        phaseA += stepA;
        phaseB += stepB;
        float patch =
            0.5f * (AudioRenderer.polyBlep(phaseA, stepA) + AudioRenderer.polyBlep(phaseB, stepB));
        // The sweep phase is computed from the absolute sample position, so it does not drift with
        // accumulation.
        double sweepPhase = (startSample + sampleCount) * fadeStep;
        float cutoff = 650.0f + 300.0f * AudioRenderer.tableLookup(AudioRenderer.SAW_TABLE, sweepPhase);
        cutoff =
            AudioRenderer.bandLimitedSample(owner, cutoff);
        // tanh bounds the doubled filter output to (-1, 1) before the envelope scales it.
        return (float) Math.tanh(filter.process(patch, cutoff, 0.7f) * 2.0f) * value;
    }
}
