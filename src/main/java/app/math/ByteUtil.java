package app.math;

/** Byte checks for the handshake. */
public final class ByteUtil {

    private ByteUtil() {
    }

    /**
     * An ML-KEM-768 public key: 1184 bytes, three polynomials of 256 twelve-bit coefficients each
     * below 3329, then the 32-byte seed (FIPS 203 encapsulation key check).
     */
    public static boolean isValidKemPublicKey(byte[] key) {
        if (key == null || key.length != 1184) {
            return false;
        }
        for (int i = 0; i < 1152; i += 3) {
            int b0 = key[i] & 0xff;
            int b1 = key[i + 1] & 0xff;
            int b2 = key[i + 2] & 0xff;
            if ((b0 | (b1 & 0x0f) << 8) >= 3329 || (b1 >> 4 | b2 << 4) >= 3329) {
                return false;
            }
        }
        return true;
    }
}
