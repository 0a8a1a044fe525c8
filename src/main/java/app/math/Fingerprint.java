/*
 * Turns a byte string into a 30-digit fingerprint: a stretched, domain-separated SHA-512 digest
 * shown as six five-digit groups, which reflowFingerprint can split into two lines of three.
 */
package app.math;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Locale;

public abstract class Fingerprint {
    public static final byte[] domain = "wisp-fingerprint-v1".getBytes(StandardCharsets.UTF_8);

    public static String fingerprint(byte[] discs) {
        try {
            MessageDigest hasher = MessageDigest.getInstance("SHA-512");
            hasher.update(domain);
            hasher.update(discs);
            byte[] digest = hasher.digest();
            // Each round hashes the previous digest with the input again, 5200 digests in all
            // counting the first.
            for (int round = 1; round < 5200; round++) { //stretch it
                hasher.update(digest);
                hasher.update(discs);
                digest = hasher.digest();
            }
            StringBuilder groups = new StringBuilder(5 * 7);
            for (int group = 0; group < 6; group++) {
                long value = 0;
                for (int i = 0; i < 5; i++) {
                    // Each group reads 5 digest bytes big-endian as a 40-bit value, so only the
                    // first 30 of the 64 bytes are used.
                    value = (value << 8) | (digest[group * 5 + i] & 0xff);
                }
                if (group > 0) {
                    groups.append(' ');
                }
                // Remainder modulo 100000 padded to five digits; for example 1234567 prints as
                // 34567.
                groups.append(String.format(Locale.ROOT, "%05d", value % 100_000));
            }
            return groups.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    public static String reflowFingerprint(String spaced) {
        String[] g = spaced.split(" ");
        // Input without exactly six space-separated groups comes back unchanged.
        return g.length == 6 ? g[0] + " " + g[1] + " " + g[2] + "\n" + g[3] + " " + g[4] + " " + g[5] : spaced;
    }
}
