/*
 * Keeps a secret seed in a file in the app's no-backup directory, encrypted with AES-GCM under a
 * Keystore key looked up by alias. store creates that key when needed, while load only fetches it.
 * The file holds one version byte, one IV-length byte, the IV, then the ciphertext with its tag.
 * AtomicFile makes each write all-or-nothing, and the overloads without a file name use the
 * default file.
 */
package nl.norlavo.wisp.crypto;

import android.content.Context;
import android.util.AtomicFile;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

/** Stores the identity seed encrypted; the wrapping key stays in the Keystore. */
final class SeedVault {
    private static final String FILE_NAME = "identity_seed.bin";
    private static final String KEY_ALIAS = "wisp_seed_wrapping_key_v1";
    private static final byte FORMAT_VERSION = 1;
    private static final byte[] AAD = "wisp-seed-v1".getBytes(StandardCharsets.UTF_8);

    private SeedVault() {
    }

    static boolean exists(Context context) {
        return file(context, FILE_NAME).exists();
    }

    static void store(Context context, byte[] seed) throws GeneralSecurityException, IOException {
        store(context, seed, FILE_NAME);
    }

    static void store(Context context, byte[] seed, String fileName)
            throws GeneralSecurityException, IOException {
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(Cipher.ENCRYPT_MODE, KeystoreKeys.getOrCreate(context, KEY_ALIAS));
        // The same label is fed in as associated data on load; any mismatch makes doFinal fail the
        // tag check.
        cipher.updateAAD(AAD);
        byte[] ciphertext = cipher.doFinal(seed);
        // The cipher picks the IV itself during init, so it is read back here and stored for load
        // to rebuild the GCM parameters.
        byte[] iv = cipher.getIV();

        AtomicFile file = new AtomicFile(file(context, fileName));
        FileOutputStream output = file.startWrite();
        try {
            output.write(FORMAT_VERSION);
            // The IV length fits in one byte; with a 12-byte IV the ciphertext starts at offset
            // 14.
            output.write(iv.length);
            output.write(iv);
            output.write(ciphertext);
            file.finishWrite(output);
        } catch (IOException e) {
            // Abandons the temporary copy, so the previous file stays intact.
            file.failWrite(output);
            throw e;
        }
    }

    static byte[] load(Context context) throws GeneralSecurityException, IOException {
        return load(context, FILE_NAME);
    }

    static byte[] load(Context context, String fileName)
            throws GeneralSecurityException, IOException {
        byte[] data = new AtomicFile(file(context, fileName)).readFully();
        if (data.length < 2 || data[0] != FORMAT_VERSION) {
            throw new IOException("Unknown seed file format");
        }

        int ivLength = data[1] & 0xff;
        // If the stored length runs past the end of the data, the ciphertext copy below throws
        // IllegalArgumentException.
        int offset = 2 + ivLength;
        byte[] iv = Arrays.copyOfRange(data, 2, offset);
        byte[] ciphertext = Arrays.copyOfRange(data, offset, data.length);

        SecretKey key = KeystoreKeys.get(KEY_ALIAS);
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(Cipher.DECRYPT_MODE, key, new GCMParameterSpec(128, iv));
        cipher.updateAAD(AAD);
        return cipher.doFinal(ciphertext);
    }

    static boolean delete(Context context) {
        return delete(context, FILE_NAME);
    }

    static boolean delete(Context context, String fileName) {
        // Returns false when the file does not exist.
        return file(context, fileName).delete();
    }

    static File file(Context context, String fileName) {
        return new File(context.getNoBackupFilesDir(), fileName);
    }
}
