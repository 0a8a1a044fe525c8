package app.features;

import android.content.Context;
import android.util.AtomicFile;

import nl.norlavo.wisp.crypto.KeystoreKeys;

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

/**
 * A random 256-bit AES data key is wrapped by a keystore key, stored without backup, and cached in
 * memory.
 */
public abstract class LocalCrypto {
	public static final byte[] keyLabel = "wisp-local-data-key-v1".getBytes(StandardCharsets.UTF_8);
	public static volatile SecretKeySpec cachedKey;
	public static final SecureRandom random = new SecureRandom();

	// The data key is stored on disk as IV + ciphertext, wrapped by a keystore key.
	public static SecretKeySpec getOrCreateKey(Context context) throws GeneralSecurityException, IOException {
		// Double-checked locking. The volatile field makes a fully built key visible to other
		// threads.
		SecretKeySpec sks = cachedKey;
		if (sks != null) return sks;

		synchronized (LocalCrypto.class) {
			SecretKeySpec cached = cachedKey;
			if (cached != null) return cached;

			Context ctx = context.getApplicationContext();

			// A restored copy would be useless because the keystore key never leaves the device.
			File dataKeyFile = new File(ctx.getNoBackupFilesDir(), "local_data_key.bin");
			AtomicFile atomicKeyFile = new AtomicFile(dataKeyFile);
			byte[] key;

			if (atomicKeyFile.getBaseFile().exists()) {
				byte[] combined = atomicKeyFile.readFully();
				Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");

				// File layout: a 12-byte IV, then the wrapped key plus its 16-byte tag. keyLabel
				// must be the same associated data on both paths.
				cipher.init(Cipher.DECRYPT_MODE, KeystoreKeys.get("wisp_local_wrapping_key_v1"), new GCMParameterSpec(128, combined, 0, 12));
				cipher.updateAAD(keyLabel);

				key = cipher.doFinal(combined, 12, combined.length - 12);
			} else {
				key = new byte[32];
				random.nextBytes(key);

				Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
				cipher.init(Cipher.ENCRYPT_MODE, KeystoreKeys.getOrCreate(ctx, "wisp_local_wrapping_key_v1"));
				cipher.updateAAD(keyLabel);

				byte[] wrappedKey = cipher.doFinal(key);
				// The cipher generated this IV, so it is read only after encryption.
				byte[] iv = cipher.getIV();
				FileOutputStream fos = atomicKeyFile.startWrite();
				try {
					fos.write(iv);
					fos.write(wrappedKey);
					atomicKeyFile.finishWrite(fos);
				} catch (IOException w) {
					// failWrite discards the partial file, so the base file is never left half
					// written.
					atomicKeyFile.failWrite(fos);
					throw w;
				}
			}
			cachedKey = new SecretKeySpec(key, "AES");
			// Only the local array is cleared. SecretKeySpec keeps its own copy.
			Arrays.fill(key, (byte) 0);
			return cachedKey;
		}
	}

	public static byte[] encrypt(Context ctx, String keyId, byte[] plaintext) throws GeneralSecurityException, IOException {
		byte[] nonce = new byte[12];
		// A fresh nonce on every call. Reusing one under the same key breaks GCM.
		random.nextBytes(nonce);
		Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
		cipher.init(Cipher.ENCRYPT_MODE, getOrCreateKey(ctx), new GCMParameterSpec(128, nonce));
		cipher.updateAAD(keyId.getBytes(StandardCharsets.UTF_8));
		byte[] ciphertext = cipher.doFinal(plaintext);
		// Blob = nonce + ciphertext + tag. For example, 5 bytes of plaintext give 12 + 5 + 16 = 33
		// bytes.
		byte[] blob = Arrays.copyOf(nonce, nonce.length + ciphertext.length);
		System.arraycopy(ciphertext, 0, blob, nonce.length, ciphertext.length);
		return blob;
	}

	public static byte[] decrypt(Context ctx, String keyId, byte[] blob) throws GeneralSecurityException, IOException {
		// 28 = 12-byte nonce + 16-byte tag, the size of an empty plaintext. keyId must match the
		// one used to encrypt.
		if (blob != null && blob.length >= 28) {
        		Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            		cipher.init(Cipher.DECRYPT_MODE, getOrCreateKey(ctx), new GCMParameterSpec(128, blob, 0, 12));
            		cipher.updateAAD(keyId.getBytes(StandardCharsets.UTF_8));
            		return cipher.doFinal(blob, 12, blob.length - 12);
		} else throw new GeneralSecurityException("Bad blob");
	}
}
