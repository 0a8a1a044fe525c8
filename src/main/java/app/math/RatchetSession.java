/*
 * Holds the state of one double-ratchet conversation (root key, local ephemeral key pair, remote
 * public key, sending and receiving chain keys with their counters, and stored keys for skipped
 * messages) and moves it to and from a fixed binary layout. initiate and respond build the two
 * sides' starting states from one shared secret. Given the same secret and associated data, the
 * initiator's receiving chain equals the responder's sending chain, because both derive it by HKDF
 * under CHAIN_INFO. deriveChainKeys steps a chain into a message key, aesGcm turns a message key
 * into an AES key and nonce, and skipMessageKeys advances the receiving chain while storing keys
 * under skippedKeyId ids. All fields are public and changed in place, and copyFrom shares arrays
 * with the other session.
 */
package app.math;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.Mac;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import nl.norlavo.wisp.crypto.Dh;
import nl.norlavo.wisp.crypto.Hkdf;

import keys.EphemeralKeyPair;

/** Per-conversation state of the double ratchet. */
public final class RatchetSession {

    /**
     * HKDF info labels that keep the root step, the responder's first chain and the per-message
     * key-and-nonce expansion apart, even when they are fed the same input key.
     */
    public static final byte[] ROOT_INFO = "wisp-ratchet-root-v1".getBytes(StandardCharsets.UTF_8);
    public static final byte[] CHAIN_INFO = "wisp-chain-responder-initial-v1".getBytes(StandardCharsets.UTF_8);
    public static final byte[] MESSAGE_KEY_INFO = "wisp-message-keys-v1".getBytes(StandardCharsets.UTF_8);

    /**
     * Stored from the constructor; initiate also draws its ephemeral key pair from it, while
     * respond and deserialize supply a new SecureRandom.
     */
    public final SecureRandom random;

    /**
     * serialize writes these arrays as they stand with no length prefix, and deserialize reads 32
     * bytes for each, so every one must be 32 bytes long to round-trip; associatedData is also fed
     * as AAD into every aesGcm call.
     */
    public byte[] associatedData;
    public byte[] rootKey;
    public byte[] ephemeralPublicKey;
    public byte[] ephemeralPrivateKey;
    /**
     * Null in a session built by respond; stored behind a presence flag.
     */
    public byte[] remotePublicKey;

    /**
     * sendingChainKey is written with no flag, so it must be set before serialize;
     * receivingChainKey may be null, and skipMessageKeys then stores nothing.
     */
    public byte[] sendingChainKey;
    public byte[] receivingChainKey;
    /**
     * receiveCount is the index of the next message on the receiving chain and is advanced by
     * skipMessageKeys; the other two counters are only stored and serialized here.
     */
    public int sendCount;
    public int receiveCount;
    public int previousCount;

    /**
     * Keyed by skippedKeyId. Insertion order is kept so that pruning drops the earliest keys
     * first, and both skipMessageKeys and deserialize keep the map at 1000 entries or fewer.
     */
    public final LinkedHashMap<String, byte[]> skippedMessageKeys = new LinkedHashMap<>();

    /**
     * Holds references to chain keys replaced by skipMessageKeys; it is neither serialized nor
     * carried over by copyFrom.
     */
    public final ArrayList<byte[]> previousKeys = new ArrayList<>();

    /**
     * Optional; written behind a flag in format version 2 and left null when version 1 data is
     * loaded.
     */
    public byte[] nextHeaderKey;

    public RatchetSession(SecureRandom random) {
        this.random = random;
    }

