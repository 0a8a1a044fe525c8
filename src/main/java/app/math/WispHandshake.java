/*
 * Builds and checks the two signed messages of a key agreement that combines an ephemeral Dh
 * exchange with ML-KEM-768. The initiator calls startHandshake and keeps the returned
 * ActivityHost. The peer calls parseInit and then sessionFromHandshake, which returns a signed
 * response and its session. The initiator passes that response with the kept host to
 * respondToHandshake. Both sides hash the same transcript and derive identical keys from the Dh
 * secret followed by the ML-KEM secret, so every concat order must match on both sides.
 */
package app.math;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import org.bouncycastle.crypto.SecretWithEncapsulation;
import org.bouncycastle.crypto.generators.MLKEMKeyPairGenerator;
import org.bouncycastle.crypto.kems.MLKEMExtractor;
import org.bouncycastle.crypto.kems.MLKEMGenerator;
import org.bouncycastle.crypto.params.MLKEMKeyGenerationParameters;
import org.bouncycastle.crypto.params.MLKEMParameters;
import org.bouncycastle.crypto.params.MLKEMPrivateKeyParameters;
import org.bouncycastle.crypto.params.MLKEMPublicKeyParameters;
import org.bouncycastle.crypto.AsymmetricCipherKeyPair;

import app.handshake.ActivityHost;
import keys.EphemeralKeyPair;
import nl.norlavo.wisp.crypto.Dh;
import nl.norlavo.wisp.crypto.Hkdf;

public abstract class WispHandshake {
    /**
     * These labels prefix the signed bytes, the hashed transcript and the two Hkdf derivations, so
     * a signature or key made for one step can't be taken for another.
     */
    public static final byte[] INIT_LABEL = "wisp-handshake-init-v3".getBytes(StandardCharsets.UTF_8);
    public static final byte[] RESPONSE_LABEL = "wisp-handshake-response-v3".getBytes(StandardCharsets.UTF_8);
    public static final byte[] TRANSCRIPT_LABEL = "wisp-transcript-v3".getBytes(StandardCharsets.UTF_8);
    public static final byte[] SESSION_LABEL = "wisp-session-v3".getBytes(StandardCharsets.UTF_8);
    public static final byte[] LINK_LABEL = "wisp-link-v2".getBytes(StandardCharsets.UTF_8);

    /**
     * Accepts an empty list, but rejects null, more than three codes, or any code that isn't
     * exactly 8 bytes; encodeCodes relies on that length.
     */
    public static void validateCodes(List<byte[]> codes) {
        if (codes != null && codes.size() <= 3) {
            for(byte[] code : codes) {
                if (code == null || code.length != 8) {
                    throw new IllegalArgumentException("Codes are 8 bytes");
                }
            }

        } else {
            throw new IllegalArgumentException("0 to 3 codes");
        }
    }

    /**
     * Checks only the two prefix bytes and a length window, and parseCodes later demands the exact
     * length for the declared count. Type 2 (init) is 1327 bytes without codes: 2 header, 32 key,
     * 32 Dh, 1184 ML-KEM key, 4 time, 8 recipient, 1 count and 64 signature. Other types use the
     * response size of 1227: 2, 32, 32, a 1088-byte ciphertext, 8, 1 and 64.
     */
    public static void checkHeader(byte[] message, byte expectedType) throws HandshakeException {
        if (message == null || message.length < 2) {
            throw new HandshakeException(HandshakeException.MALFORMED);
        } else if (message[0] != 3) {
            throw new HandshakeException(HandshakeException.UNSUPPORTED_VERSION);
        } else if (message[1] != expectedType) {
            throw new HandshakeException(HandshakeException.WRONG_TYPE);
        } else {
            int expectedLength;
            // Minimum length without codes; up to three 8-byte codes may follow
            expectedLength = expectedType == 2 ? 1327 : 1227;
            if (message.length < expectedLength || message.length > expectedLength + 24) {
                throw new HandshakeException(HandshakeException.MALFORMED);
            }
        }
    }

