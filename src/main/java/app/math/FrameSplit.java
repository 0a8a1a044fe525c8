package app.math;

import java.util.ArrayList;

/** A payload as "#w" texts: the message id its pieces share (-1 for a single frame) and the texts. */
public final class FrameSplit {
    public final int messageId;
    public final ArrayList parts;

    public FrameSplit(int messageId, ArrayList parts) {
        this.messageId = messageId;
        this.parts = parts;
    }
}
