package app.runner;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;

/**
 * The 8-byte frames by which two phones of a sound link know each other: a class byte, a 6-byte
 * tag and the sender's own nonce byte. Frames that end in our own nonce are our own echo.
 *
 * <p>The tag is a digest of what only the two phones share (the pairing key when there is one,
 * else the safety number), the link kind and the current half minute, so the same frame looks
 * different every 30 s. Classes come in pairs, the second of each pair when a pairing key is set:
 * 1/4 a handshake token, 2/5 a confirmed move, 3/6 a move announcement.
 */
public final class SmallNodeListener {
    public static final int LENGTH = 8;
    /** How long a tag stays the same. */
    public static final long SLOT_MS = 30000L;

    private static final byte[] LABEL = "wisp-sound-link-v1".getBytes(StandardCharsets.UTF_8);
    private static final byte[] MOVE_LABEL = "wisp-sound-link-move-v1".getBytes(StandardCharsets.UTF_8);

    public final int nodeId;
    public final byte[] shared;
    public final byte[] pairingKey;
    public final byte nonce;

    public SmallNodeListener(int nodeId, String deviceName, byte[] pairingKey, byte nonce) {
        this.nodeId = nodeId;
        this.pairingKey = pairingKey == null ? null : pairingKey.clone();
        this.shared = pairingKey != null ? this.pairingKey
                : (deviceName == null ? "" : deviceName).getBytes(StandardCharsets.UTF_8);
        this.nonce = nonce;
    }

    /** Our handshake token for the half minute of nowMs: class 1, or 4 with a pairing key. */
    public byte[] createToken(long nowMs) {
        byte[] token = new byte[LENGTH];
        token[0] = (byte) (pairingKey == null ? 1 : 4);
        System.arraycopy(tag(nowMs / SLOT_MS), 0, token, 1, 6);
        token[7] = nonce;
        return token;
    }

    /**
     * True for a frame of the given class from the other phone, tagged for the half minute of
     * nowMs or one next to it, so clocks a little apart still match.
     */
    public boolean verify(int cls, long nowMs, byte[] payload) {
        if (payload == null || payload.length != LENGTH || payload[0] != cls || payload[7] == nonce) {
            return false;
        }
        byte[] theirs = Arrays.copyOfRange(payload, 1, 7);
        long slot = nowMs / SLOT_MS;
        for (long s = slot - 1; s <= slot + 1; s++) {
            if (MessageDigest.isEqual(theirs, tag(s))) {
                return true;
            }
        }
        return false;
    }

    /** The 6 bytes by which a confirmation names the move it confirms; the clock plays no part. */
    public byte[] moveHash(String move) {
        MessageDigest sha = sha256();
        sha.update(MOVE_LABEL);
        sha.update(shared);
        sha.update(move.getBytes(StandardCharsets.UTF_8));
        return Arrays.copyOf(sha.digest(), 6);
    }

    public byte[] tag(long slot) {
        MessageDigest sha = sha256();
        sha.update(LABEL);
        sha.update((byte) nodeId);
        sha.update(shared);
        sha.update(ByteBuffer.allocate(8).putLong(slot).array());
        return Arrays.copyOf(sha.digest(), 6);
    }

    private static MessageDigest sha256() {
        try {
            return MessageDigest.getInstance("SHA-256");
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
