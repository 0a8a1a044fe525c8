package app.math;

import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;

import nl.norlavo.wisp.crypto.Frames.Frame;


/* Framing of payloads into "#w"-prefixed Base64 text frames. A payload of up to
 * 117 bytes goes in one frame after a header byte; a longer one is split into
 * chunks of up to 112 bytes, each after a 6-byte header (header byte, 24-bit id,
 * index, count). The header byte holds the version in its top three bits, the
 * split flag in bit 4 and the kind in the low four bits.
 */
public abstract class WireFrames {
    /* Most payload bytes in a single frame, after its header byte. */
    public static final int singlePayloadMax = 118 - 1;
    /* Payload bytes in each frame of a split payload, after its 6-byte header. */
    public static final int chunkSize = 118 - 6;

    //label hashed into the resend mask keystream
    public static final byte[] resendMask = "wisp-resend-mask-v1".getBytes(StandardCharsets.US_ASCII);

    public static final Base64.Encoder encoder = Base64.getEncoder().withoutPadding();
    public static final Base64.Decoder decoder = Base64.getDecoder();

    public static FrameSplit encodeFrames(int kind, byte[] payload, SecureRandom rng) {
        int singleMax = singlePayloadMax;
        int chunk = chunkSize;
        if (kind == 10) {
            //a single full frame, or 2 to 255 full chunks
            int n = payload.length;
            // These are the sizes paddedLength produces: exactly 117, or 224 to 28560 in steps of
            // 112. Either way every frame decodes to 118 bytes.
            if (n != singleMax && (n < 2 * chunk || n > 255 * chunk || n % chunk != 0)) {
                throw new IllegalArgumentException("A sealed payload fills its frames: pad the plaintext (engine.Sealed)");
            }
        }
        if (payload.length <= singleMax) {
            byte[] frame = new byte[1 + payload.length];
            frame[0] = headerByte(kind, false);
            System.arraycopy(payload, 0, frame, 1, payload.length);
            ArrayList<String> out = new ArrayList<>(1);
            out.add(toWireText(frame));
            return new FrameSplit(-1, out);
        }
        int count = (payload.length + chunk - 1) / chunk;
        // Index and count are single bytes, so 255 chunks is the limit.
        if (count > 255) {
            throw new IllegalArgumentException("Payload too large for SMS");
        }
        int id = rng.nextInt(1 << 24); //24-bit frame id
        ArrayList<String> out = new ArrayList<>(count);
        for (int i = 0; i < count; i++) {
            int off = i * chunk;
            int len = Math.min(chunk, payload.length - off);
            byte[] frame = new byte[1 + 5 + len];
            frame[0] = headerByte(kind, true);
            // Big-endian id in bytes 1 to 3, read back the same way by parseFrame.
            frame[1] = (byte) (id >> 16);
            frame[2] = (byte) (id >> 8);
            frame[3] = (byte) id;
            frame[4] = (byte) i;
            frame[5] = (byte) count;
            System.arraycopy(payload, off, frame, 6, len);
            out.add(toWireText(frame));
        }
        return new FrameSplit(id, out);
    }

    public static boolean isWireText(String s) {
        if (s == null || !s.startsWith("#w") || s.length() > 160 || s.length() < 14) {
            return false;
        }
        try {
            byte[] bytes = decoder.decode(s.substring(2));
            //decodes to at least two bytes, with a header not of version 1
            return bytes.length >= 2 && (bytes[0] & 0xff) >> 5 != 1;
        } catch (IllegalArgumentException e) {
            return false;
        }
    }

    public static byte headerByte(int kind, boolean split) {
        // 0x20 puts version 1 in the top three bits; kinds above 15 lose their high bits.
        return (byte) (0x20 | (split ? 0x10 : 0) | (kind & 0x0f));
    }

    //the spare low bits of a frame's last character, or -1 if it has none
    public static int trailingFlags(String s) {
        if (parseFrame(s) == null) {
            return -1;
        }
        String body = s.substring(2);
        // A remainder of 2 means a one-byte tail, the only case toWireText marks; a marked frame
        // reads 2.
        if (body.length() % 4 != 2) {
            return -1;
        }
        return "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/".indexOf(body.charAt(body.length() - 1))
                & 0xf;
    }

    //keystream from hashing the label, frame id, index, count and a block counter
    public static byte[] maskBytes(int id, int index, int count, int length) {
        byte[] mask = new byte[length];
        for (int off = 0, counter = 0; off < length; counter++) {
            // Blocks are appended until length is reached, and the last one is cut short.
            byte[] block = WispHandshake.sha256(WispHandshake.concat(resendMask, new byte[]{(byte) (id >> 16), (byte) (id >> 8), (byte) id, (byte) index, (byte) count, (byte) counter}));
            int n = Math.min(block.length, length - off);
            System.arraycopy(block, 0, mask, off, n);
            off += n;
        }
        return mask;
    }

