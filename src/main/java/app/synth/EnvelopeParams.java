package app.synth;

/** Envelope settings; the attack is limited to under half a second of frames. */
public final class EnvelopeParams {
    public final AudioRenderer config;
    public final double maxAttack, maxDecay, release;
    public int shape;
    public float attackGain, decayGain, sustainGain;

    public EnvelopeParams(AudioRenderer config, double attack, double decay, double release) {
        this.config = config;
        // Capped at 0.45 s of frames: 21600 at 48000 Hz.
        maxAttack = Math.min(attack, config.sampleRate * 0.45);
        // Decay can never exceed the capped attack.
        maxDecay = Math.min(decay, maxAttack);
        this.release = release;
    }
}
