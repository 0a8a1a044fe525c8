package app.synth;

import app.util.MathUtil;

/**
 * Mode 1: a pad, a seven-harmonic table tone detuned seven cents either way, each side low-passed
 * on its own. Mode 0: an accordion, two slightly detuned pulse reeds and one an octave down,
 * low-passed twice.
 */
public final class PadVoice extends DecayVoice {
    public final int mode;
    public final double phaseStep, stepL, stepR;
    public final float cutoff;
    public double phaseL, phaseR, phaseLow;
    public float stateL, stateR;

    public PadVoice(AudioRenderer renderer, long startTime, long endTime, float loudness, double frequency, int mode) {
        super(renderer, startTime, endTime, mode == 1 ? 0.9 : 0.025, 30, mode == 1 ? 0.6 : 0.05);
        this.mode = mode;
        amplitude = (mode == 1 ? 0.15f : 0.065f) * loudness;
        balance = mode == 1 ? 0.5f : 0.4f;
        outputScale = mode == 1 ? 0.5f : 0.25f;
        cutoff = AudioRenderer.onePoleCoeff(mode == 1 ? 2500 : 3200, renderer.sampleRate);
        phaseStep = frequency / renderer.sampleRate;
        stepL = Math.pow(2, -0.005833333333333334) * phaseStep;
        stepR = Math.pow(2, 0.005833333333333334) * phaseStep;
    }

    /** A reed: two saws a little under a third of a cycle apart. */
    public static float reed(double phase, double step) {
        return AudioRenderer.polyBlep(phase, step) - AudioRenderer.polyBlep(phase + 0.3, step);
    }

    @Override
    public final float nextSample() {
        float env = envelope();
        if (Float.isNaN(env)) return env;
        phaseL += phaseStep;
        phaseR += phaseStep * 1.0045;
        phaseLow += phaseStep * 0.5;
        float reeds = reed(phaseL, phaseStep) + reed(phaseR, phaseStep * 1.0045) + 0.35f * reed(phaseLow, phaseStep * 0.5);
        stateL = MathUtil.smooth(reeds, stateL, cutoff, stateL);
        stateR = MathUtil.smooth(stateL, stateR, cutoff, stateR);
        return stateR * env;
    }

    @Override
    public final boolean processSample() {
        if (mode != 1) return super.processSample();
        // The pad writes both sides itself instead of panning one signal.
        float env = envelope();
        sampleCount++;
        if (Float.isNaN(env)) {
            leftLevel = rightLevel = 0f;
            return false;
        }
        phaseL += stepL;
        phaseR += stepR;
        stateL = MathUtil.smooth(AudioRenderer.tableLookup(AudioRenderer.BAND_TABLE, phaseL), stateL, cutoff, stateL);
        stateR = MathUtil.smooth(AudioRenderer.tableLookup(AudioRenderer.BAND_TABLE, phaseR), stateR, cutoff, stateR);
        leftLevel = stateL * env * amplitude;
        rightLevel = stateR * env * amplitude;
        return true;
    }
}