    public static void checkTimestamp(HandshakeInit wrap, long nowSeconds) throws HandshakeException {
        long timestamp = wrap.timestamp;
        // Allows up to 259200 seconds (three days) in the past and 86400 seconds ahead; with
        // nowSeconds 1000000, a timestamp of 740800 passes and 740799 is TOO_OLD.
        if (timestamp < nowSeconds - 259200L) {
            throw new HandshakeException(HandshakeException.TOO_OLD);
        } else if (timestamp > nowSeconds + 86400L) {
            throw new HandshakeException(HandshakeException.FROM_THE_FUTURE);
        }
    }

    public static byte[] encodeCodes(List<byte[]> codes) {
        // One count byte, then each code's 8 bytes; two codes give 17 bytes starting with 2.
        byte[] encoded = new byte[1 + codes.size() * 8];
        encoded[0] = (byte) codes.size();
        for (int i = 0; i < codes.size(); i++) {
            System.arraycopy(codes.get(i), 0, encoded, 1 + i * 8, 8);
        }
        return encoded;
    }

    /**
     * The initiator's last step checks a type-3 response against the host kept from
     * startHandshake. Fields read are the peer identity key at 2, the peer Dh key at 34, the
     * ciphertext at 66, the 8-byte field at 1154 and the code count at 1162.
     */
    public static HandshakeResult respondToHandshake(Identity identity, ActivityHost search, byte[] messageBytes) {
        try {
            checkHeader(messageBytes, (byte) 3);
            byte[] responderIdentityKey = Arrays.copyOfRange(messageBytes, 2, 34);
            byte[] responderDhPublicKey = Arrays.copyOfRange(messageBytes, 34, 66);
            byte[] ciphertextMaterial = Arrays.copyOfRange(messageBytes, 66, 1154);
            byte[] footerTag = Arrays.copyOfRange(messageBytes, 1154, 1162);
            byte[][] signedParts = new byte[3][];
            List<byte[]> codes = parseCodes(1162, 1227, messageBytes);
            int codesLength = codes.size() * 8;
            // The signed bytes run through the last code; with one code they are 8 + 1163 = 1171
            // bytes, and the 64-byte signature ends at 1235.
            int signedLength = codesLength + 1163;
            byte[] signature = Arrays.copyOfRange(messageBytes, signedLength, codesLength + 1227);
            byte[] initMessage = search.data;
            byte[] kemPrivateKey = search.kemPrivateKey;
            byte[] dhPrivateKey = search.dhPrivateKey;
            byte[] initHash = sha256(initMessage);
            byte[] signedBytes = Arrays.copyOf(messageBytes, signedLength);
            signedParts[0] = RESPONSE_LABEL;
            signedParts[1] = initHash;
            // The signature covers the hash of this side's own init, so a response signed for a
            // different init fails.
            signedParts[2] = signedBytes;

            if (!Identity.verify(responderIdentityKey, concat(signedParts), signature)) {
                throw new HandshakeException(HandshakeException.BAD_SIGNATURE);
            }
            if (Arrays.equals(responderIdentityKey, identity.getPublicKey())) {
                throw new HandshakeException(HandshakeException.OWN_KEY);
            }

            byte[] dhShared = Dh.agree(dhPrivateKey, responderDhPublicKey);
            if (ciphertextMaterial == null || ciphertextMaterial.length != 1088) {
                throw new GeneralSecurityException("Bad ML-KEM ciphertext length");
            }

            byte[][] secretParts;
            byte[][] shared2;
            byte[] pqSecret;
            try {
                secretParts = new byte[3][];
                shared2 = new byte[2][];
                shared2[0] = dhShared;
                // Runtime errors from Bouncy Castle decapsulation become a checked
                // GeneralSecurityException.
                pqSecret = shared2[1] = new MLKEMExtractor(
                        new MLKEMPrivateKeyParameters(MLKEMParameters.ml_kem_768, kemPrivateKey)
                ).extractSecret(ciphertextMaterial);
            } catch (RuntimeException e) {
                throw new GeneralSecurityException("ML-KEM decapsulation failed", e);
            }

            // messageBytes is the whole response, signature included, which equals the
            // signedResponse the responder hashed.
            byte[] hash = sha256(concat(TRANSCRIPT_LABEL, initMessage, messageBytes));
            secretParts[0] = dhShared;
            secretParts[1] = pqSecret;
            // The Dh secret comes before the ML-KEM secret, matching sessionFromHandshake; any
            // other order derives different keys.
            byte[] sessionSecret = Hkdf.derive(secretParts[2] = concat(shared2), hash, SESSION_LABEL, 32);
            wipe(secretParts);
            byte[] linkKey = Hkdf.derive(sessionSecret, hash, LINK_LABEL, 32);

            HandshakeResult result;
            try {
                RatchetSession s = RatchetSession.initiate(sessionSecret, hash, responderDhPublicKey, new SecureRandom());
                s.nextHeaderKey = linkKey.clone();
                result = new HandshakeResult(responderIdentityKey, s, null, codes, footerTag);
                // These are the host's own arrays, so after success its private keys are zeros and
                // it can't finish another response.
                wipe(dhPrivateKey, kemPrivateKey);
            } finally {
                wipe(sessionSecret, linkKey);
            }
            return result;
        } catch (Throwable throwable) {
            // Checked exceptions such as HandshakeException reach the caller unchanged even though
            // none are declared.
            throw rethrow(throwable);
        }
    }

