/*
 * Makes X25519 key pairs and computes shared secrets with Bouncy Castle. generate returns the
 * encoded public and private keys. agree takes a 32-byte private key, such as one from generate,
 * and a peer's 32-byte public key, runs the agreement and checks the result.
 */
package nl.norlavo.wisp.crypto;

import java.security.GeneralSecurityException;
import java.security.SecureRandom;

import org.bouncycastle.crypto.agreement.X25519Agreement;
import org.bouncycastle.crypto.params.X25519PrivateKeyParameters;
import org.bouncycastle.crypto.params.X25519PublicKeyParameters;

import keys.EphemeralKeyPair;

/** X25519 key pairs and key agreement, done by Bouncy Castle. */
public final class Dh {

    private Dh() {
    }

    public static EphemeralKeyPair generate(SecureRandom random) {
        // A null random falls back to a fresh SecureRandom.
        X25519PrivateKeyParameters privateKey = new X25519PrivateKeyParameters(random != null ? random : new SecureRandom());
        return new EphemeralKeyPair(privateKey.generatePublicKey().getEncoded(), privateKey.getEncoded());
    }

    /**
     * Both keys must be exactly 32 bytes, and a shared secret of all zero bytes is rejected as
     * coming from a low-order peer key.
     */
    public static byte[] agree(byte[] privateKey, byte[] peerPublicKey) throws GeneralSecurityException {
        if (privateKey == null || privateKey.length != 32 || peerPublicKey == null || peerPublicKey.length != 32) {
            throw new GeneralSecurityException("Bad X25519 key length");
        }
        byte[] shared = new byte[32];
        try {
            X25519Agreement agreement = new X25519Agreement();
            agreement.init(new X25519PrivateKeyParameters(privateKey, 0));
            agreement.calculateAgreement(new X25519PublicKeyParameters(peerPublicKey, 0), shared, 0);
        } catch (RuntimeException e) {
            throw new GeneralSecurityException("X25519 agreement failed", e);
        }
        // OR-ing every byte without stopping early leaves zero only when all 32 bytes are zero.
        int zero = 0;
        for (byte b : shared) {
            zero |= b;
        }
        if (zero == 0) {
            throw new GeneralSecurityException("Low-order X25519 public key");
        }
        return shared;
    }
}
