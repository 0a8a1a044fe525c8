/*
 * Models a plucked string: the constructor fills a circular buffer with smoothed xorshift noise,
 * and each nextSample reads it a fractional delay behind the write index, writes back the scaled
 * average of that read and the previous one, and advances. After releaseTick the output gain
 * decays per sample until it drops below 0.0005; past four seconds the voice returns NaN
 * regardless.
 */
package app.synth;

import app.util.MathUtil;

/** Karplus-Strong string: a delay line seeded with smoothed xorshift noise and fed back through a two-sample average. */
public final class PluckedString extends SynthVoice {
    public final long releaseTick;
    public final float[] buffer;
    public final float damping;
    public final double delayLength;
    public int writeIndex;
    public float gain, lastOutput;

    public PluckedString(AudioRenderer context, long start, long end, float volume, double formant, long noiseSeed) {
        super(context, start);
        this.damping = AudioRenderer.decayCoeff(0.08, context.sampleRate);
        this.gain = 1;
        this.releaseTick = end;
        this.amplitude = (context.stereoMode ? 1.3f : 0.5f) * volume;
        this.outputScale = 0.3f;
        this.balance = 0.4f;
        // sampleRate / formant is the loop length in samples: at 44100 Hz and formant 441 it is
        // 100, delay becomes 99.5 and the buffer holds 101 slots, so one wrap always brings a
        // negative read index into range.
        double frequency = context.sampleRate / formant;
        double delay = frequency - 0.5;
        this.delayLength = delay;
        this.buffer = new float[(int) delay + 2];
        // Seeded with smoothed noise.
        long st = noiseSeed == 0 ? 1 : noiseSeed;
        float smoother = 0.3f + volume * 0.5f, previous = 0;
        int i = 0;
        while (i < buffer.length) {
            st ^= st << 13;
            st ^= st >>> 7;
            st ^= st << 17;
            previous += smoother * ((st >>> 40) / 8388608f - 1 - previous);
            buffer[i] = previous;
            i++;
        }
    }

    @Override
    public final float nextSample() {
        if (sampleCount >= releaseTick) {
            gain *= damping;
            if (gain < 0.0005f) {
                return Float.NaN;
            }
        }
        if (elapsedSeconds() > 4) {
            return Float.NaN;
        }
        double index = writeIndex - delayLength;
        if (index < 0) {
            index += buffer.length;
        }
        final int i = (int)index;
        final float fraction = (float)(index - i);
        final float sample = MathUtil.interpolate(buffer[(i + 1) % buffer.length], buffer[i], fraction, buffer[i]);
        // Scaling the two-sample sum by 0.498 gives a loop gain of 0.996, so the tone loses energy
        // on each pass.
        buffer[writeIndex] = (sample + lastOutput) * 0.498f;
        this.lastOutput = sample;
        writeIndex++;
        if (writeIndex == buffer.length) {
            writeIndex = 0;
        }
        return gain * sample;
    }
}
