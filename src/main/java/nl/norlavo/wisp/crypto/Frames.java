package nl.norlavo.wisp.crypto;

import app.math.WispHandshake;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;

/**
 * On-the-wire frame format. A Wisp message is a sequence of SMS bodies that each begin with the
 * {@code #w} prefix followed by a Base-64 (standard alphabet, no padding) blob.
 *
 * <p>Every body is kept within one 160-character SMS segment; longer payloads are split across
 * several segments.
 *
 * <h3>Binary layout</h3>
 * <pre>
 *   byte 0   version (3 bits) | flags (1) | type (4)
 *   bytes    single: the payload follows immediately
 *            multi : messageId (3) | index (1) | total (1) | payload follows immediately
 * </pre>
 *
 * <p>The version lives in the top three bits of the first byte, so frames of another binary
 * format can be recognised and rejected instead of being mis-parsed.
 */
public final class Frames {

    public static final String PREFIX = "#w";

    /** The current binary format version. */
    static final int VERSION = 1;
    /** The major this build reports in its frames. */
    public static final int MAJOR = 1;

    /** Longest SMS body that still fits in one segment. */
    public static final int SMS_CHARS = 160;
    /**
     * The standard Base64 alphabet; text() and major() index into it to set and read the spare
     * bits of the last character.
     */
    private static final String ALPHABET =
            "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/";
    /** That many plain bytes encode to at most {@link #SMS_CHARS} characters, prefix included. */
    static final int MAX_BYTES = (SMS_CHARS - PREFIX.length()) * 3 / 4;
    /**
     * One header byte leaves 117 payload bytes: (160 - 2) * 3 / 4 = 118, and 118 bytes encode
     * unpadded to 158 characters, 160 with the prefix.
     */
    public static final int SINGLE_PAYLOAD = MAX_BYTES - 1;
    /** A multi-segment frame's header: version | flags | type, then the five addressing bytes. */
    public static final int CHUNK_PAYLOAD = MAX_BYTES - 6;

    public static final int TYPE_MESSAGE = 0x1;
    public static final int TYPE_HANDSHAKE_INIT = 0x2;
    public static final int TYPE_HANDSHAKE_RESPONSE = 0x3;
    public static final int TYPE_RESEND_REQUEST = 0x4;
    public static final int TYPE_CONFIRM = 0x5;
    public static final int TYPE_CODE = 0x6;
    public static final int TYPE_VOICE = 0x7;
    /** A masked resend: an ordinary chunk, XORed with the mask named in its header. */
    public static final int TYPE_MASKED_CHUNK = 0x8;
    public static final int TYPE_ATTACHMENT = 0x9;
    /** The highest type this version understands; anything above came from a newer Wisp. */
    static final int TYPE_LAST = TYPE_ATTACHMENT;

    /** Flag byte in a resend request saying a masked reply is welcome. */
    public static final int RESEND_MASKED = 0xff;

    /** Fixed domain tag for the mask. */
    private static final byte[] MASK_LABEL = "wisp-resend-mask-v1".getBytes(StandardCharsets.US_ASCII);

    /**
     * Dropping padding keeps bodies within 160 characters; the basic decoder accepts unpadded
     * input.
     */
    private static final Base64.Encoder ENCODER = Base64.getEncoder().withoutPadding();
    private static final Base64.Decoder DECODER = Base64.getDecoder();

    private Frames() {
    }

    /** Result of {@code encode}: one message id for every part. */
    public static final class Encoded {
        /** {@code -1} when the message fit in a single segment. */
        public final int messageId;
        /**
         * Each part is a complete SMS body, prefix included, in index order.
         */
        public final List<String> parts;

        Encoded(int messageId, List<String> parts) {
            this.messageId = messageId;
            this.parts = parts;
        }
    }

    /**
     * Encodes and splits a payload. Throws {@link IllegalArgumentException} if it cannot fit even
     * across the maximum number of segments.
     */
    public static Encoded encode(int type, byte[] payload, SecureRandom random) {
        // Up to 117 bytes take one frame with no addressing; 118 bytes already need two parts, of
        // 112 and 6 bytes.
        if (payload.length <= SINGLE_PAYLOAD) {
            byte[] frame = new byte[1 + payload.length];
            frame[0] = header(type, false);
            System.arraycopy(payload, 0, frame, 1, payload.length);
            List<String> parts = new ArrayList<>(1);
            parts.add(text(frame));
            return new Encoded(-1, parts);
        }
        int total = (payload.length + CHUNK_PAYLOAD - 1) / CHUNK_PAYLOAD;
        // The total travels in one byte, so a message has at most 255 parts, that is 255 * 112 =
        // 28,560 payload bytes.
        if (total > 255) {
            throw new IllegalArgumentException("Payload too large for SMS");
        }
        // 24 random bits, matching the three id bytes in each part.
        int messageId = random.nextInt(1 << 24);
        List<String> parts = new ArrayList<>(total);
        for (int i = 0; i < total; i++) {
            int offset = i * CHUNK_PAYLOAD;
            int length = Math.min(CHUNK_PAYLOAD, payload.length - offset);
            byte[] frame = new byte[6 + length];
            frame[0] = header(type, true);
            frame[1] = (byte) (messageId >> 16);
            frame[2] = (byte) (messageId >> 8);
            frame[3] = (byte) messageId;
            frame[4] = (byte) i;
            frame[5] = (byte) total;
            System.arraycopy(payload, offset, frame, 6, length);
            parts.add(text(frame));
        }
        return new Encoded(messageId, parts);
    }

