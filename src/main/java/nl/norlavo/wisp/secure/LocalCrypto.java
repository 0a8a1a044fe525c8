package nl.norlavo.wisp.secure;

import android.content.Context;
import android.util.AtomicFile;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import nl.norlavo.wisp.crypto.KeystoreKeys;

/**
 * Authenticated encryption for data kept only on this phone.
 *
 * <p>A random AES data key is wrapped with AES-GCM by a Keystore key and stored in the
 * no-backup directory.
 *
 * <p>Every ciphertext binds a context string as AAD, so one file's bytes cannot be
 * presented as another's.
 */
public final class LocalCrypto {

    private static final String WRAP_ALIAS = "wisp_local_wrapping_key_v1";
    private static final String FILE_NAME = "local_data_key.bin";
    /** Binds the wrapping cipher to its own purpose. */
    private static final byte[] WRAP_AAD = "wisp-local-data-key-v1".getBytes(StandardCharsets.UTF_8);

    private static final SecureRandom RANDOM = new SecureRandom();

    /** Read on every operation, so cached rather than unwrapped each time. */
    private static volatile SecretKeySpec dataKey;

    private LocalCrypto() {}

    /** Encrypts {@code data} under {@code context}, which must match on {@link #open}. */
    public static byte[] seal(Context base, String context, byte[] data)
            throws GeneralSecurityException, IOException {
        // A fresh random 12-byte IV for every seal. GCM must never reuse an IV under the same key.
        byte[] iv = new byte[12];
        RANDOM.nextBytes(iv);
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(Cipher.ENCRYPT_MODE, key(base), new GCMParameterSpec(128, iv));
        cipher.updateAAD(context.getBytes(StandardCharsets.UTF_8));
        byte[] ciphertext = cipher.doFinal(data);
        // Layout is IV, then ciphertext with its 16-byte tag. For example, 5 bytes of data give a
        // 12 + 5 + 16 = 33-byte blob.
        byte[] blob = Arrays.copyOf(iv, iv.length + ciphertext.length);
        System.arraycopy(ciphertext, 0, blob, iv.length, ciphertext.length);
        return blob;
    }

    /** Decrypts a blob produced by {@link #seal}: a 12-byte IV, then ciphertext and tag. */
    public static byte[] open(Context base, String context, byte[] blob)
            throws GeneralSecurityException, IOException {
        // 28 is the 12-byte IV plus the 16-byte tag, which is the size of a sealed empty payload.
        if (blob == null || blob.length < 28) {
            throw new GeneralSecurityException("Bad blob");
        }
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(Cipher.DECRYPT_MODE, key(base),
                new GCMParameterSpec(128, blob, 0, 12));
        cipher.updateAAD(context.getBytes(StandardCharsets.UTF_8));
        return cipher.doFinal(blob, 12, blob.length - 12);
    }

    private static SecretKeySpec key(Context base)
            throws GeneralSecurityException, IOException {
        // Double-checked locking; dataKey is volatile so a published key is seen whole.
        SecretKeySpec cached = dataKey;
        if (cached != null) return cached;
        synchronized (LocalCrypto.class) {
            if (dataKey != null) return dataKey;
            Context context = base.getApplicationContext();
            AtomicFile file = new AtomicFile(
                    new File(context.getNoBackupFilesDir(), FILE_NAME));
            byte[] material;
            // If unwrapping fails, this throws instead of making a new key, since a new key would
            // leave everything sealed before unreadable.
            if (file.getBaseFile().exists()) {
                byte[] blob = file.readFully();
                Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
                cipher.init(Cipher.DECRYPT_MODE,
                        KeystoreKeys.get(WRAP_ALIAS),
                        new GCMParameterSpec(128, blob, 0, 12));
                cipher.updateAAD(WRAP_AAD);
                material = cipher.doFinal(blob, 12, blob.length - 12);
            } else {
                material = new byte[32];
                RANDOM.nextBytes(material);
                Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
                // No IV is given here. The cipher picks one, and it is read back below to be
                // stored in front of the wrapped key.
                cipher.init(Cipher.ENCRYPT_MODE, KeystoreKeys.getOrCreate(context, WRAP_ALIAS));
                cipher.updateAAD(WRAP_AAD);
                byte[] wrapped = cipher.doFinal(material);
                byte[] iv = cipher.getIV();
                // AtomicFile keeps an interrupted write from leaving a partial key file behind.
                FileOutputStream stream = file.startWrite();
                try {
                    stream.write(iv);
                    stream.write(wrapped);
                    file.finishWrite(stream);
                } catch (IOException e) {
                    file.failWrite(stream);
                    throw e;
                }
            }
            SecretKeySpec key = new SecretKeySpec(material, "AES");
            // SecretKeySpec keeps its own copy, so wiping the material leaves the cached key
            // intact.
            Arrays.fill(material, (byte) 0);
            dataKey = key;
            return key;
        }
    }
}
