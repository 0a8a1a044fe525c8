package messages;

import androidx.biometric.SoundMessage;

import java.util.HashMap;

/**
 * A message being received by sound pairing (app.runner.SoundPairer.receive): the 57-byte parts
 * heard so far per message id, and the whole message once its parts joined and matched their id.
 */
public final class ChatSession {
    /** Message id to its parts (byte[count][], null until heard). */
    public final Object chunks = new HashMap();
    /** The whole message, or null. */
    public Object payload;
    /** The id of the message a part was last stored for, or -1. */
    public int lastId = -1;
    /** The id of the whole message, or -1. */
    public int completedId = -1;

    /**
     * The acknowledgement packet for the whole message or else the last one heard: its bitmap
     * names the parts received. Null when no message is known.
     */
    public final byte[] buildAck() {
        int id = payload != null ? completedId : lastId;
        byte[][] parts = (byte[][]) ((HashMap) chunks).get(id);
        if (parts == null) {
            return null;
        }
        byte[] packet = new byte[64];
        packet[0] = (byte) 0xc0;
        packet[1] = (byte) (id >> 8);
        packet[2] = (byte) id;
        int received = 0;
        for (int i = 0; i < parts.length; i++) {
            if (parts[i] != null) {
                packet[5 + i / 8] |= (byte) (0x80 >> (i % 8));
                received++;
            }
        }
        packet[3] = (byte) received;
        packet[4] = (byte) parts.length;
        SoundMessage.seal(packet);
        return packet;
    }
}
