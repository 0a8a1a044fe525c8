/*
 * Renders a stereo pad in processSample rather than nextSample, from three polyBlep oscillators.
 * The centre one, at half level, goes to both sides, the flat one to the left and the sharp one to
 * the right. Each side then passes two smoothing stages at 2200 Hz before the envelope and
 * amplitude scale it into leftLevel and rightLevel.
 */
package app.synth;

import app.util.MathUtil;

/** Pad: slow swell over three detuned oscillators, each side filtered twice. */
public final class ChorusVoice extends DecayVoice {
    public final double phaseStep;
    public final float cutoff;
    public double phaseA, phaseB, phaseC;
    public float filterA, filterB, filterC, filterD;

    public ChorusVoice(AudioRenderer config, long time, long frames, float velocity, double frequency) {
        super(config, time, frames, 0.6, 30, 0.8);
        cutoff = AudioRenderer.onePoleCoeff(2200, config.sampleRate);
        amplitude = 0.07f * velocity;
        outputScale = 0.5f;
        phaseStep = frequency / config.sampleRate;
        phaseB = 0.33;
        phaseC = 0.66;
    }

    @Override
    public final float nextSample() {
        // This method always returns NaN, because this voice's output goes through processSample
        // and the two level fields.
        return Float.NaN;
    }

    @Override
    public final boolean processSample() {
        float env = envelope();
        sampleCount++;
        // Past the envelope's end, both levels are zeroed so no stale sample stays, and false
        // reports the voice as done.
        if (Float.isNaN(env)) {
            leftLevel = rightLevel = 0f;
            return false;
        }
        // 2^±0.01 moves a hundredth of an octave, 12 cents, each way; at 220 Hz the outer
        // oscillators run near 218.5 and 221.5 Hz.
        double stepA = phaseStep * Math.pow(2.0, -0.01);
        double stepC = phaseStep * Math.pow(2.0, 0.01);
        phaseA += stepA;
        phaseB += phaseStep;
        phaseC += stepC;
        float osc = AudioRenderer.polyBlep(phaseB, phaseStep) * 0.5f;
        float left = AudioRenderer.polyBlep(phaseA, stepA) + osc;
        float right = AudioRenderer.polyBlep(phaseC, stepC) + osc;
        filterA = MathUtil.smooth(left, filterA, cutoff, filterA);
        filterB = MathUtil.smooth(filterA, filterB, cutoff, filterB);
        filterC = MathUtil.smooth(right, filterC, cutoff, filterC);
        filterD = MathUtil.smooth(filterC, filterD, cutoff, filterD);
        leftLevel = filterB * env * amplitude;
        rightLevel = filterD * env * amplitude;
        return true;
    }
}