    /**
     * Sums the lengths first, then fills one exact-size array in order; a null part throws
     * NullPointerException.
     */
    public static byte[] concat(byte[]... parts) {
        int total = 0;
        for (byte[] part : parts) {
            total += part.length;
        }
        byte[] out = new byte[total];
        int at = 0;
        for (byte[] part : parts) {
            System.arraycopy(part, 0, out, at, part.length);
            at += part.length;
        }
        return out;
    }

    public static ActivityHost startHandshake(Identity identity, List<byte[]> codes, byte[] recipient, long time, SecureRandom random) {
        validateCodes(codes);
        if (recipient.length != 8) {
            throw new IllegalArgumentException("to is 8 bytes");
        }
        EphemeralKeyPair dhKeyPair = Dh.generate(random);
        // A null random still works for ML-KEM, which then gets a fresh SecureRandom; Dh.generate
        // receives the argument as given.
        SecureRandom kemRandom = random != null ? random : new SecureRandom();

        // ML-KEM-768 by Bouncy Castle. The private key is its expanded encoding: secret vector,
        // public key (vector then seed), public-key hash, rejection secret.
        MLKEMKeyPairGenerator generator = new MLKEMKeyPairGenerator();
        generator.init(new MLKEMKeyGenerationParameters(kemRandom, MLKEMParameters.ml_kem_768));
        AsymmetricCipherKeyPair kemKeys = generator.generateKeyPair();
        byte[] kemPrivateKey = ((MLKEMPrivateKeyParameters) kemKeys.getPrivate()).getEncoded();
        byte[] kemPublicKey = ((MLKEMPublicKeyParameters) kemKeys.getPublic()).getEncoded();

        byte[] header = {3, 2};
        byte[] senderKey = identity.getPublicKey();
        byte[] dhPublicKey = dhKeyPair.publicKey;
        if (time < 0L || time > 4294967295L) {
            throw new IllegalArgumentException("time out of range");
        }
        byte[][] signedParts = new byte[2][];
        byte[][] bodyParts = new byte[7][];
        // Big-endian order, so time 0x01020304 gives bytes 01 02 03 04.
        byte[] timeBytes = {(byte) (time >> 24), (byte) (time >> 16), (byte) (time >> 8), (byte) time};
        byte[] encodedCodes = encodeCodes(codes);
        bodyParts[0] = header;
        bodyParts[1] = senderKey;
        bodyParts[2] = dhPublicKey;
        bodyParts[3] = kemPublicKey;
        bodyParts[4] = timeBytes;
        bodyParts[5] = recipient;
        bodyParts[6] = encodedCodes;
        // This order fixes the offsets parseInit reads: header, identity key, Dh key, ML-KEM key,
        // time, recipient and codes.
        byte[] body = concat(bodyParts);
        signedParts[0] = INIT_LABEL;
        signedParts[1] = body;
        byte[] signature = identity.sign(concat(signedParts));
        // The caller must keep this host, because respondToHandshake needs its message for the
        // hashes and both private keys to finish.
        return new ActivityHost(concat(body, signature), dhKeyPair.privateKey, kemPrivateKey);
    }

