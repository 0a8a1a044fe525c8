package nl.norlavo.wisp.crypto;

import keys.EphemeralKeyPair;
import app.math.WispHandshake;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Double Ratchet (Signal variant, no header encryption).
 *
 * <p>Forward secrecy: every message key is derived from a chain and the chain
 * is then advanced. Break-in recovery: a fresh X25519 exchange is performed
 * whenever a new remote key appears. Out-of-order delivery: skipped message
 * keys are retained, up to a bounded number.
 *
 * <p>The associated data of each message is the session's ad followed by the
 * message header.
 */
public final class Session {

    /** 32-byte sender ratchet key + previous chain length + message number. */
    public static final int HEADER_BYTES = 36;
    /** Header + GCM tag. */
    public static final int OVERHEAD_BYTES = 52;

    /** Largest value of the 16-bit send counter. */
    private static final int MAX_COUNTER = 65535;
    /** Most message keys skipped in one step. */
    static final int MAX_SKIP = 500;
    /** Global cap on retained skipped keys per session. */
    static final int MAX_STORED_SKIPPED = 1000;

    /**
     * Separate HKDF info labels keep root keys, the initial responder chain and message keys
     * apart. Changing any of them makes existing sessions unreadable.
     */
    private static final byte[] INFO_ROOT = utf8("wisp-ratchet-root-v1");
    private static final byte[] INFO_RESPONDER_CHAIN = utf8("wisp-chain-responder-initial-v1");
    private static final byte[] INFO_MESSAGE = utf8("wisp-message-keys-v1");

    private final SecureRandom random;

    private byte[] ad;
    private byte[] rootKey;
    private byte[] dhsPrivate;
    private byte[] dhsPublic;
    private byte[] dhr; // null until a message arrives
    private byte[] sendChain;
    private byte[] recvChain; // null until a message arrives
    /**
     * Sending number, receiving number and previous sending chain length. Only their low 16 bits
     * go into headers.
     */
    private int ns;
    private int nr;
    private int pn;

    /** key(dhr,n) -> message key, for messages that arrive out of order or are skipped. */
    private final LinkedHashMap<String, byte[]> skipped = new LinkedHashMap<>();

    /** Keys replaced during a decrypt attempt; wiped once the attempt succeeds. */
    private final List<byte[]> retired = new ArrayList<>();

    private Session(SecureRandom random) {
        this.random = random;
    }

    // --- construction ------------------------------------------------------

    /** The initiator knows the responder's signed ratchet key from their bundle. */
    static Session initInitiator(byte[] rootSeed, byte[] ad, byte[] theirSignedRatchetKey,
                                 SecureRandom random) throws GeneralSecurityException {
        Session session = new Session(random);
        // Inputs are cloned, so later changes or wipes by the caller do not reach the session.
        session.ad = ad.clone();
        EphemeralKeyPair dhs = Dh.generate(random);
        session.dhsPrivate = dhs.privateKey;
        session.dhsPublic = dhs.publicKey;
        session.dhr = theirSignedRatchetKey.clone();

        // The first DH uses the responder's published ratchet key, so the initiator can send
        // before any reply arrives.
        byte[] shared = Dh.agree(session.dhsPrivate, session.dhr);
        byte[][] rootAndChain = kdfRoot(rootSeed, shared);
        session.rootKey = rootAndChain[0];
        session.sendChain = rootAndChain[1];
        // Matches the responder's initial sending chain, so the first reply
        // can be read without a DH step.
        session.recvChain = Hkdf.derive(rootSeed, ad, INFO_RESPONDER_CHAIN, 32);
        return session;
    }

    /** The responder starts with the signed ratchet key they published. */
    static Session initResponder(byte[] rootSeed, byte[] ad, EphemeralKeyPair signedRatchetKeyPair) {
        Session session = new Session(new SecureRandom());
        session.ad = ad.clone();
        // The root key stays equal to the seed until the first incoming message triggers
        // dhRatchet.
        session.rootKey = rootSeed.clone();
        session.dhsPrivate = signedRatchetKeyPair.privateKey.clone();
        session.dhsPublic = signedRatchetKeyPair.publicKey.clone();
        session.sendChain = Hkdf.derive(rootSeed, ad, INFO_RESPONDER_CHAIN, 32);
        return session;
    }

    public byte[] sessionId() {
        return ad.clone();
    }

    // --- sending -----------------------------------------------------------

