/*
 * Computes a per-sample envelope for voices: a linear attack ramp times an exponential decay,
 * times an exponential release once sampleCount reaches endTime. Each call advances the gains, so
 * it must run exactly once per sample, and it returns NaN once the release gain drops below
 * 5.0E-4.
 */
package app.synth;

public abstract class DecayVoice extends SynthVoice {

    public final long endTime;
    public final float length;
    public final float decayRate;
    public final float releaseRate;

    public float decayGain = 1.0F;
    public float releaseGain = 1.0F;

    public DecayVoice(AudioRenderer renderer, long startTime, long endTime, double attackSeconds, double decaySeconds, double releaseSeconds) {
        super(renderer, startTime);
        this.endTime = endTime;
        // Attack length in samples, floored at 1 so the ramp division never divides by zero; 0.025
        // s at 48000 Hz gives 1200.
        this.length = (float) Math.max(1.0, attackSeconds * renderer.sampleRate);
        this.decayRate = AudioRenderer.decayCoeff(decaySeconds, renderer.sampleRate);
        this.releaseRate = AudioRenderer.decayCoeff(releaseSeconds, renderer.sampleRate);
    }

    public final float envelope() {
        this.decayGain = this.decayGain * this.decayRate;
        if (this.sampleCount >= this.endTime) {
            this.releaseGain *= this.releaseRate;
            if (this.releaseGain < 5.0E-4F) {
                return Float.NaN;
            }
        }

        return Math.min(1.0F, (float) this.sampleCount / this.length) * this.decayGain * this.releaseGain;
    }
}
