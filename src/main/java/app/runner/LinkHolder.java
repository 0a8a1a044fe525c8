package app.runner;

import androidx.biometric.o_2;

/**
 * Holds its three values, all fixed at construction.
 */
public final class LinkHolder {
    public final o_2 message;
    public final SoundPairer owner;
    public final int ackedBefore;

    public LinkHolder(SoundPairer owner, o_2 message, int ackedBefore) {
        this.owner = owner;
        this.message = message;
        this.ackedBefore = ackedBefore;
    }
}