    public byte[] encrypt(byte[] plaintext) throws GeneralSecurityException {
        if (ns >= MAX_COUNTER) {
            // Counter is at its cap: rotate instead of failing
            rotateSendingKey();
        }
        // The old chain key is wiped once the next one exists, so earlier message keys cannot be
        // rebuilt from the state.
        byte[][] step = kdfChain(sendChain);
        wipe(sendChain);
        sendChain = step[0];
        byte[] messageKey = step[1];

        byte[] header = header(dhsPublic, pn, ns);
        // Incremented after the header is built, so each chain's first message carries number 0.
        // The cap keeps header numbers within 0 to 65534.
        ns++;
        try {
            byte[] ciphertext = aead(true, messageKey, header, plaintext);
            return WispHandshake.concat(header, ciphertext);
        } finally {
            wipe(messageKey);
        }
    }

    /**
     * Starts a fresh sending chain so the send counter can come back to zero.
     * The new public key goes out in the next header.
     */
    private void rotateSendingKey() throws GeneralSecurityException {
        if (dhr == null) {
            // Nothing received yet, so there is no remote key to agree with.
            throw new GeneralSecurityException("Too many messages before the first reply");
        }
        EphemeralKeyPair dhs = Dh.generate(random);
        // pn tells the peer how many messages the old chain produced, so it can store keys for
        // ones it has not yet seen.
        pn = ns;
        ns = 0;
        wipe(dhsPrivate);
        dhsPrivate = dhs.privateKey;
        dhsPublic = dhs.publicKey;

        byte[] shared = Dh.agree(dhsPrivate, dhr);
        byte[][] rootAndChain = kdfRoot(rootKey, shared);
        wipe(rootKey);
        wipe(sendChain);
        rootKey = rootAndChain[0];
        sendChain = rootAndChain[1];
    }

    // --- receiving ---------------------------------------------------------

    /**
     * Decrypts a message. Works on a copy of the state, which is only taken
     * over once the AEAD tag verifies.
     */
    public byte[] decrypt(byte[] message) throws GeneralSecurityException {
        // 52 bytes is the size of a message with empty plaintext, so anything shorter cannot
        // verify.
        if (message == null || message.length < OVERHEAD_BYTES) {
            throw new GeneralSecurityException("Too short");
        }

        // Fork the state so a bad tag discards the whole step, including any
        // chain and DH ratchet steps taken on the way.
        Session fork = copy();
        // A failing tag throws here, before adopt, so this session stays unchanged.
        byte[] plaintext = fork.decryptInPlace(message);
        adopt(fork);
        // Adopted state now references the fork's keys, so they must not be
        // wiped. Only retired fork keys (discarded chains / old DH keys) are
        // safe to zeroize.
        for (byte[] key : fork.retired) {
            wipe(key);
        }
        return plaintext;
    }

    private byte[] decryptInPlace(byte[] message) throws GeneralSecurityException {
        byte[] header = Arrays.copyOf(message, HEADER_BYTES);
        byte[] peerKey = Arrays.copyOf(header, 32);
        // The previous chain length and the message number, each as a big-endian 16-bit value.
        int previous = ((header[32] & 0xff) << 8) | (header[33] & 0xff);
        int messageNumber = ((header[34] & 0xff) << 8) | (header[35] & 0xff);
        byte[] ciphertext = Arrays.copyOfRange(message, HEADER_BYTES, message.length);

        // Key stored for a message that was skipped earlier
        byte[] held = skipped.remove(key(peerKey, messageNumber));
        // The key is removed from the fork before use, so it decrypts only once. This path leaves
        // the chains untouched.
        if (held != null) {
            try {
                return aead(false, held, header, ciphertext);
            } finally {
                wipe(held);
            }
        }

        // A new remote key. First store the rest of the current receiving chain up to previous,
        // while dhr still names that chain, then ratchet.
        if (dhr == null || !Arrays.equals(peerKey, dhr)) {
            skipKeys(previous);
            dhRatchet(peerKey);
        }
        // Then skip within the current, possibly new, chain up to this message's number.
        skipKeys(messageNumber);

        byte[][] step = kdfChain(recvChain);
        // Retired rather than wiped, because the live session may still hold this array until
        // adopt runs.
        retired.add(recvChain);
        recvChain = step[0];
        byte[] messageKey = step[1];
        nr++;
        try {
            return aead(false, messageKey, header, ciphertext);
        } finally {
            wipe(messageKey);
        }
    }

