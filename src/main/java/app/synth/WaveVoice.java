/*
 * Advances one phase and shapes it by mode after the DecayVoice envelope. The constructor also
 * picks the three envelope timings and the amplitude per mode, and any mode other than 0 or 1
 * takes the octave branch.
 */
package app.synth;

/**
 * One continuous-phase oscillator voice.
 * Mode selects the timbre: 0 a stepped triangle, 1 a saturated tone with a
 * falling pitch bend, 2 a tone with its octave.
 */
public final class WaveVoice extends DecayVoice {
    public final double phaseStep;
    public final int mode;
    public double phase;

    public WaveVoice(AudioRenderer config, long time, long frames, float velocity, double frequency, int mode) {
        super(config, time, frames, mode == 1 ? 0.002 : mode == 2 ? 0.004 : 0.001,
            mode == 1 ? 1.2 : 30, mode == 1 ? 0.06 : mode == 2 ? 0.03 : 0.01);
        this.mode = mode;
        amplitude = velocity * (mode == 1 ? 0.34f : mode == 2 ? 0.3f : 0.22f);
        phaseStep = frequency / config.sampleRate;
    }

    @Override
    public final float nextSample() {
        float out = envelope();
        if (Float.isNaN(out)) return out;
        switch (mode) {
            case 0 -> {
                // A triangle wave quantized to a few levels.
                phase += phaseStep;
                double position = phase - Math.floor(phase);
                double raw = 4 * Math.abs(position - 0.5) - 1;
                // raw spans -1..1; multiplied by 7.5 and rounded, it gives 16 levels from -7/7.5
                // to 8/7.5, because Math.round rounds -7.5 up to -7. For example, raw 0.3 becomes
                // 2/7.5, about 0.267.
                return out * (Math.round((float) raw * 7.5f) / 7.5f);
            }
            case 1 -> {
                // The pitch multiplier starts at 1.5 and falls toward 1 with a 30 ms time
                // constant; at t = 0.03 s it is about 1.18.
                double pitch = 1 + 0.5 * Math.exp(-elapsedSeconds() / 0.03);
                phase += phaseStep * pitch;
                return out * (float) Math.tanh(AudioRenderer.tableLookup(AudioRenderer.SAW_TABLE, phase) * 2.5);
            }
            default -> {
                phase += phaseStep;
                return out * (AudioRenderer.tableLookup(AudioRenderer.SAW_TABLE, phase)
                    + 0.15f * AudioRenderer.tableLookup(AudioRenderer.SAW_TABLE, phase * 2));
            }
        }
    }
}
