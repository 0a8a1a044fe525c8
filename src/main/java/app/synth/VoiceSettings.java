package app.synth;

import app.session.ChunkInfo;

/**
 * One region of a sound bank: the keys it covers, the key its sample was recorded at, a fine tune
 * in cents, the sample itself (16-bit PCM with its loop points) and its envelope and mix settings.
 */
public final class VoiceSettings {
    public final int loKey, hiKey, rootKey, tuneCents;
    public final ChunkInfo sample;
    public final boolean loop;
    /** Envelope times in seconds, sustain and gain as levels, pan from 0 (left) to 1 (right). */
    public final float attack, hold, decay, sustain, release, gain, pan;

    public VoiceSettings(int loKey, int hiKey, int rootKey, int tuneCents, ChunkInfo sample, boolean loop,
            float attack, float hold, float decay, float sustain, float release, float gain, float pan) {
        this.loKey = loKey;
        this.hiKey = hiKey;
        this.rootKey = rootKey;
        this.tuneCents = tuneCents;
        this.sample = sample;
        this.loop = loop;
        this.attack = attack;
        this.hold = hold;
        this.decay = decay;
        this.sustain = sustain;
        this.release = release;
        this.gain = gain;
        this.pan = pan;
    }

    /** The 16-bit frames of the sample. */
    public short[] frames() {
        return (short[]) sample.values;
    }

    /** Loop start and end in frames ({@link ChunkInfo#offset} and {@link ChunkInfo#length}). */
    public int loopStart() {
        return sample.offset;
    }

    public int loopEnd() {
        return sample.length;
    }
}
