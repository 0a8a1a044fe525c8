package app.handshake;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import app.math.WispHandshake;

/**
 * Our own pending handshake: the init message we sent and the private keys needed to complete it
 * once the answer comes. Stored (sealed) as handshake record 0.
 */
public final class ActivityHost {
    /** The signed init message. */
    public final byte[] data;
    public final byte[] dhPrivateKey;
    public final byte[] kemPrivateKey;

    public ActivityHost(byte[] data, byte[] dhPrivateKey, byte[] kemPrivateKey) {
        this.data = data;
        this.dhPrivateKey = dhPrivateKey;
        this.kemPrivateKey = kemPrivateKey;
    }

    /** Version 1, then the three fields, each with an int length. */
    public byte[] encode() {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            DataOutputStream d = new DataOutputStream(out);
            d.writeByte(1);
            WispHandshake.writeBytes(d, data);
            WispHandshake.writeBytes(d, dhPrivateKey);
            WispHandshake.writeBytes(d, kemPrivateKey);
            return out.toByteArray();
        } catch (IOException impossible) {
            throw new IllegalStateException(impossible);
        }
    }

    /** Reads what encode wrote; anything else throws IllegalArgumentException. */
    public static ActivityHost parse(byte[] stored) {
        try {
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(stored));
            if (in.readByte() != 1) {
                throw new IllegalArgumentException("Unknown handshake format");
            }
            ActivityHost host = new ActivityHost(WispHandshake.readBytes(in), WispHandshake.readBytes(in), WispHandshake.readBytes(in));
            if (in.available() > 0) {
                throw new IllegalArgumentException("Bytes after the handshake");
            }
            return host;
        } catch (IOException e) {
            throw new IllegalArgumentException("Unreadable handshake", e);
        }
    }
}
