package app.runner;

import androidx.biometric.o_2;

/**
 * Holds its three values, all fixed at construction.
 */
public final class LinkHolder {
    public final o_2 prompt;
    public final ActionSelector selector;
    public final int networkId;

    public LinkHolder(ActionSelector selector, o_2 prompt, int networkId) {
        this.selector = selector;
        this.prompt = prompt;
        this.networkId = networkId;
    }
}
