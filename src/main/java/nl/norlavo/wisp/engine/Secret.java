/*
 * Holds a secret message's optional label and text, checks their UTF-8 sizes, and converts them to
 * and from a compact byte form. parse reverses serialize and yields null for anything it cannot
 * read back. The static label methods build the chat lines for received, opened, expired and sent
 * secrets.
 */
package nl.norlavo.wisp.engine;

import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.StandardCharsets;

/** What a secret message carries: an optional label, and the secret itself. */
public final class Secret {

    /** The format version, the first byte of a serialized secret. */
    public static final int VERSION = 1;

    public static final int MAX_SECRET_BYTES = 1000;

    public static final int MAX_LABEL_BYTES = 40;

    public static final byte[] SPENT = {5, 0};

    /** One week. */
    public static final long EXPIRES_AFTER_MS = 7L * 24 * 60 * 60 * 1000;

    public final String label;

    public final String secret;

    /**
     * Limits count UTF-8 bytes, not characters, so a label of 14 three-byte characters is 42 bytes
     * and throws. The label is trimmed and null becomes empty. The secret is kept untrimmed and
     * needs at least one byte.
     */
    public Secret(String label, String secret) {
        this.label = label == null ? "" : label.trim();
        this.secret = secret;
        if (this.label.getBytes(StandardCharsets.UTF_8).length > MAX_LABEL_BYTES)
            throw new IllegalArgumentException("Label too long");
        int len = secret == null ? 0 : secret.getBytes(StandardCharsets.UTF_8).length;
        if (len == 0 || len > MAX_SECRET_BYTES)
            throw new IllegalArgumentException("Secret empty or too long");
    }

    /** {@code [VERSION, label length, label utf-8, secret utf-8]}. */
    public byte[] serialize() {
        byte[] l = label.getBytes(StandardCharsets.UTF_8);
        byte[] s = secret.getBytes(StandardCharsets.UTF_8);
        // A label "ab" with secret "xyz" gives 7 bytes: 1, 2, a, b, x, y, z.
        byte[] out = new byte[2 + l.length + s.length];
        out[0] = VERSION;
        // The cast is lossless because the constructor caps the label at 40 bytes.
        out[1] = (byte) l.length;
        System.arraycopy(l, 0, out, 2, l.length);
        System.arraycopy(s, 0, out, 2 + l.length, s.length);
        return out;
    }

    /** Null when it doesn't parse as a secret. */
    public static Secret parse(byte[] raw) {
        if (raw.length < 3 || raw[0] != VERSION) return null;
        int labelLen = raw[1] & 0xFF;
        // At least one secret byte must follow the label: with 5 bytes and a label length of 3, 2
        // + 3 = 5 is rejected.
        if (labelLen > MAX_LABEL_BYTES || 2 + labelLen >= raw.length) return null;
        try {
            // The constructor re-applies the size limits, and its exception becomes null below.
            return new Secret(utf8(raw, 2, labelLen),
                    utf8(raw, 2 + labelLen, raw.length - 2 - labelLen));
        } catch (IllegalArgumentException | CharacterCodingException notText) {
            return null;
        }
    }

    /** Whether the body is the single byte {@code 0}. */
    public static boolean isSpent(byte[] raw) {
        return raw.length == 1 && raw[0] == 0;
    }

    /** The label as shown for a received secret. */
    public String label() {
        return receivedLabel(label);
    }

    /** The rendering of a received secret message. */
    public static String receivedLabel(String label) {
        return label.isEmpty() ? "🔑 Secret" : "🔑 Secret · " + label;
    }

    public static String openedLabel(String label) {
        return label.isEmpty()
                ? "🔑 You opened a secret"
                : "🔑 You opened the secret “" + label + "”";
    }

    public static String expiredLabel(String label) {
        return label.isEmpty()
                ? "🔑 A secret expired unopened"
                : "🔑 The secret “" + label + "” expired unopened";
    }

    public static String sentLabel(String label) {
        return label.isEmpty() ? "🔑 Secret sent" : "🔑 Secret sent · " + label;
    }

    /**
     * REPORT makes malformed bytes throw rather than be replaced, so parse returns null for them.
     */
    private static String utf8(byte[] b, int off, int len) throws CharacterCodingException {
        return StandardCharsets.UTF_8.newDecoder()
                .onMalformedInput(CodingErrorAction.REPORT)
                .onUnmappableCharacter(CodingErrorAction.REPORT)
                .decode(ByteBuffer.wrap(b, off, len)).toString();
    }
}