    /**
     * Reads the layout serialize writes: a version byte (1 or 2), four 32-byte arrays, a flagged
     * remote key, the sending chain key, a flagged receiving chain key, three counters, a
     * count-prefixed list of id and key pairs, and in version 2 a flagged header key. Truncated
     * input fails in readFully with an EOFException, which is an IOException.
     */
    public static RatchetSession deserialize(byte[] serialized) throws IOException {
        DataInputStream data = new DataInputStream(new ByteArrayInputStream(serialized));
        byte version = data.readByte();
        if (version != 1 && version != 2) {
            throw new IOException("Unknown session format");
        }
        // No source is supplied by the caller, so the loaded session gets its own SecureRandom.
        RatchetSession session = new RatchetSession(new SecureRandom());
        byte[] associatedData = new byte[32];
        data.readFully(associatedData);
        session.associatedData = associatedData;
        byte[] rootKey = new byte[32];
        data.readFully(rootKey);
        session.rootKey = rootKey;
        byte[] ephemeralPublicKey = new byte[32];
        data.readFully(ephemeralPublicKey);
        session.ephemeralPublicKey = ephemeralPublicKey;
        byte[] ephemeralPrivateKey = new byte[32];
        data.readFully(ephemeralPrivateKey);
        session.ephemeralPrivateKey = ephemeralPrivateKey;

        byte[] remote = null;
        // A true flag means a 32-byte value follows; false leaves the field null.
        if (data.readBoolean()) {
            remote = new byte[32];
            data.readFully(remote);
        }
        session.remotePublicKey = remote;

        byte[] sending = new byte[32];
        data.readFully(sending);
        session.sendingChainKey = sending;
        byte[] receiving = null;
        if (data.readBoolean()) {
            receiving = new byte[32];
            data.readFully(receiving);
        }
        session.receivingChainKey = receiving;
        session.sendCount = data.readInt();
        session.receiveCount = data.readInt();
        session.previousCount = data.readInt();
        int skippedCount = data.readInt();
        // Rejects negative or corrupt counts before the loop runs, using the same bound of 1000
        // that skipMessageKeys enforces.
        if (skippedCount < 0 || skippedCount > 1000) {
            throw new IOException("Bad skipped count");
        }
        for (int i = 0; i < skippedCount; i++) {
            // A repeated id overwrites the earlier entry, so the map can end up with fewer entries
            // than skippedCount.
            String id = data.readUTF();
            byte[] key = new byte[32];
            data.readFully(key);
            session.skippedMessageKeys.put(id, key);
        }
        // Version 1 sessions carry no header key.
        if (version >= 2) {
            byte[] headerKey = null;
            if (data.readBoolean()) {
                headerKey = new byte[32];
                data.readFully(headerKey);
            }
            session.nextHeaderKey = headerKey;
        }
        // For a ByteArrayInputStream, available() is the exact number of unread bytes, so any
        // excess means the data is longer than the layout.
        if (data.available() > 0) {
            throw new IOException("Bytes after the session");
        }
        return session;
    }

    /**
     * Clones the caller's associated data and remote key, then creates a fresh ephemeral pair and
     * runs one root step on the shared secret and the DH output. The sending chain comes from that
     * step, while the receiving chain is the responder's CHAIN_INFO chain.
     */
    public static RatchetSession initiate(
            byte[] sharedSecret,
            byte[] associatedData,
            byte[] remotePublicKey,
            SecureRandom random)
            throws GeneralSecurityException {
        RatchetSession session = new RatchetSession(random);
        session.associatedData = associatedData.clone();
        EphemeralKeyPair ephemeralKeys = Dh.generate(random);
        session.ephemeralPublicKey = ephemeralKeys.publicKey;
        session.ephemeralPrivateKey = ephemeralKeys.privateKey;
        session.remotePublicKey = remotePublicKey.clone();

        byte[] exchange =
                Dh.agree(session.ephemeralPrivateKey, session.remotePublicKey);
        // Splits a 64-byte HKDF output into the new root key and the first sending chain;
        // deriveRootKeys zeroes exchange, so the DH output is not kept.
        byte[][] rootAndChain = deriveRootKeys(sharedSecret, exchange);
        session.rootKey = rootAndChain[0];
        session.sendingChainKey = rootAndChain[1];
        session.receivingChainKey = Hkdf.derive(sharedSecret, associatedData, CHAIN_INFO, 32);
        return session;
    }

    /**
     * Runs no DH step: the root key is the shared secret itself, and the given key pair becomes
     * the local ephemeral pair. The sending chain is the same CHAIN_INFO derivation that initiate
     * uses for receiving, and remotePublicKey and receivingChainKey stay null.
     */
    public static RatchetSession respond(
            byte[] sharedSecret, byte[] associatedData, EphemeralKeyPair ephemeralKeys) {
        RatchetSession session = new RatchetSession(new SecureRandom());
        session.associatedData = associatedData.clone();
        session.rootKey = sharedSecret.clone();

        session.ephemeralPublicKey = ephemeralKeys.publicKey.clone();
        session.ephemeralPrivateKey = ephemeralKeys.privateKey.clone();

        session.sendingChainKey = Hkdf.derive(sharedSecret, associatedData, CHAIN_INFO, 32);
        return session;
    }

