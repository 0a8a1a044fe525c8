/*
 * Renders a stereo chorus voice. Each channel sums three oscillators through
 * AudioRenderer.polyBlep, smooths the sum, saturates it with tanh and smooths it twice more, then
 * scales it by the envelope and amplitude into leftLevel and rightLevel. processSample does all of
 * this and returns false once the envelope ends; nextSample always yields NaN. Filter states carry
 * over between calls, so samples must be processed in order.
 */
package app.synth;

import app.util.MathUtil;

/** Root, fifth and octave oscillators, tuned five cents sharp on the left
 * and five cents flat on the right */
public final class ChorusVoice2 extends DecayVoice {
    /**
     * Index i here scales the note frequency for oscillator i of stepL, stepR, phaseL and phaseR.
     */
    public static final double[] RATIOS = {1.0, 1.4983070768766815, 2.0};

    /**
     * Steps are in cycles per sample; the phases add them up and are never wrapped here.
     */
    public final double[] stepL, stepR, phaseL, phaseR;
    public final float cutoff, damping;
    /**
     * lpState and hpState are the first smoothing of the left and right sums; stage1/stage2 and
     * stage3Right/stage4Right are the two damping stages of each side.
     */
    public float lpState, hpState, stage1, stage2, stage3Right, stage4Right;

    public ChorusVoice2(AudioRenderer renderer, long onset, long offset,
                 float velocity, double frequency, boolean subtle) {
        super(renderer, onset, offset, 0.002, subtle ? 0.09 : 1.6, subtle ? 0.025 : 0.05);
        int sr = renderer.sampleRate;
        stepL = new double[3];
        stepR = new double[3];
        phaseL = new double[3];
        phaseR = new double[3];
        // Velocity 0 still keeps 60% of the level: velocity 0.5 gives 0.8 × 0.15 = 0.12, or 0.16
        // when subtle.
        amplitude = (0.6f + 0.4f * velocity) * (subtle ? 0.2f : 0.15f);
        outputScale = 0.1f;
        for (int i = 0; i < 3; ++i) {
            // For a 220 Hz note at 44100 Hz, the left root step is 220 × 2^(5/1200) / 44100, about
            // 0.00500 cycles per sample.
            stepL[i] = RATIOS[i] * frequency * Math.pow(2, 5 / 1200.0) / sr;
            stepR[i] = RATIOS[i] * frequency * Math.pow(2, -5 / 1200.0) / sr;
            // Right phases start at 0.17, 0.48 and 0.79 and left phases at 0, so the two channels
            // differ from the first sample on.
            phaseR[i] = 0.17 + 0.31 * i;
        }
        // Subtle voices are darker because their first smoothing uses 650 Hz rather than 5000 Hz.
        cutoff = AudioRenderer.onePoleCoeff(subtle ? 650 : 5000, renderer.sampleRate);
        damping = AudioRenderer.onePoleCoeff(4500, renderer.sampleRate);
    }

    @Override
    public final float nextSample() {
        return Float.NaN;
    }

    @Override
    public final boolean processSample() {
        // The envelope is read before sampleCount advances, and the count advances even on the
        // final call.
        float env = envelope();
        ++sampleCount;
        if (Float.isNaN(env)) {
            // Zeroing both levels keeps a finished voice from leaving its last sample in the
            // output.
            rightLevel = leftLevel = 0f;
            return false;
        }
        float l = 0f, r = 0f;
        for (int i = 0; i < 3; ++i) {
            phaseL[i] += stepL[i];
            phaseR[i] += stepR[i];
            l += AudioRenderer.polyBlep(phaseL[i], stepL[i]);
            r += AudioRenderer.polyBlep(phaseR[i], stepR[i]);
        }
        lpState = MathUtil.smooth(l, lpState, cutoff, lpState);
        hpState = MathUtil.smooth(r, hpState, cutoff, hpState);
        // Five-times drive into tanh soft-clips each channel into the range -1 to 1.
        l = (float) Math.tanh(5f * lpState);
        r = (float) Math.tanh(5f * hpState);
        stage1 = MathUtil.smooth(l, stage1, damping, stage1);
        stage2 = MathUtil.smooth(stage1, stage2, damping, stage2);
        stage3Right = MathUtil.smooth(r, stage3Right, damping, stage3Right);
        stage4Right = MathUtil.smooth(stage3Right, stage4Right, damping, stage4Right);
        leftLevel = stage2 * env * amplitude;
        rightLevel = stage4Right * env * amplitude;
        return true;
    }
}