    private static String text(byte[] frame) {
        String encoded = ENCODER.encodeToString(frame);
        // Only a frame of 3k+1 bytes ends in a two-character group with spare bits, so other
        // lengths carry no major; a full 118-byte frame is marked.
        if (frame.length % 3 == 1) {
            // A one-byte remainder leaves four unused bits in the last character; set the lowest
            // one so the receiver can read it back in major().
            int index = ALPHABET.indexOf(encoded.charAt(encoded.length() - 1));
            char last = ALPHABET.charAt(index | VERSION);
            encoded = encoded.substring(0, encoded.length() - 1) + last;
        }
        return PREFIX + encoded;
    }

    /** The major a received {@code #w} frame was minted for, or {@code -1} when not readable. */
    public static int major(String body) {
        if (parse(body) == null) {
            return -1;
        }
        // A one-byte remainder leaves four unused bits in the last character, which carry it.
        String encoded = body.substring(PREFIX.length());
        // An encoded length of 4k+2 means 3k+1 bytes, the only case where text() sets the spare
        // bits.
        if (encoded.length() % 4 != 2) {
            return -1;
        }
        // The low four bits are the spare ones; an unmarked frame of this length yields 0.
        return ALPHABET.indexOf(encoded.charAt(encoded.length() - 1)) & 0xF;
    }

    /** Number of SMS segments a payload of this length takes, counting 52 bytes of overhead. */
    public static int smsCount(int length) {
        // Example: length 65 frames to 117 and takes one segment; 66 frames to 118 and takes two.
        int framed = length + 52;
        if (framed <= SINGLE_PAYLOAD) {
            return 1;
        }
        return (framed + CHUNK_PAYLOAD - 1) / CHUNK_PAYLOAD;
    }

    /** {@code null} unless the body is a frame of this Wisp. */
    public static Frame parse(String body) {
        // The length limit is checked before decoding, so oversized bodies are never decoded.
        if (body == null || !body.startsWith(PREFIX) || body.length() > SMS_CHARS) {
            return null;
        }
        byte[] frame;
        try {
            frame = DECODER.decode(body.substring(PREFIX.length()));
        } catch (IllegalArgumentException ex) {
            return null;
        }
        // A frame needs a header and at least one payload byte; a single frame with an empty
        // payload is rejected here.
        if (frame.length < 2) {
            return null;
        }
        // Any other binary format version would mis-parse.
        if (((frame[0] & 0xFF) >> 5) != VERSION) {
            return null;
        }
        int type = frame[0] & 0x0F;
        if (type < TYPE_MESSAGE || type > TYPE_LAST) {
            return null; // outside the range defined, so it is not ours to read
        }
        boolean multi = (frame[0] & 0x10) != 0;
        if (!multi) {
            if (type == TYPE_MASKED_CHUNK) {
                return null; // a masked chunk without addressing is not a message
            }
            return new Frame(type, false, -1, 0, 1, Arrays.copyOfRange(frame, 1, frame.length));
        }
        // Six header bytes plus at least one payload byte.
        if (frame.length < 7) {
            return null;
        }
        int messageId = ((frame[1] & 0xFF) << 16)
                | ((frame[2] & 0xFF) << 8)
                | (frame[3] & 0xFF);
        int index = frame[4] & 0xFF;
        if (type == TYPE_MASKED_CHUNK) {
            // Byte five names the variant instead of the count; an index of 0xff is rejected.
            if (index == RESEND_MASKED) {
                return null;
            }
            // The total is left 0 and the variant takes its place; unmasked() supplies the real
            // total and type.
            return new Frame(type, true, messageId, index, 0,
                    frame[5] & 0xFF, Arrays.copyOfRange(frame, 6, frame.length));
        }
        int total = frame[5] & 0xFF;
        // Single-segment content never uses the multi form, so a total under 2 is rejected, as is
        // an index past the end.
        if (total < 2 || index >= total) {
            return null;
        }
        return new Frame(type, true, messageId, index, total,
                Arrays.copyOfRange(frame, 6, frame.length));
    }

