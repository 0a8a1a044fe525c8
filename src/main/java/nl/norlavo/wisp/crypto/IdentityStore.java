package nl.norlavo.wisp.crypto;

import android.content.Context;

import java.io.IOException;
import java.security.GeneralSecurityException;

/** The identity seed on this phone, kept by SeedVault under a Keystore key. */
public final class IdentityStore {

    private IdentityStore() {
    }

    public static boolean hasIdentity(Context context) {
        return SeedVault.exists(context);
    }

    /** The 32-byte seed the identity keys are derived from. */
    public static byte[] loadSeed(Context context) throws GeneralSecurityException, IOException {
        return SeedVault.load(context);
    }

    public static void storeSeed(Context context, byte[] seed) throws GeneralSecurityException, IOException {
        SeedVault.store(context, seed);
    }

    public static boolean delete(Context context) {
        return SeedVault.delete(context);
    }
}
