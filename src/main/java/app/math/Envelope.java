/*
 * Holds a sender, a body and an optional timestamped attachment as final fields.
 */
package app.math;

public final class Envelope {
    public final String sender;
    public final byte[] body;
    public final boolean encrypted;
    public final byte[] attachment;
    public final long attachmentTime; //0 when there is no attachment

    public Envelope(String sender, byte[] body, boolean encrypted, byte[] attachment, long attachmentTime) {
        this.sender = sender;
        this.body = body;
        this.encrypted = encrypted;
        this.attachment = attachment;
        // A time passed with a null attachment is discarded rather than stored.
        this.attachmentTime = attachment == null ? 0 : attachmentTime;
    }
}
