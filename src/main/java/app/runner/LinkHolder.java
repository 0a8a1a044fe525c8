package app.runner;

import androidx.biometric.o_2;

/**
 * Holds its three values, all fixed at construction.
 */
public final class LinkHolder {
    public final o_2 prompt;
    public final SoundPairer owner;
    public final int flags;

    public LinkHolder(SoundPairer owner, o_2 prompt, int flags) {
        this.owner = owner;
        this.prompt = prompt;
        this.flags = flags;
    }
}