    /** Derives and stores keys for messages that arrive later. */
    private void skipKeys(int until) throws GeneralSecurityException {
        // The responder has no receiving chain before its first DH ratchet, so there is nothing to
        // skip.
        if (recvChain == null) {
            return;
        }
        // At most 500 keys are derived for one incoming message.
        if (until - nr > MAX_SKIP) {
            throw new GeneralSecurityException("Too many skipped messages");
        }
        while (nr < until) {
            byte[][] step = kdfChain(recvChain);
            retired.add(recvChain);
            recvChain = step[0];
            skipped.put(key(dhr, nr), step[1]);
            nr++;
        }
        // Drop the oldest keys to bound memory.
        Iterator<Map.Entry<String, byte[]>> it = skipped.entrySet().iterator();
        // LinkedHashMap iterates in insertion order, so the oldest keys are evicted first, down to
        // 1000.
        while (skipped.size() > MAX_STORED_SKIPPED && it.hasNext()) {
            wipe(it.next().getValue());
            it.remove();
        }
    }

    /** Steps the root key twice; the first new key is receive, the second send. */
    private void dhRatchet(byte[] theirNewKey) throws GeneralSecurityException {
        pn = ns;
        ns = 0;
        nr = 0;
        // peerKey is a fresh copy taken from the message, so it is kept without cloning.
        dhr = theirNewKey;

        byte[] sharedReceive = Dh.agree(dhsPrivate, dhr);
        byte[][] afterReceive = kdfRoot(rootKey, sharedReceive);
        retire(rootKey, recvChain);
        rootKey = afterReceive[0];
        recvChain = afterReceive[1];

        // A new key pair of our own. Its public key goes out in the next header, which makes the
        // peer ratchet in turn.
        EphemeralKeyPair dhs = Dh.generate(random);
        retire(dhsPrivate); // replaced below
        dhsPrivate = dhs.privateKey;
        dhsPublic = dhs.publicKey;

        byte[] sharedSend = Dh.agree(dhsPrivate, dhr);
        byte[][] afterSend = kdfRoot(rootKey, sharedSend);
        retire(rootKey, sendChain);
        rootKey = afterSend[0];
        sendChain = afterSend[1];
    }

    private void retire(byte[]... keys) {
        for (byte[] key : keys) {
            if (key != null) {
                retired.add(key);
            }
        }
    }

    // --- key derivation ----------------------------------------------------

    private static byte[][] kdfRoot(byte[] rootKey, byte[] dhOutput) {
        // The DH output is the input and the root key the salt. The 64 bytes split into a new root
        // key and a new chain key. The DH output is wiped here, so callers must not reuse it.
        byte[] okm = Hkdf.derive(dhOutput, rootKey, INFO_ROOT, 64);
        wipe(dhOutput);
        try {
            return new byte[][]{
                    Arrays.copyOf(okm, 32),                 // new root key
                    Arrays.copyOfRange(okm, 32, 64)};        // new chain key
        } finally {
            wipe(okm);
        }
    }

    /** The standard symmetric ratchet: one HMAC step each for chain and message key. */
    private static byte[][] kdfChain(byte[] chainKey) throws GeneralSecurityException {
        Mac hmac = Mac.getInstance("HmacSHA256");
        hmac.init(new SecretKeySpec(chainKey, "HmacSHA256"));
        // The constants 0x01 and 0x02 separate the message key from the next chain key. doFinal
        // resets the Mac, so one instance serves both.
        byte[] messageKey = hmac.doFinal(new byte[]{0x01});
        byte[] nextChain = hmac.doFinal(new byte[]{0x02});
        return new byte[][]{nextChain, messageKey};
    }

    private byte[] aead(boolean encrypt, byte[] messageKey, byte[] header, byte[] data)
            throws GeneralSecurityException {
        // 44 bytes: a 32-byte AES key and a 12-byte nonce, both derived from the message key.
        byte[] okm = Hkdf.derive(messageKey, null, INFO_MESSAGE, 32 + 12);
        try {
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(encrypt ? Cipher.ENCRYPT_MODE : Cipher.DECRYPT_MODE,
                    new SecretKeySpec(okm, 0, 32, "AES"),
                    new GCMParameterSpec(128, okm, 32, 12));
            // AAD is ad followed by the header, so any change to the header fails the tag.
            cipher.updateAAD(ad);
            cipher.updateAAD(header);
            return cipher.doFinal(data);
        } finally {
            wipe(okm);
        }
    }

    // --- helpers -----------------------------------------------------------

    private static void wipe(byte[] key) {
        Arrays.fill(key, (byte) 0);
    }

