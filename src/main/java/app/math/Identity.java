/*
 * Holds an Ed25519 signing key and a separate 32-byte backup key; fromSeed derives both from one
 * 32-byte seed through Hkdf, using PROTOCOL_LABEL and a distinct label for each, so the seed alone
 * recreates the identity. sign and the static verify make and check the 64-byte signatures that
 * the handshake messages carry.
 */
package app.math;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import org.bouncycastle.crypto.params.Ed25519PrivateKeyParameters;
import org.bouncycastle.crypto.params.Ed25519PublicKeyParameters;
import org.bouncycastle.crypto.signers.Ed25519Signer;

import nl.norlavo.wisp.crypto.Hkdf;

public final class Identity {
    public static final byte[] PROTOCOL_LABEL = "wisp/v1".getBytes(StandardCharsets.UTF_8);
    public static final byte[] SIGNING_LABEL = "identity-signing-ed25519".getBytes(StandardCharsets.UTF_8);
    public static final byte[] BACKUP_LABEL = "backup-encryption-aes256".getBytes(StandardCharsets.UTF_8);
    public final Ed25519PrivateKeyParameters signingKey;
    public final byte[] publicKey;
    public final byte[] backupKey;
    public volatile String cachedText;

    public static Identity fromSeed(byte[] seed) {
        if (seed.length != 32) {
            throw new IllegalArgumentException("seed");
        } else {
            // The raw signing seed is zeroed in the finally block whether or not building the key
            // succeeds.
            byte[] signingSeed = Hkdf.derive(seed, PROTOCOL_LABEL, SIGNING_LABEL, 32);

            Identity identity;
            try {
                identity = new Identity(new Ed25519PrivateKeyParameters(signingSeed, 0), Hkdf.derive(seed, PROTOCOL_LABEL, BACKUP_LABEL, 32));
            } finally {
                Arrays.fill(signingSeed, (byte)0);
            }

            return identity;
        }
    }

    public Identity(Ed25519PrivateKeyParameters signingKey, byte[] backupKey) {
        this.signingKey = signingKey;
        this.publicKey = signingKey.generatePublicKey().getEncoded();
        this.backupKey = backupKey;
    }

    public byte[] getPublicKey() {
        // Returns a copy, so callers can't change the stored key through it.
        return this.publicKey.clone();
    }

    public static boolean verify(byte[] publicKey, byte[] message, byte[] signature) throws IOException {
        // Null or wrong-length keys and signatures, and any runtime error raised inside the Bouncy
        // Castle verifier, all give false rather than an exception.
        if (publicKey != null && publicKey.length == 32 && signature != null && signature.length == 64) {
            try {
                Ed25519Signer verifier = new Ed25519Signer();
                verifier.init(false, new Ed25519PublicKeyParameters(publicKey, 0));
                verifier.update(message, 0, message.length);
                return verifier.verifySignature(signature);
            } catch (RuntimeException e) {
                return false;
            }
        } else {
            return false;
        }
    }

    public byte[] sign(byte[] message) {
        try {
            Ed25519Signer signer = new Ed25519Signer();
            signer.init(true, this.signingKey);
            signer.update(message, 0, message.length);
            return signer.generateSignature();
        } catch (Throwable t) {
            // Any throwable, checked or not, leaves unchanged through rethrow.
            throw rethrow(t);
        }
    }

    /**
     * The unchecked cast to T lets a checked exception be thrown without declaring it; the
     * RuntimeException return type exists only so callers can write throw rethrow(t).
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable t) throws T {
        throw (T) t;
    }

}
