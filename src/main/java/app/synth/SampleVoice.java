package app.synth;

/**
 * A recorded instrument from the sound bank: the region's sample played at the note's pitch, once
 * per interval (a power chord plays root, fifth and octave), with the region's envelope. A drum
 * plays its sample once to the end; other notes loop where the region loops and fade out after
 * their end.
 */
public final class SampleVoice extends SynthVoice {
    public final VoiceSettings region;
    public final short[] frames;
    public final double[] positions, steps;
    public final long end;
    public final boolean drum;
    public final float chordGain;
    public final int loopStart, loopEnd;
    /** Per-sample release factor, and a one-pole low-pass coefficient (1 leaves the sound open). */
    public float releaseFactor, cutoff = 1f;
    public float releaseGain = 1f, filtered;

    public SampleVoice(AudioRenderer renderer, long start, long end, float volume, VoiceSettings region, int pitch,
            int[] intervals, float chordGain, boolean drum) {
        super(renderer, start);
        this.region = region;
        this.frames = region.frames();
        this.end = end;
        this.drum = drum;
        this.chordGain = chordGain;
        this.amplitude = volume * (region.gain > 0 ? region.gain : 1f);
        this.balance = region.pan;
        this.outputScale = 0.2f;
        this.releaseFactor = AudioRenderer.decayCoeff(Math.max(0.01, region.release), renderer.sampleRate);
        boolean loops = !drum && region.loop && region.loopEnd() > region.loopStart() && region.loopEnd() <= frames.length;
        this.loopStart = loops ? region.loopStart() : -1;
        this.loopEnd = loops ? region.loopEnd() : -1;
        positions = new double[intervals.length];
        steps = new double[intervals.length];
        for (int i = 0; i < intervals.length; i++) {
            // Banks are recorded at 44.1 kHz; the step also carries the region's fine tune.
            double semitones = pitch + intervals[i] - region.rootKey + region.tuneCents / 100.0;
            steps[i] = Math.pow(2, semitones / 12.0) * 44100.0 / renderer.sampleRate;
        }
    }

    /** The envelope before release: attack ramp, hold, then a decay towards the sustain level. */
    public final float envelopeLevel(double t) {
        if (region.attack > 0 && t < region.attack) return (float) (t / region.attack);
        t -= Math.max(0, region.attack);
        if (t < region.hold) return 1f;
        t -= region.hold;
        if (region.decay <= 0) return drum ? 1f : Math.max(region.sustain, 0f);
        float sustain = drum ? 0f : region.sustain;
        return (float) (sustain + (1 - sustain) * Math.exp(-t / region.decay));
    }

    @Override
    public final float nextSample() {
        if (end >= 0 && sampleCount >= end) {
            releaseGain *= releaseFactor;
            if (releaseGain < 5.0E-4F) return Float.NaN;
        }
        float sum = 0f;
        boolean sounding = false;
        for (int i = 0; i < positions.length; i++) {
            double pos = positions[i];
            if (loopEnd > 0 && pos >= loopEnd) pos = loopStart + (pos - loopStart) % (loopEnd - loopStart);
            int index = (int) pos;
            if (index + 1 < frames.length) {
                float frac = (float) (pos - index);
                sum += (frames[index] * (1f - frac) + frames[index + 1] * frac) / 32768f;
                sounding = true;
            }
            positions[i] = pos + steps[i];
        }
        if (!sounding) return Float.NaN;
        filtered += cutoff * (sum - filtered);
        return filtered * chordGain * envelopeLevel(elapsedSeconds()) * releaseGain;
    }
}
