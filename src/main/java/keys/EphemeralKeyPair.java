package keys;

/** An X25519 key pair: the 32-byte public key and the 32-byte private key. */
public final class EphemeralKeyPair {
    public final byte[] publicKey;
    public final byte[] privateKey;

    public EphemeralKeyPair(byte[] publicKey, byte[] privateKey) {
        this.publicKey = publicKey;
        this.privateKey = privateKey;
    }
}
