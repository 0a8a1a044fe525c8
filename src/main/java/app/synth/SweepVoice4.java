package app.synth;

import app.dsp.ResonantFilter;
import app.game.Rng;

/**
 * A rising sweep: white noise through a resonant filter whose cutoff climbs exponentially from 300 to 8000 Hz, growing louder
 * as it goes and fading out over its last 400 samples.
 */
public final class SweepVoice4 extends SynthVoice {
    public final AudioRenderer owner;
    public final ResonantFilter filter = new ResonantFilter(0);
    public final Rng random;
    /**The sweep's length in samples, at least one.*/
    public final long duration;

    public SweepVoice4(AudioRenderer owner, long sequence, long durationSamples, float side, long seed) {
        super(owner, sequence);
        this.owner = owner;
        // The floor of one keeps the division by duration below from ever being by zero.
        duration = Math.max(1, durationSamples);
        amplitude = 0.22f * side;
        outputScale = 0.35f;
        random = new Rng(seed);
    }

    @Override
    public final float nextSample() {
        long samplePosition = sampleCount;
        if (samplePosition >= duration) return Float.NaN;
        double position = (double) samplePosition / duration;
        // The cutoff is exponential in position. For example, halfway gives 300·√(8000/300), about
        // 1549 Hz.
        double cutoff = 300.0 * Math.pow(8000.0 / 300.0, position);
        float fade =
            samplePosition > duration - 400 ? (duration - samplePosition) / 400f : 1.0f;
        float boost = random.nextFloat();
        float filterCutoff =
            AudioRenderer.bandLimitedSample(owner, cutoff);
        ResonantFilter voice = this.filter;
        voice.process(boost, filterCutoff, 0.5f);
        // Loudness grows with position squared, so halfway is 0.25. The filter's state is read
        // through output.
        return voice.output * (float) (position * position) * fade;
    }
}
