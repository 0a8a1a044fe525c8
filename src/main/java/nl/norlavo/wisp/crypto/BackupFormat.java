package nl.norlavo.wisp.crypto;

import app.math.WispHandshake;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.zip.DataFormatException;
import java.util.zip.Deflater;
import java.util.zip.Inflater;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * The encrypted backup file format.
 *
 * <pre>
 *  0  .. 6   magic "WISPBAK"
 *  7         version
 *  8         flags:  bit 0  YubiKey required
 *  9  .. 24  salt
 * when YubiKey required:
 * 25 .. 56  challenge for the YubiKey
 *        then
 *  12-byte AES-GCM nonce
 *  then  AES-GCM(DEFLATE(content)) with its 16-byte tag; the header is
 *        authenticated as associated data
 * </pre>
 * <p>
 * The file key is derived with HKDF from the passphrase, followed by the
 * YubiKey response when one is required.
 */
public final class BackupFormat {
  private static final byte[] MAGIC = "WISPBAK".getBytes(StandardCharsets.US_ASCII);
  private static final byte VERSION = 1;
  private static final int FLAG_YUBIKEY = 1;

  /** Largest inflated content accepted. */
  private static final int MAX_CONTENT = 64 * 1024 * 1024;

  /**
   * The info string separates this key from other HKDF uses of the same passphrase.
   */
  private static final byte[] INFO = "wisp-backup-v1".getBytes(StandardCharsets.UTF_8);

  /** Length of a YubiKey challenge. */
  public static final int CHALLENGE_BYTES = 32;

  private BackupFormat() {}

  public static byte[] newChallenge(SecureRandom random) {
    byte[] challenge = new byte[CHALLENGE_BYTES];
    random.nextBytes(challenge);
    return challenge;
  }

  /**
   * @param challenge the YubiKey challenge to store, or null when no YubiKey is used
   * @param yubiKeyResponse the YubiKey's response to the challenge
   */
  public static byte[] seal(
      byte[] passphrase,
      byte[] plaintext,
      byte[] challenge,
      byte[] yubiKeyResponse,
      SecureRandom random
  ) throws GeneralSecurityException {
    boolean useYubiKey = challenge != null;
    // A fresh salt per seal gives a fresh key, and a fresh random nonce goes with it.
    byte[] salt = new byte[16];
    random.nextBytes(salt);
    byte[] nonce = new byte[12];
    random.nextBytes(nonce);
    ByteArrayOutputStream header = new ByteArrayOutputStream();
    header.write(MAGIC, 0, MAGIC.length);
    header.write(VERSION);
    header.write(useYubiKey ? FLAG_YUBIKEY : 0);
    header.write(salt, 0, salt.length);
    if (useYubiKey) {
      // Exactly CHALLENGE_BYTES are stored; a shorter challenge throws here.
      header.write(challenge, 0, CHALLENGE_BYTES);
    }
    header.write(nonce, 0, nonce.length);
    byte[] headerBytes = header.toByteArray();

    // A response is ignored unless a challenge was given, which keeps the key consistent with the
    // flag.
    byte[] key = fileKey(passphrase, salt, useYubiKey ? yubiKeyResponse : null);
    try {
      Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
      cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"), new GCMParameterSpec(128, nonce));
      // The whole header, nonce included, is authenticated, so altering the flag, salt or
      // challenge fails decryption.
      cipher.updateAAD(headerBytes);
      // Compression must come before encryption, since ciphertext does not compress.
      byte[] ct = cipher.doFinal(deflate(plaintext));
      return WispHandshake.concat(headerBytes, ct);
    } finally {
      Arrays.fill(key, (byte) 0);
    }
  }

  /**
   * Reads the YubiKey challenge stored in a backup.
   *
   * @return the challenge to use, or null when no YubiKey is involved
   */
  public static byte[] yubiKeyChallenge(byte[] backupFile) throws BackupException {
    checkMagic(backupFile);
    // The flags byte is at offset 8; checkMagic guarantees it exists.
    if ((backupFile[MAGIC.length + 1] & FLAG_YUBIKEY) == 0) {
      return null;
    }
    // The challenge starts at 7 + 2 + 16 = 25.
    int at = MAGIC.length + 2 + 16;
    if (backupFile.length < at + CHALLENGE_BYTES) {
      throw new BackupException(BackupException.Reason.NOT_A_BACKUP);
    }
    return Arrays.copyOfRange(backupFile, at, at + CHALLENGE_BYTES);
  }

