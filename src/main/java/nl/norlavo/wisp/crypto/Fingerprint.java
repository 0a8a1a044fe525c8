package nl.norlavo.wisp.crypto;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Locale;

/**
 * Verification fingerprint derived from key material. Both parties see the same six groups of
 * five digits and compare them out-of-band to detect a man in the middle.
 */
public final class Fingerprint {

    private static final byte[] VERSION = "wisp-fingerprint-v1".getBytes(StandardCharsets.UTF_8);
    private static final int ITERATIONS = 5_200;

    private Fingerprint() {
    }

    public static String of(byte[] key) {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-512");
            digest.update(VERSION);
            digest.update(key);
            byte[] value = digest.digest();
            // The loop starts at 1 because the first digest counts, so 5,200 SHA-512 rounds run in
            // all, each mixing the key back in.
            for (int i = 1; i < ITERATIONS; i++) {
                digest.update(value);
                digest.update(key);
                value = digest.digest();
            }
            StringBuilder out = new StringBuilder(35);
            // Six groups read bytes 0 to 29 of the 64-byte digest, five bytes each, big-endian; 40
            // bits fit in a long.
            for (int group = 0; group < 6; group++) {
                long number = 0;
                for (int i = 0; i < 5; i++) {
                    number = (number << 8) | (value[group * 5 + i] & 0xff);
                }
                if (group > 0) {
                    out.append(' ');
                }
                // Modulo 100,000 with zero-padding gives exactly five digits, so the result is
                // always 35 characters.
                out.append(String.format(Locale.ROOT, "%05d", number % 100_000L));
            }
            return out.toString();
        } catch (NoSuchAlgorithmException ex) {
            throw new IllegalStateException(ex);
        }
    }

    /** Splits the six groups of five over two lines of three, as shown on screen. */
    public static String twoLines(String fingerprint) {
        String[] groups = fingerprint.split(" ");
        // Anything that is not six groups comes back unchanged.
        if (groups.length != 6) {
            return fingerprint;
        }
        return groups[0] + " " + groups[1] + " " + groups[2] + '\n'
                + groups[3] + " " + groups[4] + " " + groups[5];
    }
}