    /**
     * Whether the body has the shape of a {@code #w} frame but carries another binary format
     * version, so it cannot be read here.
     */
    public static boolean fromOtherVersion(String body) {
        // Twelve characters decode to nine bytes, the minimum before a body is called another
        // version.
        if (body == null || !body.startsWith(PREFIX) || body.length() > SMS_CHARS
                || body.length() < PREFIX.length() + 12) {
            return false;
        }
        byte[] frame;
        try {
            frame = DECODER.decode(body.substring(PREFIX.length()));
        } catch (IllegalArgumentException ex) {
            return false;
        }
        return frame.length >= 2 && ((frame[0] & 0xFF) >> 5) != VERSION;
    }

    /**
     * For a frame of the current version whose type nibble is above {@link #TYPE_LAST}, and so
     * was minted by a newer Wisp: the part index of a multi-part frame, or {@code 0} for a
     * single-part frame of at least 53 bytes. {@code -1} for anything else.
     */
    public static int fromNewerWisp(String body) {
        if (body == null || !body.startsWith(PREFIX) || body.length() > SMS_CHARS) {
            return -1;
        }
        byte[] frame;
        try {
            frame = DECODER.decode(body.substring(PREFIX.length()));
        } catch (IllegalArgumentException ex) {
            return -1;
        }
        if (frame.length < 2 || ((frame[0] & 0xFF) >> 5) != VERSION) {
            return -1;
        }
        int type = frame[0] & 0x0F;
        if (type <= TYPE_LAST) {
            return -1;
        }
        if ((frame[0] & 0x10) == 0) {
            return frame.length >= 53 ? 0 : -1;
        }
        // Unlike parse(), the index is not checked against any total.
        return frame.length < 7 ? -1 : frame[4] & 0xFF;
    }

    /** Re-assembles a complete set of parts, or {@code null} if something is missing. */
    public static byte[] join(List<Frame> parts) {
        if (parts.isEmpty()) {
            return null;
        }
        // Every part must share the first part's total. A masked chunk's total of 0 puts every
        // index out of range, so null follows. A repeated index keeps the last one seen.
        int total = parts.get(0).total;
        Frame[] ordered = new Frame[total];
        for (Frame part : parts) {
            if (part.total != total || part.index >= total) {
                return null;
            }
            ordered[part.index] = part;
        }
        int length = 0;
        // An empty slot means a part is still missing.
        for (Frame part : ordered) {
            if (part == null) {
                return null;
            }
            length += part.payload.length;
        }
        byte[] out = new byte[length];
        int offset = 0;
        for (Frame part : ordered) {
            System.arraycopy(part.payload, 0, out, offset, part.payload.length);
            offset += part.payload.length;
        }
        return out;
    }

    /** Payload of a {@link #TYPE_RESEND_REQUEST}: the message id and the missing part indices. */
    public static byte[] resendRequest(int messageId, List<Integer> missing) {
        return resendRequest(messageId, missing, false);
    }

    /**
     * A resend request that may carry the {@link #RESEND_MASKED} flag byte, saying a masked
     * reply is welcome. Indices that do not fit in one segment are left out.
     */
    public static byte[] resendRequest(int messageId, List<Integer> missing, boolean canMask) {
        // Capping the index count keeps the request within one 117-byte single payload: 113
        // indices with the flag, 114 without. The first indices are kept, the rest dropped.
        int cap = SINGLE_PAYLOAD - (canMask ? 4 : 3);
        byte[] payload = new byte[(canMask ? 4 : 3) + Math.min(missing.size(), cap)];
        payload[0] = (byte) (messageId >> 16);
        payload[1] = (byte) (messageId >> 8);
        payload[2] = (byte) messageId;
        if (canMask) {
            payload[3] = (byte) RESEND_MASKED;
        }
        for (int i = 0; i < payload.length - (canMask ? 4 : 3); i++) {
            // Part indices are below the total, so at most 254, and never collide with the 0xff
            // flag.
            payload[(canMask ? 4 : 3) + i] = (byte) (int) missing.get(i);
        }
        return payload;
    }

    public static int resendMessageId(byte[] payload) {
        // The payload needs at least three bytes.
        return ((payload[0] & 0xFF) << 16) | ((payload[1] & 0xFF) << 8) | (payload[2] & 0xFF);
    }

    public static List<Integer> resendIndexes(byte[] payload) {
        List<Integer> indexes = new ArrayList<>();
        for (int offset = 3; offset < payload.length; offset++) {
            // The flag may sit anywhere after the id; every 0xff byte is skipped.
            if ((payload[offset] & 0xFF) == RESEND_MASKED) {
                continue; // the flag, not a part index
            }
            indexes.add(payload[offset] & 0xFF);
        }
        return indexes;
    }

