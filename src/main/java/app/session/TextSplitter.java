package app.session;

import java.util.ArrayList;
import java.util.Base64;

import nl.norlavo.wisp.compress.TextCompression;
import nl.norlavo.wisp.compress.TextModel;

/**
 * Readable texts: a text cut into parts that each compress with the text model into at most 116
 * bytes, so each part goes out as one "#w" text that any copy of the app can read back.
 */
public abstract class TextSplitter {
    public static final int MAX_PACKED = 116;
    public static final Base64.Encoder ENCODER = Base64.getEncoder().withoutPadding();
    public static final Base64.Decoder BASE64_DECODER = Base64.getDecoder();

    /** A part compressed with the text model. */
    public static byte[] encode(String text) {
        return TextCompression.compress(TextModel.getInstance(), text);
    }

    /** The first count code points of text, whose code points are given. */
    public static String prefix(String text, int[] codePoints, int count) {
        return new String(codePoints, 0, Math.min(count, codePoints.length));
    }

    /** The longest parts in order, each packing into at most 116 bytes. */
    public static ArrayList split(String text) {
        ArrayList parts = new ArrayList();
        int[] rest = text.codePoints().toArray();
        while (rest.length > 0) {
            // Binary search for the longest prefix that still fits; one code point always does.
            int fits = 1;
            int tooLong = rest.length + 1;
            while (tooLong - fits > 1) {
                int middle = (fits + tooLong) >>> 1;
                if (encode(prefix(text, rest, middle)).length <= MAX_PACKED) {
                    fits = middle;
                } else {
                    tooLong = middle;
                }
            }
            parts.add(prefix(text, rest, fits));
            rest = java.util.Arrays.copyOfRange(rest, fits, rest.length);
        }
        return parts;
    }
}
