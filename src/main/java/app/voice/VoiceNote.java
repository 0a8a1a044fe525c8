/*
 * A voice note made of a mode plus a count of fixed-width frames packed bit by bit, 28 or 52 bits
 * per frame depending on the mode. repack builds one from frames stored in fixed-size byte slots.
 * fromBytes parses a 4-byte header (version, mode, big-endian frame count) followed by the packed
 * bits. encodedSize measures that layout for WireFrames.frameCount.
 */
package app.voice;

import java.util.Arrays;

import app.math.WireFrames;
import app.util.ActionKind;

public final class VoiceNote {

    /**
     * At the 40 ms per frame that label uses, 375 frames is 15 seconds.
     */
    public static final int MAXIMUM_FRAMES = 375;

    public static final int MODE_LOWEST = 8;
    public static final int MODE_REGULAR = 4;

    private static final byte VERSION = 0x01;

    public final int mode;
    public final int frameCount;
    public final byte[] data;

    public VoiceNote(int mode, int frameCount, byte[] data) {
        this.mode = mode;
        this.frameCount = frameCount;
        this.data = data;
    }

    public static int bitsPerSample(int mode) {
        switch (mode) {
            case MODE_LOWEST:
                return 28;
            case MODE_REGULAR:
                return 52;
            default:
                throw new IllegalArgumentException(ActionKind.concat("Unsupported voice mode ", mode));
        }
    }

    public static VoiceNote repack(int mode, int minimumSizeBytes, byte[] data) {
        int bitsPerSample = bitsPerSample(mode);
        // Only whole slots are used, up to 375, and a partial trailing slot is dropped. Example:
        // mode 4 with 7-byte slots and 21 bytes gives 3 frames, which is 156 bits packed into 20
        // bytes.
        int sampleCount = Math.min(data.length / minimumSizeBytes, VoiceNote.MAXIMUM_FRAMES);
        byte[] packed = new byte[(sampleCount * bitsPerSample + Byte.SIZE - 1) / Byte.SIZE];
        for (int sample = 0; sample < sampleCount; sample++) {
            for (int bit = 0; bit < bitsPerSample; bit++) {
                int sourceBit = sample * minimumSizeBytes * Byte.SIZE + bit;
                // Reads bits most significant first within each byte, starting at the sample's
                // slot, and keeps only the first bitsPerSample bits of that slot.
                if (((data[sourceBit / Byte.SIZE] >> 7 - sourceBit % Byte.SIZE) & 1) != 0) {
                    int targetBit = sample * bitsPerSample + bit;
                    // The packed array starts as all zeros, so only set bits need writing, also
                    // most significant first.
                    packed[targetBit / Byte.SIZE] |= 128 >>> targetBit % Byte.SIZE;
                }
            }
        }
        return new VoiceNote(mode, sampleCount, packed);
    }

    public static VoiceNote fromBytes(byte[] bytes) {
        if (bytes == null || bytes.length < 4) {
            throw new IllegalArgumentException("Too short");
        }
        if (bytes[0] != VERSION) {
            throw new IllegalArgumentException(ActionKind.concat("Other voice note version ", bytes[0]));
        }
        int mode = bytes[1] & 0xFF;
        int frameCount = (bytes[2] & 0xFF) << Byte.SIZE | bytes[3] & 0xFF;
        if (frameCount > MAXIMUM_FRAMES) {
            throw new IllegalArgumentException("Too long");
        }
        // An unknown mode throws here, from bitsPerSample.
        int dataLength = (bitsPerSample(mode) * frameCount + Byte.SIZE - 1) / Byte.SIZE;
        // The length must match exactly: mode 8 with 10 frames needs 280 bits, which is 35 bytes,
        // so 39 bytes in all.
        if (bytes.length != 4 + dataLength) {
            throw new IllegalArgumentException("Wrong length");
        }
        return new VoiceNote(mode, frameCount, Arrays.copyOfRange(bytes, 4, bytes.length));
    }

    public static int encodedSize(int mode, int frameCount) {
        // Counts the header, the packed data rounded up to whole bytes, and one further byte.
        return WireFrames.frameCount(4 + (bitsPerSample(mode) * frameCount + Byte.SIZE - 1) / Byte.SIZE + 1);
    }

    public final String label() {
        // Each frame counts as 40 ms, rounded to whole seconds with a minimum of 1. So 37 frames
        // (1480 ms) shows 1 s, 50 frames shows 2 s, and an empty note still shows 1 s.
        return "Voice note \u00b7 " + Math.max(1L, Math.round(frameCount * 40L / 1000.0)) + " s";
    }
}
