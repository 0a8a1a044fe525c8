package app.synth;

import app.util.MathUtil;

/**
 * Base voice: subclasses produce mono samples, and processSample scales and pans them into two
 * levels.
 */
public abstract class SynthVoice {
    public final AudioRenderer synth;
    public final long startSample;
    public float amplitude, balance, outputScale, leftLevel, rightLevel, envelope;  // balance: 0 = left, 0.5 = centre, 1 = right
    public long sampleCount;
    public EnvelopeParams envelopeFollower;  // optional two-stage smoothing with a gliding coefficient

    public SynthVoice(AudioRenderer synth, long startSample) {
        this.synth = synth;
        this.balance = 0.5f;
        this.startSample = startSample;
    }

    // Elapsed time of this voice.
    public final double elapsedSeconds() {
        return sampleCount / (double) synth.sampleRate;
    }

    // Produces the next sample. Returns Float.NaN when the voice is done.
    public abstract float nextSample();

    /**
     * Returns false once the voice is done, zeroing both levels so the last value is not mixed
     * again.
     */
    public boolean processSample() {
        float signal = nextSample();
        // Counted after nextSample, so the first sample sees an elapsed time of 0.
        sampleCount++;
        if (Float.isNaN(signal)) {
            leftLevel = rightLevel = 0;
            return false;
        }
        // Two smoothing stages; the coefficient glides from maxAttack towards maxDecay
        // (never below 120) and is recomputed every 16 samples.
        if (envelopeFollower != null) {
            int rate = envelopeFollower.config.sampleRate;
            // Post-increment, so the coefficient is also computed on the very first sample.
            if ((envelopeFollower.shape++ & 15) == 0) {
                double maxDecay = envelopeFollower.maxDecay;
                // The cutoff decays exponentially from maxAttack towards maxDecay at a pace set by
                // release.
                double cutoff = Math.max(120, Math.exp(-envelopeFollower.shape / (envelopeFollower.release * rate))
                    * (envelopeFollower.maxAttack - maxDecay) + maxDecay);
                envelopeFollower.attackGain = AudioRenderer.onePoleCoeff(cutoff, rate);
            }
            envelopeFollower.decayGain = MathUtil.smooth(signal,
                envelopeFollower.decayGain, envelopeFollower.attackGain, envelopeFollower.decayGain);
            signal = MathUtil.smooth(envelopeFollower.decayGain, envelopeFollower.sustainGain,
                envelopeFollower.attackGain, envelopeFollower.sustainGain);
            envelopeFollower.sustainGain = signal;
        }
        float value = signal * amplitude;
        // Pan between the two channels.
        leftLevel = (1f - balance) * value * 2f * 0.7071f;
        rightLevel = value * balance * 2f * 0.7071f;
        return true;
    }
}
