package nl.norlavo.wisp.nearby;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Framing of text on top of fixed-size ggwave payloads.
 *
 * <p>Every frame is exactly {@link #PIECE} bytes on the wire, so a longer
 * message has to be split across several.
 *
 * <pre>
 * byte 0      flags: high nibble 1010, bits 2-3 = piece index,
 *             bits 0-1 = total pieces - 1
 * bytes 1-2   tag: first two bytes of the SHA-256 of the whole payload,
 *             so pieces of different messages are kept apart
 * byte 3+     a slice of the payload
 * </pre>
 *
 * <p>A message is capped at four pieces.
 */
public final class SoundFrames {

    /** The size of every frame on the wire. */
    public static final int PIECE = 64;

    private static final int KIND = 0b10100000;
    private static final int KIND_MASK = 0b11110000;

    private static final int MAX_PIECES = 4;

    static final int HEADER = 3;
    static final int DATA = PIECE - HEADER;
    /**
     * Unfinished messages are dropped this long after their first piece arrived.
     */
    static final long KEEP_MS = 30_000;
    /** Marks the text this transport carries. */
    private static final String PREFIX = "#w";
    /**
     * The character order fixes each character's six-bit value, so both sides must use this exact
     * string. '=' is not in it, so text containing it cannot be framed.
     */
    private static final String ALPHABET = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/";

    private SoundFrames() {}

    /**
     * Splits {@code text} into one or more fixed-size frames, or null if it
     * cannot be framed or needs more than four frames.
     */
    public static List<byte[]> pieces(String text) {
        if (text == null || !text.startsWith(PREFIX)) {
            return null;
        }

        String body = text.substring(PREFIX.length());
        int characters = body.length();
        // The count has to fit the single length byte. 255 characters pack into 1 + 192 = 193
        // bytes, which is four pieces of 61.
        if (characters == 0 || characters > 0xff) {
            return null;
        }
        // Length byte plus characters packed six bits at a time.
        byte[] payload = new byte[1 + (characters * 6 + 7) / 8];
        payload[0] = (byte) characters;
        for (int i = 0; i < characters; i++) {
            int value = ALPHABET.indexOf(body.charAt(i));
            if (value < 0) {
                return null;
            }
            for (int bit = 0; bit < 6; bit++) {
                // Bits go most significant first. Character i takes bits i*6 to i*6+5, counted
                // from the top of byte 1, because byte 0 holds the length.
                if ((value & (0x20 >> bit)) != 0) {
                    int index = i * 6 + bit;
                    payload[1 + index / 8] |= 0x80 >> (index % 8);
                }
            }
        }

        // Rounded up, so a 100-byte payload needs 2 pieces.
        int total = (payload.length + DATA - 1) / DATA;
        if (total > MAX_PIECES) {
            return null;
        }
        byte[] tag = tag(payload);

        List<byte[]> frames = new ArrayList<>(total);
        for (int index = 0; index < total; index++) {
            byte[] frame = new byte[PIECE];
            // Both fields fit in two bits because total is at most 4. Piece 1 of 3 gives 1010 01
            // 10.
            frame[0] = (byte) (KIND | (index << 2) | (total - 1));
            frame[1] = tag[0];
            frame[2] = tag[1];
            int from = index * DATA;
            // The last piece may be shorter. The rest of it stays zero, which unpack() requires.
            System.arraycopy(payload, from, frame, HEADER, Math.min(DATA, payload.length - from));
            frames.add(frame);
        }
        return frames;
    }

    /** Whether this frame is one piece of a longer message and not its last. */
    public static boolean moreToCome(byte[] frame) {
        if (frame == null || frame.length != PIECE || (frame[0] & KIND_MASK) != KIND) {
            return false;
        }
        // The flags carry the piece index and the total count.
        return ((frame[0] >> 2) & 0b11) < (frame[0] & 0b11);
    }

    private static byte[] tag(byte[] payload) {
        try {
            byte[] hash = MessageDigest.getInstance("SHA-256").digest(payload);
            return Arrays.copyOf(hash, 2);
        } catch (NoSuchAlgorithmException e) {
            // Every Java platform must provide SHA-256.
            throw new IllegalStateException(e);
        }
    }

    /**
     * Gathers pieces until every one of a message has arrived, in any order and
     * from any attempt.
     */
    public static final class Assembler {

        private final Map<Integer, Partial> partials = new HashMap<>();

        /** The reassembled payload once complete, otherwise null. */
        public String add(byte[] frame, long now) {
            // This runs before the frame is checked, so stale partials expire even when only noise
            // arrives.
            partials.values().removeIf(partial -> now - partial.since > KEEP_MS);

            if (frame == null || frame.length != PIECE || (frame[0] & KIND_MASK) != KIND) {
                return null;
            }
            // frame[0] is negative because its top bit is set. The shift sign-extends, and the
            // mask keeps only the two bits.
            int index = (frame[0] >> 2) & 0b11;
            int total = (frame[0] & 0b11) + 1;
            if (index >= total) {
                return null;
            }

            // The piece count is part of the key, so messages that share a tag but not a count
            // stay apart.
            int id = ((frame[1] & 0xff) << 8) | (frame[2] & 0xff) | (total << 16);
            // Age counts from the first piece; later pieces do not extend it.
            Partial partial = partials.computeIfAbsent(id, key -> new Partial(total, now));
            // A repeated piece replaces the earlier copy.
            partial.parts[index] = Arrays.copyOfRange(frame, HEADER, PIECE);

            for (byte[] part : partial.parts) {
                if (part == null) {
                    return null;
                }
            }

            byte[] payload = new byte[total * DATA];
            for (int i = 0; i < total; i++) {
                System.arraycopy(partial.parts[i], 0, payload, i * DATA, DATA);
            }
            String text = unpack(payload, frame[1], frame[2]);
            // When the check fails the partial stays, so a later copy of a bad piece can still
            // complete it before it expires.
            if (text != null) {
                partials.remove(id);
            }
            return text;
        }

        /** Undoes the six-bit packing, after checking the tag against the pieces' one. */
        private static String unpack(byte[] payload, byte tag1, byte tag2) {
            int characters = payload[0] & 0xff;
            int size = 1 + (characters * 6 + 7) / 8;
            // Rejects a length byte that claims more than the pieces carry.
            if (characters == 0 || size > payload.length) {
                return null;
            }
            // Bytes past the packed text must be zero padding.
            for (int i = size; i < payload.length; i++) {
                if (payload[i] != 0) {
                    return null;
                }
            }
            byte[] packed = Arrays.copyOf(payload, size);
            // The tag covers only the packed bytes, not the padding.
            byte[] tag = tag(packed);
            if (tag[0] != tag1 || tag[1] != tag2) {
                return null;
            }

            // pieces() stripped the prefix, so it is put back here.
            StringBuilder text = new StringBuilder(PREFIX.length() + characters).append(PREFIX);
            for (int i = 0; i < characters; i++) {
                int value = 0;
                for (int bit = 0; bit < 6; bit++) {
                    int index = i * 6 + bit;
                    value = (value << 1) | ((packed[1 + index / 8] & (0x80 >> (index % 8))) != 0 ? 1 : 0);
                }
                text.append(ALPHABET.charAt(value));
            }
            return text.toString();
        }

        private static final class Partial {
            final byte[][] parts;
            final long since;

            Partial(int total, long since) {
                this.parts = new byte[total][];
                this.since = since;
            }
        }
    }
}