    public static Frame parseFrame(String s) {
        // 160 characters fit the largest 118-byte frame: 158 Base64 characters plus the prefix.
        if (s == null || !s.startsWith("#w") || s.length() > 160) {
            return null;
        }
        byte[] bytes;
        try {
            // The decoder accepts unpadded text and keeps only the high bits of the last
            // character, so the marker leaves the bytes unchanged.
            bytes = decoder.decode(s.substring(2));
        } catch (IllegalArgumentException e) {
            return null;
        }
        if (bytes.length < 2) {
            return null;
        }
        byte header = bytes[0];
        if ((header & 0xff) >> 5 != 1) {
            return null;
        }
        int kind = header & 0xf;
        // Accepted kinds are 2 to 6, 8 and 10. Kind 10 must decode to exactly 118 bytes, split or
        // not, and kind 8 only as a split frame.
        if (kind < 2 || kind > 10 || kind == 7 || kind == 9 || (kind == 10 && bytes.length != 118)) {
            return null;
        }
        if ((header & 0x10) == 0) {
            if (kind == 8) {
                return null;
            }
            return new Frame(kind, false, -1, 0, 1, 0, Arrays.copyOfRange(bytes, 1, bytes.length));
        }
        // A split frame needs its 6 header bytes and at least one payload byte.
        if (bytes.length < 7) {
            return null;
        }
        int id = (bytes[1] & 0xff) << 16 | (bytes[2] & 0xff) << 8 | (bytes[3] & 0xff);
        int index = bytes[4] & 0xff;
        if (kind == 8) {
            if (index == 255) {
                return null;
            }
            // For kind 8, byte 5 goes in its own field with count 0, so the count checks below do
            // not apply.
            return new Frame(kind, true, id, index, 0, bytes[5] & 0xff, Arrays.copyOfRange(bytes, 6, bytes.length));
        }
        int count = bytes[5] & 0xff;
        // Other split frames need at least two chunks and an index inside them.
        if (count < 2 || index >= count) {
            return null;
        }
        return new Frame(kind, true, id, index, count, 0, Arrays.copyOfRange(bytes, 6, bytes.length));
    }

    //the bytes after the 3-byte id
    public static ArrayList<Integer> toIntList(byte[] data) {
        ArrayList<Integer> out = new ArrayList<>();
        for (int i = 3; i < data.length; i++) {
            out.add(data[i] & 0xff);
        }
        return out;
    }

    public static int readUnsigned24(byte[] frame) {
        // Big-endian, matching packIdList's id layout; the array needs at least 3 bytes.
        return (frame[0] & 0xff) << 16 | (frame[1] & 0xff) << 8 | (frame[2] & 0xff);
    }

    //a 3-byte id followed by as many values as fit in a single frame
    public static byte[] packIdList(int id, ArrayList<Integer> values) {
        // At most 114 values fit one 117-byte frame. Further values are dropped, and each value
        // keeps only its low 8 bits.
        int n = Math.min(values.size(), singlePayloadMax - 3);
        byte[] out = new byte[n + 3];
        out[0] = (byte) (id >> 16);
        out[1] = (byte) (id >> 8);
        out[2] = (byte) id;
        for (int i = 0; i < n; i++) {
            out[i + 3] = (byte) values.get(i).intValue();
        }
        return out;
    }

    public static int paddedLength(int length) {
        // For example, 50 plus 53 is 103, padded to 117, one frame. 100 plus 53 is 153, padded to
        // 224, two frames.
        int total = length + 53;
        if (total <= singlePayloadMax) {
            return singlePayloadMax;
        }
        return (total + chunkSize - 1) / chunkSize * chunkSize;
    }

    public static int frameCount(int length) {
        int padded = paddedLength(length);
        if (padded == singlePayloadMax) {
            return 1;
        }
        return padded / chunkSize;
    }

    public static String toWireText(byte[] frame) {
        String text = encoder.encodeToString(frame);
        // Only a one-byte tail leaves spare bits; other lengths are sent as encoded.
        if (frame.length % 3 != 1) {
            return "#w" + text;
        }
        //a one-byte tail leaves four spare bits in the last character; bit 1 is set as a marker
        int marked = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/".indexOf(text.charAt(text.length() - 1))
                | 2;
        // Setting bit 1 turns the tail's zero low bits into 2, which trailingFlags reads back.
        return "#w" + text.substring(0, text.length() - 1)
                + "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/".charAt(marked);
    }
}
