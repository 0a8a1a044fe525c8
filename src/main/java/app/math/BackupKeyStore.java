package app.math;

import android.content.Context;
import android.telephony.TelephonyManager;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.Arrays;

import org.bouncycastle.crypto.params.X25519PrivateKeyParameters;

import app.core.WispUtils;
import nl.norlavo.wisp.crypto.IdentityStore;
import nl.norlavo.wisp.secure.PhoneNumbers;
import nl.norlavo.wisp.sms.Sims;

/**
 * The identity on this phone, derived from the seed that IdentityStore keeps under a Keystore key,
 * and the small checks and SIM look-ups that go with sending.
 */
public abstract class BackupKeyStore {

    /** The identity of the stored seed, derived once per process. */
    public static volatile Identity cached;

    public static boolean hasIdentity(Context context) {
        return IdentityStore.hasIdentity(context.getApplicationContext());
    }

    /** Throws IllegalStateException when the seed is missing or doesn't open. */
    public static Identity loadIdentity(Context context) {
        Identity identity = cached;
        if (identity != null) {
            return identity;
        }
        synchronized (BackupKeyStore.class) {
            if (cached == null) {
                byte[] seed;
                try {
                    seed = IdentityStore.loadSeed(context.getApplicationContext());
                } catch (GeneralSecurityException | IOException e) {
                    throw new IllegalStateException("The identity doesn't open", e);
                }
                try {
                    cached = Identity.fromSeed(seed);
                } finally {
                    Arrays.fill(seed, (byte) 0);
                }
            }
            return cached;
        }
    }

    /** Restores the identity from its recovery phrase. */
    public static void storeWords(Context context, ArrayList words) throws MnemonicException, GeneralSecurityException, IOException {
        byte[] seed = WispUtils.getBip39Instance().toEntropy(words);
        try {
            if (seed.length != 32) {
                throw new MnemonicException(MnemonicException.WRONG_COUNT, words.size(), null);
            }
            synchronized (BackupKeyStore.class) {
                IdentityStore.storeSeed(context.getApplicationContext(), seed);
                cached = null;
            }
        } finally {
            Arrays.fill(seed, (byte) 0);
        }
    }

    /** After the app's data is wiped: the identity of the recovery phrase takes the old one's place. */
    public static void reset(Context context, ArrayList words) throws MnemonicException, GeneralSecurityException, IOException {
        synchronized (BackupKeyStore.class) {
            IdentityStore.delete(context.getApplicationContext());
            cached = null;
        }
        storeWords(context, words);
    }

    /** The X25519 public key of a private key. */
    public static byte[] keyBytes(byte[] privateKey) {
        return new X25519PrivateKeyParameters(privateKey, 0).generatePublicKey().getEncoded();
    }

    // SIMS

    /** The subscription the contact's texts go out on, or -1. */
    public static int subscriptionIdFor(Context context, String address) {
        return Sims.resolved(context, address);
    }

    public static TelephonyManager telephonyFor(Context context, int subscriptionId) {
        TelephonyManager base = context.getSystemService(TelephonyManager.class);
        return subscriptionId == Sims.DEFAULT ? base : base.createForSubscriptionId(subscriptionId);
    }

    /** SIMs that are ready. */
    public static int simCount(Context context) {
        return Sims.readyCount(context);
    }

    // CHECKS

    public static void checkState(String message, boolean expression) {
        if (!expression) {
            throw new IllegalStateException(message);
        }
    }

    public static void checkArgument(String message, boolean expression) {
        if (!expression) {
            throw new IllegalArgumentException(message);
        }
    }

    public static Object checkNotNull(Object reference, String message) {
        if (reference == null) {
            throw new NullPointerException(message);
        }
        return reference;
    }

    // SIM CHOICE

    /** Stores the SIM chosen for a contact's texts and whether it stays fixed for the chat. */
    public static void save(Context context, String address, int subscriptionId, boolean fixed) {
        Sims.use(context, address, subscriptionId);
        context.getApplicationContext().getSharedPreferences("wisp_sims", Context.MODE_PRIVATE).edit()
                .putBoolean("fixed:" + PhoneNumbers.normalize(context, address), fixed).apply();
    }

    /** Whether the SIM chosen for this contact stays fixed for the chat. */
    public static boolean isDefaultSim(Context context, String address) {
        return Sims.forAddress(context, address) != Sims.DEFAULT
                && context.getApplicationContext().getSharedPreferences("wisp_sims", Context.MODE_PRIVATE)
                .getBoolean("fixed:" + PhoneNumbers.normalize(context, address), false);
    }

    /** The slot (from 1) of the SIM chosen for this contact, or 0 when none is chosen or only one SIM is ready. */
    public static int simSlotFor(Context context, String address) {
        int subscriptionId = Sims.forAddress(context, address);
        return simCount(context) < 2 || subscriptionId == Sims.DEFAULT ? 0 : Sims.slot(subscriptionId);
    }
}
