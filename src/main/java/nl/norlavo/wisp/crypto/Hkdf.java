/*
 * Derives key material of any length up to 8160 bytes from input keying material with HKDF over
 * HMAC-SHA256, reusing one Mac for extract and expand.
 */
package nl.norlavo.wisp.crypto;

import java.security.GeneralSecurityException;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/** HKDF with HMAC-SHA256 (RFC 5869): extract with the salt, then expand with the info. */
public final class Hkdf {

    private Hkdf() {
    }

    /** A null or empty salt stands for 32 zero bytes; a null info for none. */
    public static byte[] derive(byte[] ikm, byte[] salt, byte[] info, int length) {
        // Expand makes at most 255 blocks of 32 bytes because the counter is one byte. A length of
        // 0 skips the loop and returns an empty array.
        if (length < 0 || length > 255 * 32) {
            throw new IllegalArgumentException("length " + length);
        }
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(salt == null || salt.length == 0 ? new byte[32] : salt, "HmacSHA256"));
            byte[] prk = mac.doFinal(ikm);
            mac.init(new SecretKeySpec(prk, "HmacSHA256"));
            // The pseudorandom key is wiped once it has keyed the Mac.
            java.util.Arrays.fill(prk, (byte) 0);
            byte[] out = new byte[length];
            byte[] block = new byte[0];
            // Each block is the HMAC of the previous block, the info and the counter. For example,
            // a length of 40 takes block 1 whole and the first 8 bytes of block 2.
            for (int done = 0, counter = 1; done < length; counter++) {
                mac.update(block);
                if (info != null) mac.update(info);
                mac.update((byte) counter);
                block = mac.doFinal();
                int n = Math.min(block.length, length - done);
                System.arraycopy(block, 0, out, done, n);
                done += n;
            }
            java.util.Arrays.fill(block, (byte) 0);
            return out;
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }
}
