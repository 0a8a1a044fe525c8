package app.synth;

/** A block of samples and the sample rate they belong to */
public final class Wavetable {
    /**
     * This is the caller's array itself, so later writes to it show through.
     */
    public final float[] samples;
    public final int sampleRate;

    public Wavetable(float[] samples, int sampleRate) {
        this.samples = samples;
        this.sampleRate = sampleRate;
    }
}
