package codec;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import app.session.EncodedItem;

/**
 * The plaintext of an encrypted message: a type byte and its data. Plain text needs no type byte
 * when its first UTF-8 byte is above 31; otherwise it goes after a 0. Before encryption the
 * plaintext is padded with one 0x80 byte and zero bytes.
 */
public final class Compressor {

    private Compressor() {
    }

    /** A text as a type-0 plaintext. */
    public static byte[] plainBytes(String text) {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        if (bytes.length > 0 && (bytes[0] & 255) > 31) {
            return bytes;
        }
        return wrap(0, bytes);
    }

    /** The type byte, then the data. */
    public static byte[] wrap(int type, byte[] data) {
        byte[] out = new byte[data.length + 1];
        out[0] = (byte) type;
        System.arraycopy(data, 0, out, 1, data.length);
        return out;
    }

    /** Reads a padded plaintext: the padding (0x80, then zero bytes) is taken off first. */
    public static EncodedItem parse(byte[] padded) {
        int end = padded.length - 1;
        while (end >= 0 && padded[end] == 0) {
            end--;
        }
        if (end < 0 || (padded[end] & 255) != 128) {
            throw new IllegalArgumentException("Bad padding");
        }
        return parseUnpadded(Arrays.copyOf(padded, end));
    }

    /** Reads a plaintext that carries no padding. */
    public static EncodedItem parseUnpadded(byte[] plain) {
        if (plain.length == 0) {
            throw new IllegalArgumentException("Empty message");
        }
        int first = plain[0] & 255;
        if (first > 31) {
            return new EncodedItem(0, false, plain);
        }
        return new EncodedItem(first, false, Arrays.copyOfRange(plain, 1, plain.length));
    }
}