    /**
     * Checks and splits an init message; checkTimestamp, not this method, compares the time with
     * the clock.
     */
    public static HandshakeInit parseInit(byte[] message) {
        try {
            checkHeader(message, (byte) 2);
            byte[] senderKey = Arrays.copyOfRange(message, 2, 34);
            byte[] dhPublicKey = Arrays.copyOfRange(message, 34, 66);
            byte[] kemPublicKey = Arrays.copyOfRange(message, 66, 1250);
            // The first byte is widened with 0xffL, so the value is unsigned in 0..4294967295; the
            // other shifted bytes stay below 2^24 and can't turn negative.
            long time = (message[1250] & 0xffL) << 24 | (message[1251] & 0xff) << 16 | (message[1252] & 0xff) << 8 | message[1253] & 0xff;
            byte[] recipient = Arrays.copyOfRange(message, 1254, 1262);
            byte[][] signedParts = new byte[2][];
            List<byte[]> codes = parseCodes(1262, 1327, message);
            int codesLength = codes.size() * 8;
            int signedLength = codesLength + 1263;
            byte[] signature = Arrays.copyOfRange(message, signedLength, codesLength + 1327);
            signedParts[0] = INIT_LABEL;
            signedParts[1] = Arrays.copyOf(message, signedLength);
            // The signature covers everything before it, from the header through the codes,
            // prefixed with INIT_LABEL.
            if (!Identity.verify(senderKey, concat(signedParts), signature)) {
                throw new HandshakeException(HandshakeException.BAD_SIGNATURE);
            }
            if (!ByteUtil.isValidKemPublicKey(kemPublicKey)) {
                throw new HandshakeException(HandshakeException.MALFORMED);
            }
            // Keeps a clone of the message, so later changes to the caller's array can't alter the
            // hashed transcript.
            return new HandshakeInit(message.clone(), senderKey, dhPublicKey, kemPublicKey, time, recipient, codes);
        } catch (Throwable throwable) {
            throw rethrow(throwable);
        }
    }

    /**
     * Reads a 4-byte big-endian length and then that many bytes, the reverse of writeBytes; a
     * negative length or one above 1048576 is refused before any allocation.
     */
    public static byte[] readBytes(DataInputStream input) throws IOException {
        int len = input.readInt();
        if (len >= 0 && len <= 1048576) {
            byte[] bytes = new byte[len];
            input.readFully(bytes);
            return bytes;
        } else {
            throw new IOException("Bad length");
        }
    }

    /**
     * offset is the position of the count byte and baseLength the full size with no codes, and
     * data must already be longer than offset. With baseLength 1327 and a count of 2, the message
     * must be exactly 1343 bytes.
     */
    public static List<byte[]> parseCodes(int offset, int baseLength, byte[] data) throws HandshakeException {
        int count = data[offset] & 255;
        if (count > 3 || data.length != count * 8 + baseLength) {
            throw new HandshakeException(HandshakeException.MALFORMED);
        }

        List<byte[]> codes = new ArrayList<>(count);
        for (int i = 0; i < count; i++) {
            int start = offset + 1 + i * 8;
            codes.add(Arrays.copyOfRange(data, start, start + 8));
        }

        return Collections.unmodifiableList(codes);
    }

