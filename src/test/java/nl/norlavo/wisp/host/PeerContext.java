package nl.norlavo.wisp.host;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.SharedPreferences;
import android.database.DatabaseErrorHandler;
import android.database.sqlite.SQLiteDatabase;

import java.io.File;

/** The contact's phone's own files: the same app with other preference and database names. */
public final class PeerContext extends ContextWrapper {
    public PeerContext(Context base) {
        super(base);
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
