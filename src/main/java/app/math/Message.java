/*
 * Stored chat message whose constructor enforces how the attachment, its type and the encrypted
 * flag fit together.
 */
package app.math;

public final class Message {
    public final String address;
    public final long timestamp;
    public final boolean outgoing;
    public final String text;
    public final int attachmentType;
    public final byte[] attachment;
    public final int flags;

    public Message(String address, long timestamp, boolean outgoing, String text, int attachmentType, byte[] attachment, int flags) {
        // Type 0 means no attachment: a nonzero type with a null attachment throws, as does type 0
        // with an array.
        if ((attachmentType == 0) != (attachment == null)) {
            throw new IllegalArgumentException("An attachment needs a type, and a type needs an attachment");
        }
        //flag bit 0 marks an encrypted message
        if ((flags & 1) == 0 && attachmentType != 0) {
            // For example flags 0 with type 3 throws here, while flags 1 with type 3 passes.
            throw new IllegalArgumentException("Only encrypted messages have attachments");
        }
        this.address = address;
        this.timestamp = timestamp;
        this.outgoing = outgoing;
        this.text = text;
        this.attachmentType = attachmentType;
        this.attachment = attachment;
        this.flags = flags;
    }
}