    /**
     * The responder's step after parseInit makes a fresh Dh pair, encapsulates to the init's
     * ML-KEM key, signs the response and derives the session. The returned result holds the
     * response to send, an empty code list and a null tag.
     */
    public static HandshakeResult sessionFromHandshake(Identity identity, HandshakeInit wrap, List<byte[]> codes, byte[] recipient, SecureRandom random) throws GeneralSecurityException {
        validateCodes(codes);
        if (recipient.length != 8) {
            throw new IllegalArgumentException("to is 8 bytes");
        }
        byte[] from = wrap.senderKey;
        byte[] initMessage = wrap.encoded;
        if (Arrays.equals(from, identity.getPublicKey())) {
            throw new HandshakeException(HandshakeException.OWN_KEY);
        }
        EphemeralKeyPair dhKeyPair = Dh.generate(random);
        byte[] dhPrivateKey = dhKeyPair.privateKey;
        byte[] kemPublicKey = wrap.kemPublicKey;
        if (!ByteUtil.isValidKemPublicKey(kemPublicKey)) {
            throw new GeneralSecurityException("Bad ML-KEM public key");
        }

        byte[] pqSecret;
        byte[] kemCiphertext;
        try {
            SecretWithEncapsulation encapsulatedResult = new MLKEMGenerator(random != null ? random : new SecureRandom())
                    .generateEncapsulated(new MLKEMPublicKeyParameters(MLKEMParameters.ml_kem_768, kemPublicKey));
            pqSecret = encapsulatedResult.getSecret();
            kemCiphertext = encapsulatedResult.getEncapsulation();
        } catch (RuntimeException e) {
            throw new GeneralSecurityException("ML-KEM encapsulation failed", e);
        }

        byte[][] transcriptParts = new byte[3][];
        byte[][] responseParts = new byte[2][];
        byte[][] signedParts = new byte[3][];
        // This is the response layout respondToHandshake reads: header 3,3, then the identity key,
        // Dh key, 1088-byte ciphertext, recipient and codes.
        byte[] body = concat(new byte[]{3, 3}, identity.getPublicKey(), dhKeyPair.publicKey, kemCiphertext, recipient, encodeCodes(codes));
        signedParts[0] = RESPONSE_LABEL;
        signedParts[1] = sha256(initMessage);
        signedParts[2] = body;
        responseParts[0] = body;
        responseParts[1] = identity.sign(concat(signedParts));
        byte[] signedResponse = concat(responseParts);

        byte[] dhShared = Dh.agree(dhPrivateKey, wrap.dhPublicKey);
        transcriptParts[0] = TRANSCRIPT_LABEL;
        transcriptParts[1] = initMessage;
        transcriptParts[2] = signedResponse;
        // signedResponse is exactly the message the initiator will receive, so both transcript
        // hashes agree.
        byte[] hash = sha256(concat(transcriptParts));
        byte[] sharedSecret = concat(dhShared, pqSecret);
        byte[] sessionSecret = Hkdf.derive(sharedSecret, hash, SESSION_LABEL, 32);
        // The input secrets are zeroed right after the session secret is derived; the link key
        // then comes from that secret with the same hash.
        wipe(dhShared, pqSecret, sharedSecret);
        byte[] linkKey = Hkdf.derive(sessionSecret, hash, LINK_LABEL, 32);

        try {
            RatchetSession session = RatchetSession.respond(sessionSecret, hash, dhKeyPair);
            session.nextHeaderKey = linkKey.clone();
            return new HandshakeResult(wrap.senderKey, session, signedResponse, Collections.EMPTY_LIST, null);
        } finally {
            wipe(sessionSecret, linkKey, dhPrivateKey);
        }
    }

    /**
     * Every Java platform must provide SHA-256, so the catch is not expected to run.
     */
    public static byte[] sha256(byte[] data) {
        try {
            return MessageDigest.getInstance("SHA-256").digest(data);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Reads the code as 16 four-bit digits, high nibble first, with 15 as filler. A real digit
     * after filler, any nibble from 10 to 14, or a code that is all filler gives null. For
     * example, bytes 12 34 5F FF FF FF FF FF give +12345.
     */
    public static String formatCode(byte[] code) {
        if (code != null && code.length == 8) {
            StringBuilder digits = new StringBuilder("+");
            boolean inFiller = false;
            for (int i = 0; i < 16; i++) {
                int digit = i % 2 == 0 ? (code[i / 2] & 240) >> 4 : code[i / 2] & 15;
                if (digit == 15) {
                    inFiller = true;
                } else if (digit > 9 || inFiller) {
                    return null;
                } else {
                    digits.append((char) (48 + digit));
                }
            }
            if (digits.length() > 1) {
                return digits.toString();
            }
        }
        return null;
    }

    public static void wipe(byte[]... arrays) {
        for (byte[] array : arrays) {
            if (array != null) {
                Arrays.fill(array, (byte) 0);
            }
        }
    }

    /**
     * Writes a 4-byte big-endian length and then the bytes; readBytes reads them back only if the
     * length is at most 1048576.
     */
    public static void writeBytes(DataOutputStream d, byte[] bytes) throws IOException {
        d.writeInt(bytes.length);
        d.write(bytes);
    }

    /**
     * Uses the same unchecked-cast rethrow as Identity, so the original throwable propagates
     * unwrapped.
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable t) throws T {
        throw (T)t; // rely on vacuous cast
    }

}
