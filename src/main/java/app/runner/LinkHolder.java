/*
 * Groups a SoundPairer, a message and an acknowledgement count; all three fields are final and set
 * once in the constructor.
 */
package app.runner;

import androidx.biometric.SoundMessage;

public final class LinkHolder {
    public final SoundMessage message;
    public final SoundPairer owner;
    public final int ackedBefore;

    public LinkHolder(SoundPairer owner, SoundMessage message, int ackedBefore) {
        this.owner = owner;
        this.message = message;
        this.ackedBefore = ackedBefore;
    }
}
