package app.math;

import java.util.List;

/** A verified type-2 init message, unpacked by WispHandshake.parseInit. */
public final class HandshakeInit {
    /** The whole message, kept for the transcript hash. */
    public final byte[] encoded;
    public final byte[] senderKey;
    public final byte[] dhPublicKey;
    public final byte[] kemPublicKey;
    /** Seconds since the epoch when the init was made. */
    public final long timestamp;
    /** The recipient's number as packed digits. */
    public final byte[] recipient;
    /** The in-person codes it carries, 8 bytes each; empty for a setup over SMS. */
    public final List<byte[]> codes;

    public HandshakeInit(byte[] encoded, byte[] senderKey, byte[] dhPublicKey, byte[] kemPublicKey, long timestamp,
            byte[] recipient, List<byte[]> codes) {
        this.encoded = encoded;
        this.senderKey = senderKey;
        this.dhPublicKey = dhPublicKey;
        this.kemPublicKey = kemPublicKey;
        this.timestamp = timestamp;
        this.recipient = recipient;
        this.codes = codes;
    }
}
