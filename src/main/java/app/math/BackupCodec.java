/*
 * Seals a backup into a self-describing blob and opens it again. encrypt writes the header,
 * derives a key from the password and a fresh salt through deriveKey, deflates the data and
 * GCM-seals it with the header as associated data. decrypt runs checkHeader, recomputes the same
 * offsets from the flags byte, derives the same key, then opens and inflates the rest. Decrypt
 * failures surface as BackupException codes: 1 malformed, 2 wrong version, 3 missing extra secret,
 * 4 authentication or decompression failure.
 */
package app.math;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.zip.DataFormatException;
import java.util.zip.Deflater;
import java.util.zip.Inflater;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import nl.norlavo.wisp.crypto.BackupException;
import nl.norlavo.wisp.crypto.Hkdf;

/* The encrypted backup blob: a magic header, then AES-256-GCM over the deflated
 * backup, under a key derived from the backup secret (and an extra secret when
 * the header's flag is set). A wrong secret fails as a GCM tag mismatch. */
public abstract class BackupCodec {
    /**
     * Seven ASCII bytes, so the version byte sits at index 7 and the flags byte at index 8.
     */
    public static final byte[] magic = "WISPBAK".getBytes(StandardCharsets.US_ASCII);
    public static final byte[] label = "wisp-backup-v1".getBytes(StandardCharsets.UTF_8);

    /**
     * Needs at least 9 bytes (magic, version, flags); null, short or wrong-magic input gives code
     * 1, and any version other than 1 gives code 2.
     */
    public static void checkHeader(byte[] blob) throws BackupException {
        if (blob != null && blob.length >= magic.length + 2 && Arrays.equals(Arrays.copyOf(blob, magic.length), magic)) {
            if (blob[magic.length] != 1) {
                throw new BackupException(2); //unsupported format version
            }
            return;
        }
        throw new BackupException(1); //not a backup, or too short
    }

    /* Key derivation shared by encrypt and decrypt. */
    public static byte[] deriveKey(byte[] password, byte[] salt, byte[] extra) {
        // Cloning keeps the finally wipe from zeroing the caller's password array.
        byte[] ikm = (extra == null) ? password.clone() : WispHandshake.concat(password, extra);
        try {
            return Hkdf.derive(ikm, salt, label, 32);
        } finally {
            Arrays.fill(ikm, (byte) 0);
        }
    }

    public static byte[] inflate(byte[] data) throws DataFormatException {
        Inflater inflater = new Inflater(); //zlib, not raw deflate
        inflater.setInput(data);
        ByteArrayOutputStream out = new ByteArrayOutputStream(data.length * 3);
        byte[] chunk = new byte[8192];
        try {
            while (!inflater.finished()) {
                int inflated = inflater.inflate(chunk);
                // No output while the inflater wants more input or a dictionary means the stream
                // ended early; without this check the loop would never finish.
                if (inflated == 0 && (inflater.needsInput() || inflater.needsDictionary())) {
                    throw new DataFormatException("Truncated");
                }
                out.write(chunk, 0, inflated);
                // Checked after each chunk, so the buffer can pass 64 MiB by less than 8192 bytes
                // before this throws.
                if (out.size() > 67108864) { //64 MiB
                    throw new DataFormatException("Too large");
                }
            }
            return out.toByteArray();
        } finally {
            inflater.end();
        }
    }

    /* Header: magic, version, flags, 16-byte salt, 32 extra bytes if flag bit 0
     * is set, 12-byte nonce; the whole header is authenticated as AAD. */
    public static byte[] decrypt(byte[] password, byte[] blob, byte[] extra) throws BackupException {
        checkHeader(blob);
        boolean hasExtra = (blob[magic.length + 1] & 1) != 0;
        if (hasExtra && extra == null) {
            throw new BackupException(3);
        }
        int saltStart = magic.length + 2;
        int saltEnd = magic.length + 18;
        // With the 7-byte magic the salt is bytes 9 to 24 and the nonce starts at 25, or at 57
        // when 32 extra header bytes follow the salt.
        int nonceStart = (hasExtra ? 32 : 0) + saltEnd;
        int nonceEnd = nonceStart + 12;
        // Minimum length is 53 bytes without extra header bytes and 85 with them, leaving room at
        // least for the tag.
        if (blob.length < nonceStart + 28) { //nonce plus the 16-byte tag
            throw new BackupException(1);
        }
        byte[] salt = Arrays.copyOfRange(blob, saltStart, saltEnd);
        byte[] nonce = Arrays.copyOfRange(blob, nonceStart, nonceEnd);
        byte[] key = deriveKey(password, salt, hasExtra ? extra : null);
        try {
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"), new GCMParameterSpec(128, nonce));
            // The AAD covers every header byte up to the nonce's end, so an altered flag, salt or
            // nonce fails the tag check.
            cipher.updateAAD(blob, 0, nonceEnd);
            return inflate(cipher.doFinal(blob, nonceEnd, blob.length - nonceEnd));
        } catch (GeneralSecurityException | DataFormatException e) {
            // Wrong password, tampered bytes and corrupt compressed data all end here as code 4
            // and cannot be told apart.
            throw new BackupException(4);
        } finally {
            Arrays.fill(key, (byte) 0);
        }
    }

    public static byte[] encrypt(byte[] password, byte[] data, byte[] headerExtra, byte[] extra, SecureRandom random)
            throws InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException,
            BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        // Bit 0 follows headerExtra; when it is set, headerExtra must hold at least 32 bytes or
        // the header write throws.
        int flags = headerExtra != null ? 1 : 0;
        byte[] salt = new byte[16];
        random.nextBytes(salt);
        byte[] nonce = new byte[12];
        random.nextBytes(nonce);
        ByteArrayOutputStream header = new ByteArrayOutputStream();
        header.write(magic, 0, magic.length);
        header.write(1); //format version
        header.write(flags);
        header.write(salt, 0, 16);
        if (flags != 0) {
            header.write(headerExtra, 0, 32);
        }
        header.write(nonce, 0, 12);
        byte[] headerBytes = header.toByteArray();
        byte[] key = deriveKey(password, salt, flags == 0 ? null : extra);
        try {
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"), new GCMParameterSpec(128, nonce));
            cipher.updateAAD(headerBytes);
            // Level 9 is the strongest compression; finish() comes first so the loop drains all
            // input and stops once finished() is true.
            Deflater deflater = new Deflater(9);
            deflater.setInput(data);
            deflater.finish();
            ByteArrayOutputStream compressed = new ByteArrayOutputStream(data.length / 2 + 64);
            byte[] chunk = new byte[8192];
            while (!deflater.finished()) {
                compressed.write(chunk, 0, deflater.deflate(chunk));
            }
            deflater.end();
            // The result is the header followed by the ciphertext with its 16-byte tag, which
            // decrypt reads as everything after nonceEnd.
            return WispHandshake.concat(headerBytes, cipher.doFinal(compressed.toByteArray()));
        } finally {
            Arrays.fill(key, (byte) 0);
        }
    }
}
