/*
 * Averages two polyBlep oscillators, detuned a 150th of an octave each way, and passes them
 * through a ResonantFilter at 0.8 along with a second input from bandLimitedSample. A gain with a
 * 0.12 s decay coefficient moves the value given to bandLimitedSample from 3800 down toward 300.
 */
package app.synth;

import app.dsp.ResonantFilter;

/** Two slightly detuned oscillators through a resonant filter swept down toward 300 Hz. */
public final class SweepVoice extends DecayVoice {
    public final AudioRenderer config;
    public final float decay;
    public final ResonantFilter filter;
    public final double phaseStepA, phaseStepB;
    public double phaseA, phaseB;
    public float gain = 1f;

    public SweepVoice(AudioRenderer config, long time, long frames, float velocity, double frequency) {
        super(config, time, frames, 0.002, 0.35, 0.08);
        this.config = config;
        decay = AudioRenderer.decayCoeff(0.12, config.sampleRate);
        filter = new ResonantFilter(0);
        amplitude = 0.09f * velocity;
        outputScale = 0.35f;
        // 2^(1/150) is about 8 cents; at 440 Hz the two steps correspond to about 442.0 Hz and
        // 438.0 Hz.
        phaseStepA = frequency * Math.pow(2.0, 0.006666666666666667) / config.sampleRate;
        phaseStepB = frequency * Math.pow(2.0, -0.006666666666666667) / config.sampleRate;
    }

    @Override
    public final float nextSample() {
        float env = envelope();
        if (Float.isNaN(env)) return env;
        phaseA += phaseStepA;
        phaseB += phaseStepB;
        gain *= decay;
        float tone = 0.5f * (AudioRenderer.polyBlep(phaseA, phaseStepA) + AudioRenderer.polyBlep(phaseB, phaseStepB));
        float noiseIn = AudioRenderer.bandLimitedSample(config, gain * 3500f + 300f);
        return filter.process(tone, noiseIn, 0.8f) * env;
    }
}
