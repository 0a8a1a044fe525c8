/*
 * Renders a plucked tone by reading a saw table whose phase is bent by the table's own output. The
 * bend shrinks as a per-sample gain decays. renderer.song.seed selects one of three presets (1, 2
 * or any other) for sustain, level, brightness, shaping, decay and an LFO that can move balance
 * and dip the level. The LFO reads the absolute sample position, so voices with the same rate
 * share its phase.
 */
package app.synth;

public final class PluckVoice3 extends DecayVoice {
    public float gain;
    public final double step;
    public final float brightness;
    public final float decay;
    public final float offset;
    public final float mixLevel;
    public final float dampDepth;
    public final float shapeDrive;
    public final double rate;
    public double phase;

    public PluckVoice3(AudioRenderer renderer, long onset, long offset,
                float velocity, double frequency) {
        // The second envelope argument is 2.0 for seed 2, 1.0 for seed 1 and 1.4 otherwise.
        super(renderer, onset, offset,
                0.003, renderer.song.seed == 2 ? 2.0 : renderer.song.seed == 1 ? 1.0 : 1.4,
                0.12);
        gain = 1f;
        // pow(velocity, 1.3) lowers quiet notes more than a linear scale would: velocity 0.5 gives
        // about 0.406 of full.
        amplitude = (renderer.song.seed == 2 ? 0.12f : 0.16f) * (float) Math.pow(velocity, 1.3);
        outputScale = 0.3f;
        step = frequency / renderer.sampleRate;
        switch (renderer.song.seed) {
            case 1:
                brightness = 0.8f + velocity * 1.6f;
                this.offset = 0.9f;
                mixLevel = 0f;
                dampDepth = 0.18f;
                shapeDrive = 1.8f;
                decay = AudioRenderer.decayCoeff(0.5, renderer.sampleRate);
                // The seed 1 LFO runs at 5.5 table cycles per second.
                rate = 5.5 / renderer.sampleRate;
                break;
            case 2:
                brightness = 0.3f + velocity * 0.8f;
                this.offset = 0.1f;
                mixLevel = 0f;
                dampDepth = 0f;
                shapeDrive = 0f;
                decay = AudioRenderer.decayCoeff(0.25, renderer.sampleRate);
                // A rate of 0 freezes the LFO at table position 0.
                rate = 0.0;
                break;
            default:
                brightness = 0.6f + velocity * 2.2f;
                this.offset = 0.25f;
                mixLevel = 0.3f;
                dampDepth = 0f;
                shapeDrive = 0f;
                decay = AudioRenderer.decayCoeff(0.3, renderer.sampleRate);
                // bpm / 30 is two cycles per beat, which is 4 per second at 120 bpm.
                rate = renderer.song.bpm / 30.0 / renderer.sampleRate;
                break;
        }
    }

    @Override
    public final float nextSample() {
        float env = envelope();
        if (Float.isNaN(env)) return env;
        phase += step;
        gain *= decay;
        // The bend falls from brightness + offset at the attack toward offset. For the default
        // preset at velocity 1 it starts near 3.05 / 2π ≈ 0.485 and settles near 0.040.
        float warp = (brightness * gain + offset) / 6.2831855f;
        /* phase modulation of the table by itself, deepest at the attack */
        float heard = AudioRenderer.tableLookup(AudioRenderer.SAW_TABLE,
                phase + AudioRenderer.tableLookup(AudioRenderer.SAW_TABLE, phase) * warp);
        if (shapeDrive > 0) {
            // Dividing by tanh(drive) keeps an input of 1 at 1 after shaping.
            heard = (float) Math.tanh(heard * shapeDrive) / (float) Math.tanh(shapeDrive);
        }
        heard *= env;
        double t = (startSample + sampleCount) * rate;
        float lfo = AudioRenderer.tableLookup(AudioRenderer.SAW_TABLE, t);
        // Only the default preset moves balance, by 0.3 × lfo around 0.5; the others hold 0.5.
        balance = mixLevel * lfo + 0.5f;
        // Only seed 1 dips: the level is 0.82 with lfo at 1 and 1 with lfo at -1.
        float level = 1f - dampDepth * (0.5f + 0.5f * lfo);
        return heard * level;
    }
}
