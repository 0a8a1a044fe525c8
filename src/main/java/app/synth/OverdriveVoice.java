/*
 * Sums a table tone with its second and third harmonics, weighted 1, 0.45 and 0.2, smooths them
 * with a 2000 Hz one-pole coefficient, then saturates with tanh. The drive is envelope() times 1.3
 * times a tone factor that slides from 1.0 toward 0.6.
 */
package app.synth;

import app.util.MathUtil;

/** Lead: a table tone with its second and third harmonics, low-passed and saturated, with a soft tone decay. */
public final class OverdriveVoice extends DecayVoice {
    public final double phaseStep;
    public final float tone, cutoff;
    public double phase;
    public float state, envelope = 1f;

    public OverdriveVoice(AudioRenderer config, long time, long frames, float velocity, double frequency) {
        super(config, time, frames, 0.006, 2.5, 0.05);
        tone = AudioRenderer.decayCoeff(0.25, config.sampleRate);
        cutoff = AudioRenderer.onePoleCoeff(2000, config.sampleRate);
        amplitude = 0.42f * velocity;
        outputScale = 0.04f;
        phaseStep = frequency / config.sampleRate;
    }

    @Override
    public final float nextSample() {
        float env = envelope();
        if (Float.isNaN(env)) return env;
        phase += phaseStep;
        // This envelope field is separate from envelope(); it only shapes the drive and shrinks by
        // the 0.25 s coefficient every sample.
        envelope *= tone;
        float signal = AudioRenderer.tableLookup(AudioRenderer.SAW_TABLE, phase)
            + 0.45f * AudioRenderer.tableLookup(AudioRenderer.SAW_TABLE, phase * 2.0)
            + 0.2f * AudioRenderer.tableLookup(AudioRenderer.SAW_TABLE, phase * 3.0);
        state = MathUtil.smooth(signal, state, cutoff, state);
        return (float) Math.tanh(state * 1.3 * env * (0.6f + 0.4f * envelope));
    }
}