    /**
     * Uses one HMAC-SHA256 keyed by the chain key: the tag of byte 0x01 is the message key and the
     * tag of byte 0x02 is the next chain key, each 32 bytes. The result puts the next chain key at
     * index 0 and the message key at index 1, and the input array is not changed.
     */
    public static byte[][] deriveChainKeys(byte[] chainKey)
            throws InvalidKeyException, NoSuchAlgorithmException {
        byte[][] keys = new byte[2][];

        Mac hmac = Mac.getInstance("HmacSHA256");
        hmac.init(new SecretKeySpec(chainKey, "HmacSHA256"));
        byte[] messageKey = hmac.doFinal(new byte[]{0x01});
        // doFinal resets the Mac to its initialized key, so this is the HMAC of 0x02 alone, not of
        // 0x01 followed by 0x02.
        byte[] nextChainKey = hmac.doFinal(new byte[]{0x02});

        keys[0] = nextChainKey;
        keys[1] = messageKey;
        return keys;
    }

    /**
     * Expands to 64 bytes under ROOT_INFO; bytes 0 to 31 become the new root key and bytes 32 to
     * 63 the chain key. It zeroes the caller's exchange array, so that array must not be used
     * afterwards.
     */
    public static byte[][] deriveRootKeys(byte[] rootKey, byte[] exchange) {
        byte[] output = Hkdf.derive(exchange, rootKey, ROOT_INFO, 64);
        Arrays.fill(exchange, (byte) 0);
        try {
            byte[] newRootKey = Arrays.copyOf(output, 32);
            byte[] chainKey = Arrays.copyOfRange(output, 32, 64);
            return new byte[][]{newRootKey, chainKey};
        } finally {
            // The returned arrays are separate copies, so wiping the temporary output does not
            // touch them.
            Arrays.fill(output, (byte) 0);
        }
    }

    /**
     * Lower-case hex of every key byte, then a colon, then the decimal count. For example, bytes
     * {0x0A, 0xF3} with count 7 give "0af3:7", and the masks keep the sign of 0xF3 from leaking
     * into the high digit. A 32-byte key fills 64 characters of the initial capacity.
     */
    public static String skippedKeyId(int count, byte[] remotePublicKey) {
        StringBuilder id = new StringBuilder(70);
        for (byte b : remotePublicKey) {
            id.append(Character.forDigit((b >> 4) & 0x0F, 16));
            id.append(Character.forDigit(b & 0x0F, 16));
        }
        return id.append(':').append(count).toString();
    }

    /**
     * Takes other's arrays by reference, not as copies. Current skipped keys that other does not
     * also hold are zeroed before replacement unless both sessions share one map.
     */
    public final void copyFrom(RatchetSession other) {
        // previousKeys and random are not carried over.
        this.associatedData = other.associatedData;
        this.rootKey = other.rootKey;
        this.ephemeralPublicKey = other.ephemeralPublicKey;
        this.ephemeralPrivateKey = other.ephemeralPrivateKey;
        this.remotePublicKey = other.remotePublicKey;
        this.sendingChainKey = other.sendingChainKey;
        this.receivingChainKey = other.receivingChainKey;
        this.sendCount = other.sendCount;
        this.receiveCount = other.receiveCount;
        this.previousCount = other.previousCount;
        this.nextHeaderKey = other.nextHeaderKey;
        // If both sessions shared one map, clear() would also empty other's map before putAll, and
        // every skipped key would be lost.
        if (this.skippedMessageKeys != other.skippedMessageKeys) {
            for (byte[] key : this.skippedMessageKeys.values()) {
                // containsValue compares byte arrays by identity, so only the exact arrays carried
                // over are spared; a different array with equal content is still zeroed.
                if (!other.skippedMessageKeys.containsValue(key)) Arrays.fill(key, (byte) 0);
            }
            this.skippedMessageKeys.clear();
            this.skippedMessageKeys.putAll(other.skippedMessageKeys);
        }
    }