    private static byte[] header(byte[] dh, int previousChainLength, int messageNumber) {
        // copyOf pads the 32-byte key to 36 bytes. The last four bytes then receive both counters,
        // big-endian.
        byte[] header = Arrays.copyOf(dh, HEADER_BYTES);
        header[32] = (byte) (previousChainLength >> 8);
        header[33] = (byte) previousChainLength;
        header[34] = (byte) (messageNumber >> 8);
        header[35] = (byte) messageNumber;
        return header;
    }

    private static String key(byte[] dhPublic, int messageNumber) {
        // A 32-byte key gives 64 hex digits. Add a colon and up to five digits, and the result
        // fits in 70.
        StringBuilder sb = new StringBuilder(70);
        for (byte b : dhPublic) {
            sb.append(Character.forDigit((b >> 4) & 0xf, 16)).append(Character.forDigit(b & 0xf, 16));
        }
        return sb.append(':').append(messageNumber).toString();
    }

    /** State for a copy-and-commit receive, with its own copies of the skipped keys. */
    private Session copy() {
        Session copy = new Session(random);
        copy.adopt(this);
        // Clones ensure that wiping a used skipped key in the fork leaves the live map intact if
        // the attempt fails.
        copy.skipped.replaceAll((k, v) -> v.clone());
        return copy;
    }

    /** Takes over another state's fields; the skipped keys held so far are wiped and replaced. */
    private void adopt(Session from) {
        // Arrays are taken by reference, not copied. A fork must therefore not wipe anything the
        // live state still holds until adopt has run.
        ad = from.ad;
        rootKey = from.rootKey;
        dhsPrivate = from.dhsPrivate;
        dhsPublic = from.dhsPublic;
        dhr = from.dhr;
        sendChain = from.sendChain;
        recvChain = from.recvChain;
        ns = from.ns;
        nr = from.nr;
        pn = from.pn;
        if (skipped != from.skipped) {
            // These are the originals, while from holds the clones made by copy.
            for (byte[] v : skipped.values()) {
                wipe(v);
            }
            skipped.clear();
            skipped.putAll(from.skipped);
        }
    }

    // --- serialization -----------------------------------------------------

    public byte[] serialize() {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            // Format version 1. The field order must match deserialize. Fixed fields carry no
            // length prefix, because deserialize reads each one as 32 bytes.
            out.writeByte(1);
            out.write(ad);
            out.write(rootKey);
            out.write(dhsPrivate);
            out.write(dhsPublic);
            // A flag byte, then the key. This field is null until the first message is received.
            writeOptional(out, dhr);
            out.write(sendChain);
            writeOptional(out, recvChain);
            out.writeInt(ns);
            out.writeInt(nr);
            out.writeInt(pn);
            out.writeInt(skipped.size());
            for (Map.Entry<String, byte[]> entry : skipped.entrySet()) {
                out.writeUTF(entry.getKey());
                out.write(entry.getValue());
            }
            return bytes.toByteArray();
        } catch (IOException e) {
            // Cannot happen for ByteArrayOutputStream
            throw new IllegalStateException(e);
        }
    }

    public static Session deserialize(byte[] serialized) throws IOException {
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(serialized));
        if (in.readByte() != 1) {
            throw new IOException("Unknown session format");
        }
        Session session = new Session(new SecureRandom());
        session.ad = read32(in);
        session.rootKey = read32(in);
        session.dhsPrivate = read32(in);
        session.dhsPublic = read32(in);
        session.dhr = readOptional(in);
        session.sendChain = read32(in);
        session.recvChain = readOptional(in);
        session.ns = in.readInt();
        session.nr = in.readInt();
        session.pn = in.readInt();
        int count = in.readInt();
        // Counts beyond the in-memory cap are rejected, so a corrupt blob cannot demand a huge
        // map.
        if (count < 0 || count > MAX_STORED_SKIPPED) {
            throw new IOException("Bad skipped count");
        }
        for (int i = 0; i < count; i++) {
            session.skipped.put(in.readUTF(), read32(in));
        }
        return session;
    }

    private static void writeOptional(DataOutputStream out, byte[] value) throws IOException {
        out.writeBoolean(value != null);
        if (value != null) {
            out.write(value);
        }
    }

    private static byte[] readOptional(DataInputStream in) throws IOException {
        return in.readBoolean() ? read32(in) : null;
    }

    private static byte[] read32(DataInputStream in) throws IOException {
        byte[] value = new byte[32];
        in.readFully(value);
        return value;
    }

    private static byte[] utf8(String value) {
        return value.getBytes(StandardCharsets.UTF_8);
    }
}
