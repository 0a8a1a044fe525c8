package androidx.biometric;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * App code (not the biometric library): a message sent by sound pairing, cut into 64-byte data
 * packets (app.runner.Layout2), and which of them the other phone acknowledged.
 */
public final class SoundMessage {
    /** The message id: the first two bytes of SHA-256 over the length-prefixed message. */
    public final int id;
    /** The packets, in order. */
    public final Object packets = new ArrayList();
    /** Per packet, whether it was acknowledged. */
    public final Object acked;

    public SoundMessage(byte[] data) {
        // Two bytes of length, then the message, spread over 57-byte parts.
        byte[] framed = new byte[data.length + 2];
        framed[0] = (byte) (data.length >> 8);
        framed[1] = (byte) data.length;
        System.arraycopy(data, 0, framed, 2, data.length);
        byte[] digest = sha256(framed);
        this.id = (digest[0] & 0xff) << 8 | digest[1] & 0xff;
        int count = (framed.length + 56) / 57;
        if (count > 255) {
            throw new IllegalArgumentException("too long for sound");
        }
        for (int i = 0; i < count; i++) {
            byte[] packet = new byte[64];
            packet[0] = (byte) 0xb0;
            packet[1] = (byte) (id >> 8);
            packet[2] = (byte) id;
            packet[3] = (byte) i;
            packet[4] = (byte) count;
            System.arraycopy(framed, i * 57, packet, 5, Math.min(57, framed.length - i * 57));
            seal(packet);
            ((ArrayList) packets).add(packet);
        }
        this.acked = new boolean[count];
    }

    /** How many packets were acknowledged. */
    public final int ackedCount() {
        int acked = 0;
        for (boolean done : (boolean[]) this.acked) {
            if (done) {
                acked++;
            }
        }
        return acked;
    }

    /** Writes the check of a packet: the first two SHA-256 bytes over its first 62 bytes. */
    public static void seal(byte[] packet) {
        byte[] digest = sha256(Arrays.copyOf(packet, 62));
        packet[62] = digest[0];
        packet[63] = digest[1];
    }

    public static byte[] sha256(byte[] data) {
        try {
            return MessageDigest.getInstance("SHA-256").digest(data);
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