    /** Whether a resend request carries the "a masked reply is welcome" flag. */
    public static boolean resendWantsMasked(byte[] payload) {
        for (int offset = 3; offset < payload.length; offset++) {
            if ((payload[offset] & 0xFF) == RESEND_MASKED) {
                return true;
            }
        }
        return false;
    }

    /**
     * Re-encodes one part of a multi-part message as a masked chunk with the given variant, or
     * {@code null} when the body is not such a part.
     */
    public static String maskedResend(String body, int variant) {
        // Variant 0 is excluded because a Frame reports 0 for frames that are not masked.
        if (variant < 1 || variant > 255) {
            throw new IllegalArgumentException("variant " + variant);
        }
        Frame source = parse(body);
        // Only an ordinary multi-part frame has the addressing that keys a mask; a masked chunk is
        // not masked again.
        if (source == null || !source.multipart || source.type == TYPE_MASKED_CHUNK) {
            return null;
        }
        byte[] mask = mask(source.messageId, source.index, variant, source.payload.length);
        // The masked frame is as long as its source, so it still fits one segment.
        byte[] payload = new byte[6 + source.payload.length];
        payload[0] = header(TYPE_MASKED_CHUNK, true);
        payload[1] = (byte) (source.messageId >> 16);
        payload[2] = (byte) (source.messageId >> 8);
        payload[3] = (byte) source.messageId;
        payload[4] = (byte) source.index;
        // This byte replaces the total, so the receiver must already know the part count.
        payload[5] = (byte) variant;
        for (int i = 0; i < mask.length; i++) {
            payload[6 + i] = (byte) (source.payload[i] ^ mask[i]);
        }
        return text(payload);
    }

    /** Strips a masked chunk's mask against the message's pre-mask type and part count. */
    public static Frame unmasked(Frame chunk, int messageType, int total) {
        // A masked frame carries neither the original type nor the total, so both come from the
        // caller and are checked here.
        if (chunk.type != TYPE_MASKED_CHUNK || messageType < TYPE_MESSAGE || messageType > TYPE_LAST
                || messageType == TYPE_MASKED_CHUNK || total < 2 || total > 255
                || chunk.index >= total) {
            return null;
        }
        // XOR with the same mask, derived from the same id, index, variant and length, restores
        // the original bytes.
        byte[] mask = mask(chunk.messageId, chunk.index, chunk.variant, chunk.payload.length);
        byte[] plain = new byte[mask.length];
        for (int i = 0; i < mask.length; i++) {
            plain[i] = (byte) (chunk.payload[i] ^ mask[i]);
        }
        return new Frame(messageType, true, chunk.messageId, chunk.index, total, plain);
    }

    /** SHA-256 in counter mode over the label and the chunk's addressing. */
    static byte[] mask(int messageId, int index, int variant, int length) {
        byte[] mask = new byte[length];
        int block = 0;
        // Each digest fills the next stretch of the mask. The block counter is one byte, ample for
        // payloads of at most 112 bytes; with a 32-byte SHA-256 digest, 100 bytes take 32, 32, 32
        // and 4.
        for (int offset = 0; offset < length; block++) {
            byte[] input = WispHandshake.concat(MASK_LABEL, new byte[] {
                    (byte) (messageId >> 16), (byte) (messageId >> 8), (byte) messageId,
                    (byte) index, (byte) variant, (byte) block});
            byte[] digest = WispHandshake.sha256(input);
            int take = Math.min(digest.length, length - offset);
            System.arraycopy(digest, 0, mask, offset, take);
            offset += take;
        }
        return mask;
    }

    /** A decoded frame. */
    public static final class Frame {
        /**
         * From parse(), a single frame has messageId -1, index 0 and total 1; a masked chunk has
         * total 0 and a variant from 1 to 255.
         */
        public final int type;
        public final boolean multipart;
        public final int messageId;
        public final int index;
        public final int total;
        /** A masked chunk's variant byte (where other frames keep the total); 0 otherwise. */
        public final int variant;
        public final byte[] payload;

        Frame(int type, boolean multipart, int messageId, int index, int total, byte[] payload) {
            this(type, multipart, messageId, index, total, 0, payload);
        }

        public Frame(int type, boolean multipart, int messageId, int index, int total,
                int variant, byte[] payload) {
            this.type = type;
            this.multipart = multipart;
            this.messageId = messageId;
            this.index = index;
            this.total = total;
            this.variant = variant;
            this.payload = payload;
        }
    }

    private static byte header(int type, boolean multipart) {
        // Bits 7 to 5 hold the version, bit 4 the multi-part flag, bits 3 to 0 the type; a type
        // above 15 loses its high bits.
        return (byte) ((VERSION << 5) | (multipart ? 0x10 : 0) | (type & 0x0F));
    }
}
