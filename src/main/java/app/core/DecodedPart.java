package app.core;

import java.util.ArrayList;

/** A message rejoined from disguised texts: its bytes, when its first text was sent, and those texts. */
public final class DecodedPart {
    public final byte[] content;
    public final long time;
    public final ArrayList<PendingMessage> parts;

    public DecodedPart(byte[] content, long time, ArrayList<PendingMessage> parts) {
        this.content = content;
        this.time = time;
        this.parts = parts;
    }
}
