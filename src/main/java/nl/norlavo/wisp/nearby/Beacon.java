package nl.norlavo.wisp.nearby;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;

/**
 * Short frames by which the two phones recognise each other.
 *
 * A frame holds eight bytes: one byte for what the frame is about, six of the
 * tag, and one byte the phone picks itself, meant to be different on the two
 * ends. Frames carrying our own byte are ignored, so a phone never takes its own
 * frame for the other's.
 *
 * The tag is made of the safety number, which only the two phones share, and the
 * current half minute, so the same frame looks different every thirty seconds.
 */
public final class Beacon {

    /**
     * Frames are exactly this long; LocalLink also sizes its beacon encoder and decoder with it.
     */
    public static final int LENGTH = 8;
    public static final int VERSION = 1;
    public static final int ACK = 2;
    /** "I'll play my next move now." */
    public static final int MOVE_COMING = 3;

    private static final byte[] LABEL =
            "wisp-local-link-poc-v1".getBytes(StandardCharsets.UTF_8);
    private static final byte[] ACK_LABEL =
            "wisp-local-link-ack-poc-v1".getBytes(StandardCharsets.UTF_8);

    /** How long the tag stays the same. */
    static final long SLOT_MS = 30_000;

    private final byte[] safetyNumber;
    private final int kind;
    private final byte sender;

    /**
     * Throws NullPointerException for a null safety number. Both phones need the same kind and
     * safety number, or their tags never match.
     */
    public Beacon(int kind, String safetyNumber, byte sender) {
        this.kind = kind;
        this.safetyNumber = safetyNumber.getBytes(StandardCharsets.UTF_8);
        this.sender = sender;
    }

    /** The frame, to play out unchanged. */
    public byte[] payload(long nowMs) {
        byte[] payload = new byte[LENGTH];
        payload[0] = VERSION;
        // Bytes 1 to 6 carry the tag of the current half minute; at nowMs 95_000 the slot is
        // 95_000 / 30_000 = 3.
        System.arraycopy(tag(nowMs / SLOT_MS), 0, payload, 1, 6);
        payload[7] = sender;
        return payload;
    }

    /** True for a beacon from the other phone, tagged for a half minute close to now. */
    public boolean fromOtherPhone(byte[] decoded, long nowMs) {
        return fromOtherPhone(decoded, nowMs, VERSION);
    }

    /** The frame, saying a move is coming. */
    public byte[] announce(long nowMs) {
        byte[] payload = payload(nowMs);
        payload[0] = MOVE_COMING;
        return payload;
    }

    /** True for the other phone saying a move is coming. */
    public boolean announcesMove(byte[] decoded, long nowMs) {
        return fromOtherPhone(decoded, nowMs, MOVE_COMING);
    }

    private boolean fromOtherPhone(byte[] decoded, long nowMs, int wanted) {
        // Only frames of exactly eight bytes whose first byte is the wanted kind count. VERSION,
        // ACK and MOVE_COMING are small positive values, so they compare equal to the signed byte.
        if (decoded == null || decoded.length != LENGTH || decoded[0] != wanted) {
            return false;
        }
        if (decoded[7] == sender) {
            // Our own speaker, back into our own microphone. It is the
            // other phone that has to be there.
            return false;
        }
        // The end index of copyOfRange is exclusive, so this takes bytes 1 to 6, the tag.
        byte[] theirs = Arrays.copyOfRange(decoded, 1, 7);
        // At nowMs 95_000 the slot is 3, so the tags of slots 2, 3 and 4 are accepted, covering
        // wall-clock times 60_000 to 149_999.
        long slot = nowMs / SLOT_MS;
        // Accept the current half minute and the ones around it, so that clocks
        // that do not run entirely in step still match.
        for (long s = slot - 1; s <= slot + 1; s++) {
            if (MessageDigest.isEqual(theirs, tag(s))) {
                return true;
            }
        }
        return false;
    }

    /** The frame, confirming that this move has been taken. */
    public byte[] ack(String move) {
        // The ack tag depends only on the safety number and the move, not on the clock, so the
        // same move always gives the same ack frame.
        byte[] payload = new byte[LENGTH];
        payload[0] = ACK;
        System.arraycopy(ackTag(move), 0, payload, 1, 6);
        payload[7] = sender;
        return payload;
    }

    /** True for the other phone confirming this move. */
    public boolean isAck(byte[] decoded, String aboutThisMove) {
        if (decoded == null || decoded.length != LENGTH || decoded[0] != ACK) {
            return false;
        }
        if (decoded[7] == sender) {
            return false;
        }
        return MessageDigest.isEqual(
                Arrays.copyOfRange(decoded, 1, 7), ackTag(aboutThisMove));
    }

    private byte[] ackTag(String move) {
        try {
            MessageDigest sha = MessageDigest.getInstance("SHA-256");
            sha.update(ACK_LABEL);
            sha.update(safetyNumber);
            sha.update(move.getBytes(StandardCharsets.UTF_8));
            return Arrays.copyOf(sha.digest(), 6);
        } catch (NoSuchAlgorithmException e) {
            // Every Java platform has to provide SHA-256, so this is not expected to be reached.
            throw new IllegalStateException(e);
        }
    }

    private byte[] tag(long slot) {
        try {
            MessageDigest sha = MessageDigest.getInstance("SHA-256");
            sha.update(LABEL);
            // Only the low eight bits of kind go into the tag.
            sha.update((byte) kind);
            sha.update(safetyNumber);
            // ByteBuffer is big-endian by default, so both phones hash the slot the same way.
            sha.update(ByteBuffer.allocate(8).putLong(slot).array());
            return Arrays.copyOf(sha.digest(), 6);
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
