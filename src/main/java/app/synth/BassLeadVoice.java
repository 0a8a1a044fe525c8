/*
 * Produces one note sample at a time on top of DecayVoice's envelope. Each call advances the
 * oscillator phase by phaseStep and shrinks bright geometrically by brightDecay, and bright drives
 * the falling filter cutoff.
 */
package app.synth;

import app.dsp.ResonantFilter;

/**
 * Mode 0: a rock bass, saw plus some square through a low-pass that closes from 2800 to 600 Hz,
 * saturated. Mode 1: a synth pluck, a saw through a low-pass that closes from 5400 to 400 Hz.
 */
public final class BassLeadVoice extends DecayVoice {
    public final int mode;
    public final AudioRenderer owner;
    public final double phaseStep;
    public final float brightDecay;
    public final ResonantFilter filter = new ResonantFilter(0);
    public double phase;
    public float bright = 1f;

    public BassLeadVoice(AudioRenderer owner, long start, long end, float velocity, double frequency, int mode) {
        super(owner, start, end, mode == 0 ? 0.003 : 0.002, mode == 0 ? 1.2 : 0.18, mode == 0 ? 0.04 : 0.05);
        this.owner = owner;
        this.mode = mode;
        amplitude = (mode == 0 ? 0.27f : 0.1f) * velocity;
        balance = mode == 0 ? 0.5f : 0.36f;
        outputScale = mode == 0 ? 0.03f : 0.4f;
        brightDecay = AudioRenderer.decayCoeff(mode == 0 ? 0.06 : 0.05, owner.sampleRate);
        // Cycles per sample: a 110 Hz note at 44100 Hz advances the phase about 0.0025 per sample.
        phaseStep = frequency / owner.sampleRate;
    }

    @Override
    public final float nextSample() {
        float env = envelope();
        // A NaN envelope is returned as is, before phase and brightness advance.
        if (Float.isNaN(env)) return env;
        phase += phaseStep;
        // After n samples bright is brightDecay^n, so the cutoff falls smoothly toward its floor.
        bright *= brightDecay;
        if (mode == 0) {
            float tone = AudioRenderer.polyBlep(phase, phaseStep) + 0.5f * AudioRenderer.polyBlepPair(phase, phaseStep);
            float f = AudioRenderer.bandLimitedSample(owner, 600 + 2200 * bright);
            // Scaling by 1.8 pushes the filtered tone into tanh's curve, and tanh keeps it within
            // -1..1 before the envelope.
            return (float) Math.tanh(filter.process(tone, f, 1.2f) * 1.8) * env;
        }
        float f = AudioRenderer.bandLimitedSample(owner, 400 + 5000 * bright);
        return filter.process(AudioRenderer.polyBlep(phase, phaseStep), f, 1.0f) * env;
    }
}