    /**
     * Expands the message key by HKDF into 44 bytes: the first 32 are an AES-256 key and the last
     * 12 are the GCM nonce, with a 128-bit tag. The AAD is the associated data, then one byte of
     * matchVariant unless it is -1 (only its low 8 bits survive the cast), then the header.
     * Decryption must repeat the same matchVariant and header, or doFinal throws
     * AEADBadTagException, which is a BadPaddingException.
     */
    public final byte[] aesGcm(
            boolean encrypt, byte[] messageKey, int matchVariant, byte[] header, byte[] data)
            throws InvalidAlgorithmParameterException, InvalidKeyException,
            NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException,
            NoSuchPaddingException {
        byte[] keys = Hkdf.derive(messageKey, null, MESSAGE_KEY_INFO, 44);
        try {
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(
                    encrypt ? Cipher.ENCRYPT_MODE : Cipher.DECRYPT_MODE,
                    new SecretKeySpec(keys, 0, 32, "AES"),
                    new GCMParameterSpec(128, keys, 32, 12));
            cipher.updateAAD(associatedData);
            if (matchVariant != -1) cipher.updateAAD(new byte[] {(byte) matchVariant});
            cipher.updateAAD(header);
            return cipher.doFinal(data);
        } finally {
            // Wipes the derived key and nonce whether the cipher finished or threw; SecretKeySpec
            // and GCMParameterSpec hold their own copies.
            Arrays.fill(keys, (byte) 0);
        }
    }

    /**
     * Null arguments are skipped, and the arrays are stored by reference.
     */
    public final void rememberPreviousKeys(byte[]... rootAndChainKeys) {
        for (byte[] key : rootAndChainKeys) if (key != null) previousKeys.add(key);
    }

    public final byte[] serialize() {
        LinkedHashMap<String, byte[]> skipped = this.skippedMessageKeys;
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            DataOutputStream data = new DataOutputStream(out);
            // Always writes format 2, which deserialize reads together with the trailing
            // header-key field.
            data.writeByte(2);
            data.write(associatedData);
            data.write(rootKey);
            data.write(ephemeralPublicKey);
            data.write(ephemeralPrivateKey);

            byte[] remote = remotePublicKey;
            data.writeBoolean(remote != null);
            if (remote != null) data.write(remote);

            data.write(sendingChainKey);
            byte[] receiving = receivingChainKey;
            data.writeBoolean(receiving != null);
            if (receiving != null) data.write(receiving);
            data.writeInt(sendCount);
            data.writeInt(receiveCount);
            data.writeInt(previousCount);
            data.writeInt(skipped.size());
            // Entries are written in insertion order, so after a round trip the earliest keys are
            // still pruned first.
            for (Map.Entry<String, byte[]> entry : skipped.entrySet()) {
                data.writeUTF(entry.getKey());
                data.write(entry.getValue());
            }

            byte[] headerKey = nextHeaderKey;
            data.writeBoolean(headerKey != null);
            if (headerKey != null) data.write(headerKey);
            return out.toByteArray();

        } catch (IOException impossible) {
            // ByteArrayOutputStream never throws IOException; the catch exists only for the
            // checked signature.
            throw new IllegalStateException(impossible);
        }
    }

    /** Stores the message keys for the messages from `receiveCount` up to (excluding) nextCount. */
    public final void skipMessageKeys(int nextCount) throws GeneralSecurityException {
        // A session with no receiving chain, as respond leaves it, stores nothing and keeps
        // receiveCount unchanged.
        if (receivingChainKey == null) return;
        // At most 500 keys are stored per call. For example, receiveCount 3 and nextCount 10 store
        // keys 3 to 9 and end with receiveCount 10, while a nextCount at or below receiveCount
        // stores none.
        if (nextCount - receiveCount > 500) {
            throw new GeneralSecurityException("Too many skipped messages");
        }
        LinkedHashMap<String, byte[]> skipped = skippedMessageKeys;
        while (receiveCount < nextCount) {
            byte[][] chainAndKey = deriveChainKeys(receivingChainKey);
            rememberPreviousKeys(receivingChainKey);
            receivingChainKey = chainAndKey[0];
            // The id uses receiveCount before the increment, so the key for message n is filed
            // under n.
            String id = skippedKeyId(receiveCount, remotePublicKey);
            skipped.put(id, chainAndKey[1]);
            receiveCount++;
        }
        // The map iterates in insertion order. With 998 stored keys plus 5 new ones there are 1003
        // entries, so the first three stored are zeroed and removed.
        Iterator iterator = skipped.entrySet().iterator();
        while (skipped.size() > 1000 && iterator.hasNext()) {
            // Drop the oldest skipped keys beyond the limit.
            Arrays.fill((byte[]) ((Map.Entry) iterator.next()).getValue(), (byte) 0);
            iterator.remove();
        }
    }

}
