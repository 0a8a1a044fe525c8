package app.math;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/**
 * A signing key and a backup key, both derived from one 32-byte seed under separate labels.
 */
public final class Identity {
    public static final byte[] PROTOCOL_LABEL = "wisp/v1".getBytes(StandardCharsets.UTF_8);
    public static final byte[] SIGNING_LABEL = "identity-signing-ed25519".getBytes(StandardCharsets.UTF_8);
    public static final byte[] BACKUP_LABEL = "backup-encryption-aes256".getBytes(StandardCharsets.UTF_8);
    public final v6.Ed25519PrivateKey signingKey;
    public final byte[] publicKey;
    public final byte[] backupKey;
    public volatile String cachedText;

    public static Identity fromSeed(byte[] seed) {
        if (seed.length != 32) {
            throw new IllegalArgumentException("seed");
        } else {
            // Distinct labels keep the signing seed and backup key independent, even though both
            // come from the same seed.
            byte[] signingSeed = o4.Compressor.derive(seed, PROTOCOL_LABEL, SIGNING_LABEL, 32);

            Identity identity;
            try {
                identity = new Identity(new v6.Ed25519PrivateKey(signingSeed), o4.Compressor.derive(seed, PROTOCOL_LABEL, BACKUP_LABEL, 32));
            } finally {
                // The signing seed is zeroed even if key construction throws.
                Arrays.fill(signingSeed, (byte)0);
            }

            return identity;
        }
    }

    public Identity(v6.Ed25519PrivateKey signingKey, byte[] backupKey) {
        this.signingKey = signingKey;
        byte[] publicKey = new byte[32];
        histogram.Ed25519Ops.encodePoint((u.EdwardsPoint) signingKey.generatePublicKey().point, publicKey);
        this.publicKey = publicKey;
        this.backupKey = backupKey;
    }

    public byte[] getPublicKey() {
        // Returns a copy, so callers cannot alter the stored key.
        return (byte[])this.publicKey.clone();
    }

    /**
     * Returns false, without throwing, for a key that is not 32 bytes, a signature that is not 64
     * bytes, or any runtime failure inside the verifier.
     */
    public static boolean verify(byte[] publicKey, byte[] message, byte[] signature) throws IOException {
        if (publicKey != null && publicKey.length == 32 && signature != null && signature.length == 64) {
            try {
                w6.Ed25519Signer verifier = new w6.Ed25519Signer();
                v6.Ed25519PublicKey key = new v6.Ed25519PublicKey(2, publicKey);
                ((s6.ServicesContext) s6.ContextHolder.services.get()).getClass();
                verifier.reset();
                verifier.write(message, 0, message.length);
                return verifier.verifySignature(key, signature);
            } catch (RuntimeException e) {
                return false;
            }
        } else {
            return false;
        }
    }

    public byte[] sign(byte[] message) {
        try {
            w6.Ed25519Signer signer = new w6.Ed25519Signer();
            v6.Ed25519PrivateKey key = this.signingKey;
            ((s6.ServicesContext) s6.ContextHolder.services.get()).getClass();
            signer.reset();
            signer.write(message, 0, message.length);
            return signer.generateSignature(key);
        } catch (Throwable t) {
            throw rethrow(t);
        }
    }

    private static <T extends Throwable> RuntimeException rethrow(Throwable t) throws T {
        throw (T) t;
    }

}
