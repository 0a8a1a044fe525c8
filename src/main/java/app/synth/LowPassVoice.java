/*
 * Renders a mono voice from two oscillators that are detuned apart and share one step and a
 * vibrato that fades in after the attack. Their average is smoothed at 3000 Hz, driven through
 * tanh and smoothed twice at 3500 Hz before the envelope scales it. It returns NaN once the
 * envelope ends.
 */
package app.synth;

import app.util.MathUtil;

public final class LowPassVoice extends DecayVoice {
    public final double step;
    public final float cutoffLow, cutoffHigh;
    /**
     * integrator and resonance hold the phases of the two oscillators; resonance starts at 0.4, so
     * the pair begins out of phase.
     */
    public double integrator, resonance;
    public float stage1, stage2, stage3;

    public LowPassVoice(AudioRenderer renderer, long onset, long offset,
                 float velocity, double frequency) {
        super(renderer, onset, offset, 0.004, 2.5, 0.08);
        cutoffLow = AudioRenderer.onePoleCoeff(3000, renderer.sampleRate);
        cutoffHigh = AudioRenderer.onePoleCoeff(3500, renderer.sampleRate);
        resonance = 0.4;
        amplitude = (0.6f + 0.4f * velocity) * 0.17f;
        balance = 0.55f;
        outputScale = 0.25f;
        step = frequency / renderer.sampleRate;
    }

    @Override
    public final float nextSample() {
        float env = envelope();
        if (Float.isNaN(env)) return env;
        double t = elapsedSeconds();
        // Vibrato depth ramps from 0 at 0.18 s to full at 0.38 s; at t = 0.28 s swell is 0.5.
        double swell = Math.min(1, Math.max(0, (t - 0.18) / 0.2));
        // Pitch moves by up to 0.005 times the table value, read at 5.5 table cycles per second.
        double modulator = 1 + 0.005 * swell
                * AudioRenderer.tableLookup(AudioRenderer.SAW_TABLE, t * 5.5);
        integrator += step * modulator * 1.0023; // two oscillators, detuned slightly apart
        resonance += step * modulator * 0.9977;
        float wave = (AudioRenderer.polyBlep(integrator, step * modulator)
                + AudioRenderer.polyBlep(resonance, step * modulator)) * 0.5f;
        stage1 = MathUtil.smooth(wave, stage1, cutoffLow, stage1);
        // Six-times drive saturates the smoothed mix before the last two stages.
        stage2 = MathUtil.smooth((float) Math.tanh(stage1 * 6f), stage2, cutoffHigh, stage2);
        stage3 = MathUtil.smooth(stage2, stage3, cutoffHigh, stage3);
        return stage3 * env;
    }
}
