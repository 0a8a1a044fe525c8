/*
 * Pairs decoded audio samples with the sample rate they were recorded at.
 */
package app.media;

public final class AudioClip {
    public final float[] samples;
    public final int sampleRate;

    public AudioClip(float[] samples, int rate) {
        this.samples = samples;
        sampleRate = rate;
    }
}
