/*
 * Synthesizes two polyBLEP saws, the second 0.5 percent sharp, through a ResonantFilter, then
 * soft-clips and applies the inherited envelope; a NaN envelope ends the voice.
 */
package app.synth;

import app.dsp.ResonantFilter;

/** Two detuned band-limited saws through a resonant filter whose cutoff follows the note's progress. */
public final class SweepVoice3 extends DecayVoice {
    public final AudioRenderer context;
    public final double step;
    public final float cutoffBase;
    public final ResonantFilter filter = new ResonantFilter(0);
    public double phase, phase2;

    public SweepVoice3(AudioRenderer context, long start, long end, float pitch, double freq) {
        super(context, start, end, 0.003, 30, 0.03);
        this.context = context;
        this.amplitude = 0.3f;
        this.outputScale = 0.05f;
        this.step = freq / context.sampleRate;
        // With pitch 0.5 the base is 500 + 1500 = 2000.
        this.cutoffBase = 500 + 3000 * pitch;
    }

    @Override
    public final float nextSample() {
        final float envelope = envelope();
        if (Float.isNaN(envelope)) {
            return Float.NaN;
        }
        phase += step;
        phase2 += step * 1.005;
        final float saw = AudioRenderer.polyBlep(phase, step) + AudioRenderer.polyBlepPair(phase, step) + 0.6f * AudioRenderer.polyBlep(phase2, step);
        // Math.max keeps a zero endTime from dividing by zero.
        final double progress = Math.min(1.0, sampleCount / (double)Math.max(1, endTime));
        final float mod = AudioRenderer.tableLookup(AudioRenderer.SAW_TABLE, progress / 2);
        // mod is the saw table read at half the note's progress, squared, so the cutoff moves up
        // from 110 by cutoffBase times mod squared.
        final float cutoff = 110 + cutoffBase * mod * mod;
        final float rumble = AudioRenderer.bandLimitedSample(context, cutoff);
        final float out = filter.process(saw * 0.4f, rumble, 0.35f);
        // tanh keeps the driven signal within -1 to 1 before the envelope.
        return (float)Math.tanh(out * 2.5) * envelope;
    }
}
