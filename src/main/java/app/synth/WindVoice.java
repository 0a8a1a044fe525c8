package app.synth;

import app.game.Rng;

// Wind: a band-limited oscillator with a little noise, shaped by three fixed filters.
// The velocity maps to level and the frequency to the oscillator pitch.
public final class WindVoice extends DecayVoice {
    public final double step;
    public final Rng noise;
    public final SmoothingFilter lowBand, midBand, highBand;
    public double integrator;

    public WindVoice(AudioRenderer context, long startSample, long lengthSamples, float sweep, double frequency, long seed) {
        // Bursts shorter than 0.15 s get a shorter envelope time.
        super(context, startSample, lengthSamples, lengthSamples < context.sampleRate * 0.15 ? 0.015 : 0.06, 30, 0.09);
        amplitude = (0.5f + sweep * 0.5f) * 0.19f;
        balance = 0.6f;
        outputScale = 0.4f;
        step = frequency / context.sampleRate;
        noise = new Rng(seed);
        lowBand = new SmoothingFilter(300, 1.5, context.sampleRate);
        midBand = new SmoothingFilter(1000, 1.5, context.sampleRate);
        highBand = new SmoothingFilter(2700, 2.0, context.sampleRate);
    }

    @Override
    public final float nextSample() {
        float envelope = envelope();
        // The envelope's NaN is passed on as the end-of-voice signal.
        if (Float.isNaN(envelope)) return envelope;
        double t = elapsedSeconds();
        // The vibrato depth fades in from 0 at 0.12 s to full at 0.32 s.
        double swing = Math.min(1, Math.max(0, (t - 0.12) / 0.2));
        // At full depth the pitch moves by up to 0.6%, with t * 5.8 as the table phase.
        double inc = step * (1 + 0.006 * swing * AudioRenderer.tableLookup(AudioRenderer.SAW_TABLE, t * 5.8));  // slow pitch swing
        integrator += inc;
        // The increment is passed along so the step edge is smoothed to match the current pitch.
        float signal = AudioRenderer.polyBlep(integrator, inc) + noise.nextFloat() * 0.04f;
        float low = lowBand.filter(signal) * 0.8f;
        // The three bands are summed with weights 0.8, 1.0 and 0.7.
        float lowMid = midBand.filter(signal) * 1.0f + low;
        float mix = highBand.filter(signal) * 0.7f + lowMid;
        return mix * envelope;
    }
}