  /**
   * Decrypts, authenticates and inflates a backup.
   */
  public static byte[] open(
      byte[] passphrase,
      byte[] backupFile,
      byte[] yubiKeyResponse
  ) throws BackupException {
    checkMagic(backupFile);
    boolean useYubiKey = (backupFile[MAGIC.length + 1] & FLAG_YUBIKEY) != 0;
    // Checked before any key work, so a missing response is reported apart from a wrong key.
    if (useYubiKey && yubiKeyResponse == null) {
      throw new BackupException(BackupException.Reason.NEEDS_YUBIKEY);
    }
    int saltAt = MAGIC.length + 2;
    // The nonce is at 25, or 57 with a challenge; the ciphertext is at 37 or 69.
    int nonceAt = saltAt + 16 + (useYubiKey ? CHALLENGE_BYTES : 0);
    int ctAt = nonceAt + 12;
    // Even empty content encrypts to at least the 16-byte tag.
    if (backupFile.length < ctAt + 16 /* authentication tag */) {
      throw new BackupException(BackupException.Reason.NOT_A_BACKUP);
    }
    byte[] salt = Arrays.copyOfRange(backupFile, saltAt, saltAt + 16);
    byte[] nonce = Arrays.copyOfRange(backupFile, nonceAt, nonceAt + 12);

    byte[] key = fileKey(passphrase, salt, useYubiKey ? yubiKeyResponse : null);
    try {
      Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
      cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"), new GCMParameterSpec(128, nonce));
      // Bytes 0 to ctAt are exactly the header that seal authenticated.
      cipher.updateAAD(backupFile, 0, ctAt);
      return inflate(cipher.doFinal(backupFile, ctAt, backupFile.length - ctAt));
    } catch (GeneralSecurityException | DataFormatException e) {
      // A wrong key and a damaged file fail the same way.
      throw new BackupException(BackupException.Reason.WRONG_KEY_OR_DAMAGED);
    } finally {
      Arrays.fill(key, (byte) 0);
    }
  }

  private static void checkMagic(byte[] backupFile) throws BackupException {
    // At least 9 bytes guarantees that the version and flags bytes exist.
    if (backupFile == null || backupFile.length < MAGIC.length + 2
        || !Arrays.equals(Arrays.copyOf(backupFile, MAGIC.length), MAGIC)) {
      throw new BackupException(BackupException.Reason.NOT_A_BACKUP);
    }
    if (backupFile[MAGIC.length] != VERSION) {
      throw new BackupException(BackupException.Reason.UNSUPPORTED_VERSION);
    }
  }

  private static byte[] fileKey(byte[] passphrase, byte[] salt, byte[] yubiKeySecret) {
    // The passphrase is cloned so ikm can be wiped without clearing the caller's array.
    byte[] ikm = yubiKeySecret == null
        ? passphrase.clone()
        : WispHandshake.concat(passphrase, yubiKeySecret);
    try {
      // 32 bytes selects AES-256.
      return Hkdf.derive(ikm, salt, INFO, 32);
    } finally {
      Arrays.fill(ikm, (byte) 0);
    }
  }

  private static byte[] deflate(byte[] data) {
    Deflater deflater = new Deflater(Deflater.BEST_COMPRESSION);
    deflater.setInput(data);
    deflater.finish();
    ByteArrayOutputStream out = new ByteArrayOutputStream(data.length / 2 + 64);
    byte[] chunk = new byte[8192];
    while (!deflater.finished()) {
      // deflate returns how many bytes it filled in chunk.
      out.write(chunk, 0, deflater.deflate(chunk));
    }
    deflater.end();
    return out.toByteArray();
  }

  private static byte[] inflate(byte[] data) throws DataFormatException {
    Inflater inflater = new Inflater();
    inflater.setInput(data);
    ByteArrayOutputStream out = new ByteArrayOutputStream(data.length * 3);
    byte[] chunk = new byte[8192];
    try {
      while (!inflater.finished()) {
        int n = inflater.inflate(chunk);
        // No output while input is exhausted means the stream is cut short; without this check the
        // loop would spin forever.
        if (n == 0 && (inflater.needsInput() || inflater.needsDictionary())) {
          throw new DataFormatException("Truncated");
        }
        out.write(chunk, 0, n);
        // Checked after every chunk, so at most 8192 bytes past the limit are held before
        // rejecting.
        if (out.size() > MAX_CONTENT) {
          throw new DataFormatException("Too large");
        }
      }
      return out.toByteArray();
    } finally {
      inflater.end();
    }
  }
}
