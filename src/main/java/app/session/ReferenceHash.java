package app.session;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;

/**
 * Short hashes that let a reply name the message it quotes without sending it again. Both phones
 * compute the same hash for the same message: the direction byte is that of the message's sender
 * (mine on the phone that sent it, flipped on the phone that received it).
 *
 * <p>A message's stored marker is either its own key (as given) or a wrapped reference to the
 * message it replies to: the kind byte 11 followed by the quoted message's hash (the 3-byte
 * type-11 item that the engine keeps as the reply's marker).
 */
public final class ReferenceHash {
    /** Bytes of a reference hash. */
    public static final int LENGTH = 3;

    private static final byte[] LABEL = "wisp-reply-ref-v1".getBytes(StandardCharsets.US_ASCII);
    private static final byte WRAPPED = 11;

    private ReferenceHash() {
    }

    /** The reference hash of a message's bytes, for the given direction. */
    public static byte[] computeRefHash(boolean mine, byte[] text) {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            digest.update(LABEL);
            digest.update((byte) (mine ? 1 : 0));
            digest.update(text);
            return Arrays.copyOf(digest.digest(), LENGTH);
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    /** A stored ref that points to the quoted message with the given hash. */
    public static byte[] wrapRef(byte[] hash) {
        byte[] ref = new byte[hash.length + 1];
        ref[0] = WRAPPED;
        System.arraycopy(hash, 0, ref, 1, hash.length);
        return ref;
    }

    /** The quoted message's hash when the ref is a wrapped reference, else null. */
    public static byte[] unwrapRef(byte[] ref) {
        if (ref == null || ref.length != LENGTH + 1 || ref[0] != WRAPPED) {
            return null;
        }
        return Arrays.copyOfRange(ref, 1, ref.length);
    }
}
