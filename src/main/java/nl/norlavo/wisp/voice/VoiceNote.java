package nl.norlavo.wisp.voice;

import java.util.Arrays;

import nl.norlavo.wisp.crypto.Frames;

/**
 * An encoded voice note: Codec 2 frames (mode 4 or 8, 40 ms each) with the
 * byte padding of each frame removed, so the frames' bits follow each other.
 *
 * <p><b>Wire format:</b> {@code version | mode | frame_count(2, BE) | packed bits}.
 */
public final class VoiceNote {

    /** Wire format version. */
    static final byte VERSION = 1;

    /** At most 15 s of speech. */
    public static final int MAX_FRAMES = 375;

    public static final int FRAME_MS = 40;

    /**
     * Version, mode, then the frame count as two big-endian bytes. 375 fits in the two bytes.
     */
    private static final int HEADER = 4;

    /** Codec 2 mode. */
    public final int mode;
    public final int frames;
    private final byte[] packed;

    private VoiceNote(int mode, int frames, byte[] packed) {
        this.mode = mode;
        this.frames = frames;
        this.packed = packed;
    }

    /**
     * Only modes 4 and 8 are accepted. Any other mode throws, which is also how parse rejects
     * unknown modes.
     */
    public static int bitsPerFrame(int mode) {
        return switch (mode) {
            case 4 -> 52;
            case 8 -> 28;
            default -> throw new IllegalArgumentException("Unsupported voice mode " + mode);
        };
    }

    public long durationMs() {
        return (long) frames * FRAME_MS;
    }

    /** Pack the codec's byte-aligned frames into consecutive bits, keeping at most MAX_FRAMES. */
    public static VoiceNote fromCodec2(int mode, byte[] drat, int modeBytesPerFrame) {
        int bits = bitsPerFrame(mode);
        // Trailing bytes short of a whole frame are dropped, and frames beyond MAX_FRAMES are cut
        // off.
        int n = Math.min(drat.length / modeBytesPerFrame, MAX_FRAMES);
        // Example: 375 mode-8 frames are 10500 bits, which is 1313 bytes; mode 4 needs 19500 bits,
        // or 2438 bytes after rounding up.
        byte[] packed = new byte[(n * bits + 7) / 8];
        int j = 0;
        for (int f = 0; f < n; f++) {
            for (int i = 0; i < bits; i++, j++) {
                int src = f * modeBytesPerFrame * 8 + i;
                // Bits are taken most significant first. Codec frames start on byte boundaries;
                // packed frames do not.
                if (((drat[src >> 3] >> (7 - (src & 7))) & 1) != 0)
                    packed[j >> 3] |= (byte) (0x80 >>> (j & 7));
            }
        }
        return new VoiceNote(mode, n, packed);
    }

    /** Expand the packed bits back into byte-aligned codec frames. */
    public byte[] toCodec2(int modeBytesPerFrame) {
        int bits = bitsPerFrame(mode);
        // The padding bits at the end of each codec frame stay zero.
        byte[] drat = new byte[frames * modeBytesPerFrame];
        int j = 0;
        for (int f = 0; f < frames; f++) {
            for (int i = 0; i < bits; i++, j++) {
                if (((packed[j >> 3] >> (7 - (j & 7))) & 1) == 0) continue;
                int dst = f * modeBytesPerFrame * 8 + i;
                drat[dst >> 3] |= (byte) (0x80 >>> (dst & 7));
            }
        }
        return drat;
    }

    /** The plaintext this note occupies on the wire (inside the encrypted message). */
    public byte[] serialize() {
        byte[] out = new byte[HEADER + packed.length];
        out[0] = VERSION;
        out[1] = (byte) mode;
        out[2] = (byte) (frames >> 8);
        out[3] = (byte) frames;
        System.arraycopy(packed, 0, out, HEADER, packed.length);
        return out;
    }

    public static VoiceNote parse(byte[] body) {
        if (body == null || body.length < HEADER) throw new IllegalArgumentException("Too short");
        if (body[0] != VERSION)
            throw new IllegalArgumentException("Other voice note version " + body[0]);
        int mode = body[1] & 0xFF;
        int frames = ((body[2] & 0xFF) << 8) | (body[3] & 0xFF);
        if (frames > MAX_FRAMES) throw new IllegalArgumentException("Too long");
        // The body must hold exactly the packed bits for the declared frames. Any extra or missing
        // byte is rejected.
        int packedLen = (frames * bitsPerFrame(mode) + 7) / 8;
        if (body.length != HEADER + packedLen)
            throw new IllegalArgumentException("Wrong length");
        return new VoiceNote(mode, frames, Arrays.copyOfRange(body, HEADER, body.length));
    }

    /** How many SMS a voice note of this size takes after encryption and framing. */
    public static int smsCount(int mode, int frames) {
        // Packed frames plus 56 bytes of overhead.
        int wire = (frames * bitsPerFrame(mode) + 7) / 8 + 56;
        // One SMS if the whole message fits a single payload; otherwise the wire size divided by
        // the chunk payload, rounded up.
        return wire <= Frames.SINGLE_PAYLOAD
                ? 1 : (wire + Frames.CHUNK_PAYLOAD - 1) / Frames.CHUNK_PAYLOAD;
    }

    public int smsCount() {
        return smsCount(mode, frames);
    }

    /** Chat-bubble label, e.g. "Voice note · 3 s". */
    public String label() {
        // Rounded to the nearest second and never below 1. 75 frames (3000 ms) show "3 s", and an
        // empty note shows "1 s".
        long sec = Math.max(1, Math.round(durationMs() / 1000.0));
        return "Voice note · " + sec + " s";
    }
}
