package nl.norlavo.wisp.host;

import android.app.Application;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.SharedPreferences;
import android.database.DatabaseErrorHandler;
import android.database.sqlite.SQLiteDatabase;

import java.io.File;
import java.lang.reflect.Field;
import java.security.SecureRandom;
import java.util.LinkedHashMap;
import java.util.Map;

import app.features.MessageStore;
import app.math.BackupKeyStore;
import app.math.Identity;
import nl.norlavo.wisp.crypto.IdentityStore;

/**
 * The contact's phone: the same app in a second "process", with other preference and database
 * names and an identity of its own. Its process-wide caches are swapped in while it works.
 */
public final class PeerContext extends ContextWrapper {
    /** The caches Host.start clears: a process's own state. */
    private static final String[][] CACHES = {
        {"app.features.MessageStore", "instance"},
        {"app.features.SmsFacade", "store"},
        {"app.features.GameHelper", "repository"},
        {"app.features.LocalCrypto", "cachedKey"},
        {"app.math.BackupKeyStore", "cached"},
    };

    private Map<Field, Object> state;

    /** A new phone beside this application's; this phone gets an identity if it has none. */
    public PeerContext(Application app) throws Exception {
        super(app);
        if (!BackupKeyStore.hasIdentity(app)) {
            byte[] seed = new byte[32];
            new SecureRandom().nextBytes(seed);
            IdentityStore.storeSeed(app, seed);
        }
        byte[] seed = new byte[32];
        new SecureRandom().nextBytes(seed);
        Identity identity = Identity.fromSeed(seed);
        Map<Field, Object> own = swap(null);
        try {
            BackupKeyStore.cached = identity;
            MessageStore.instance = new MessageStore(this, 28);
        } finally {
            state = swap(own);
        }
    }

    public interface Work<T> {
        T run() throws Exception;
    }

    /** Runs work on the contact's phone. This phone's threads must be idle. */
    public <T> T run(Work<T> work) throws Exception {
        Map<Field, Object> own = swap(state);
        try {
            return work.run();
        } finally {
            state = swap(own);
        }
    }

    /** Puts state (null: a fresh process) in the caches; returns what they held. */
    public static Map<Field, Object> swap(Map<Field, Object> state) throws Exception {
        Map<Field, Object> was = new LinkedHashMap<>();
        for (String[] entry : CACHES) {
            Field field = Class.forName(entry[0]).getDeclaredField(entry[1]);
            field.setAccessible(true);
            was.put(field, field.get(null));
            field.set(null, state == null ? null : state.get(field));
        }
        return was;
    }

    @Override
    public Context getApplicationContext() {
        return this;
    }

    @Override
    public SharedPreferences getSharedPreferences(String name, int mode) {
        return super.getSharedPreferences("peer." + name, mode);
    }

    @Override
    public File getDatabasePath(String name) {
        return super.getDatabasePath("peer." + name);
    }

    @Override
    public SQLiteDatabase openOrCreateDatabase(String name, int mode, SQLiteDatabase.CursorFactory factory,
            DatabaseErrorHandler handler) {
        return super.openOrCreateDatabase("peer." + name, mode, factory, handler);
    }
}
