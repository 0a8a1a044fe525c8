/*
 * Finds, or creates, AES keys that the Android Keystore holds under an alias. get only reads and
 * throws when the alias holds no secret key. getOrCreate reads the same way and, when nothing is
 * found, generates a 256-bit key limited to GCM without padding.
 */
package nl.norlavo.wisp.crypto;

import android.content.Context;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.KeyStore;

import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;

/** AES-256-GCM wrapping keys that stay in the Android Keystore and never leave the device. */
public final class KeystoreKeys {

    private static final String PROVIDER = "AndroidKeyStore";

    private KeystoreKeys() {
    }

    /** The stored key; throws when there is none. */
    public static SecretKey get(String alias) throws GeneralSecurityException, IOException {
        KeyStore store = KeyStore.getInstance(PROVIDER);
        // The Keystore provider needs load(null) before any lookup.
        store.load(null);
        java.security.Key key = store.getKey(alias, null);
        // instanceof is false for null, so a missing alias and an entry of another kind both
        // throw.
        if (!(key instanceof SecretKey)) {
            throw new GeneralSecurityException("No key " + alias);
        }
        return (SecretKey) key;
    }

    /** The stored key, made first when there is none. */
    public static synchronized SecretKey getOrCreate(Context context, String alias) throws GeneralSecurityException, IOException {
        // synchronized stops two calls in this process from both missing and then generating under
        // one alias.
        KeyStore store = KeyStore.getInstance(PROVIDER);
        store.load(null);
        java.security.Key key = store.getKey(alias, null);
        if (key instanceof SecretKey) {
            return (SecretKey) key;
        }
        KeyGenerator generator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, PROVIDER);
        generator.init(new KeyGenParameterSpec.Builder(alias, KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                .setKeySize(256)
                .build());
        // The generated key is stored under the alias, so the next lookup finds it.
        return generator.generateKey();
    }
}
