package app.bits;

import java.io.ByteArrayOutputStream;

/**
 * Writes bits most significant first, flushing each byte to the stream as it fills. The reader
 * side is app.attachment.Attachment's bit reader.
 */
public final class BitWriter {
    public final ByteArrayOutputStream stream = new ByteArrayOutputStream();
    // The bits of the byte being filled, and how many of them are set.
    public int current;
    public int pendingBits;

    /** Writes the low {@code count} bits of value. */
    public void writeBits(int count, long value) {
        for (int i = count - 1; i >= 0; i--) {
            current = (current << 1) | (int) ((value >> i) & 1);
            if (++pendingBits == 8) {
                stream.write(current);
                current = 0;
                pendingBits = 0;
            }
        }
    }

    /**
     * Exp-Golomb code of value >> k followed by the k low bits; Attachment.readGamma(k) reads it
     * back. For value 5 with k 0, q = 6 is written as "00110".
     */
    public void writeGamma(int k, long value) {
        long q = (value >> k) + 1;
        int high = 63 - Long.numberOfLeadingZeros(q);
        writeBits(high, 0);
        writeBits(high + 1, q);
        writeBits(k, value & ((1L << k) - 1));
    }
}
