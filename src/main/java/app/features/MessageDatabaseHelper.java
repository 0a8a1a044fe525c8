/*
 * Defines the SQLite schema for the app's message store and carries older files forward to it. A
 * fresh install runs onCreate, which replays in one pass the same statements the numbered upgrade
 * steps run, so both paths end with the same tables. An existing file with a lower stored version
 * runs onUpgrade instead, which applies every step newer than that version in ascending order.
 * Three public static helpers each add one column, but only when their table is listed in
 * sqlite_master, so the same helper can serve both paths. The helpers do not check whether the
 * column is already there, so each must run at most once against a given table.
 */
package app.features;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public final class MessageDatabaseHelper extends SQLiteOpenHelper {

    /**
     * The version v is what SQLiteOpenHelper compares with the version stored in the file to
     * choose between onCreate, onUpgrade or neither; name and factory are passed through
     * unchanged.
     */
    public MessageDatabaseHelper(Context c, String name, SQLiteDatabase.CursorFactory f, int v) {
        super(c, name, f, v);
    }

    /**
     * Statements follow the order of the upgrade steps rather than being grouped by table, so each
     * ALTER or helper call comes after the CREATE it depends on. Moving one above its CREATE would
     * either fail or, for the helpers, skip the column without an error.
     */
    @Override public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE contacts (address TEXT PRIMARY KEY, identity BLOB NOT NULL, verified INTEGER NOT NULL DEFAULT 0, key_changed INTEGER NOT NULL DEFAULT 0, updated_at INTEGER NOT NULL, awaiting_confirmation INTEGER NOT NULL DEFAULT 0)");
        db.execSQL("CREATE TABLE sessions (address TEXT PRIMARY KEY, state BLOB NOT NULL, updated_at INTEGER NOT NULL)");
        db.execSQL("CREATE TABLE handshakes (address TEXT NOT NULL, direction INTEGER NOT NULL, data BLOB NOT NULL, created_at INTEGER NOT NULL, PRIMARY KEY (address, direction))");
        db.execSQL("CREATE TABLE partials (address TEXT NOT NULL, msg_id INTEGER NOT NULL, type INTEGER NOT NULL, total INTEGER NOT NULL, first_seen INTEGER NOT NULL, last_request INTEGER NOT NULL DEFAULT 0, requests INTEGER NOT NULL DEFAULT 0, PRIMARY KEY (address, msg_id))");
        db.execSQL("CREATE TABLE chunks (address TEXT NOT NULL, msg_id INTEGER NOT NULL, idx INTEGER NOT NULL, data BLOB NOT NULL, PRIMARY KEY (address, msg_id, idx))");
        db.execSQL("CREATE TABLE sent_frames (address TEXT NOT NULL, msg_id INTEGER NOT NULL, idx INTEGER NOT NULL, frame TEXT NOT NULL, sent_at INTEGER NOT NULL, PRIMARY KEY (address, msg_id, idx))");
        db.execSQL("CREATE TABLE secure_bodies (sms_id INTEGER PRIMARY KEY, body BLOB NOT NULL)");
        db.execSQL("CREATE TABLE automatic_sends (id INTEGER PRIMARY KEY AUTOINCREMENT, address TEXT NOT NULL, kind TEXT NOT NULL, sms INTEGER NOT NULL, at INTEGER NOT NULL)");
        db.execSQL("CREATE TABLE automatic_queue (id INTEGER PRIMARY KEY AUTOINCREMENT, address TEXT NOT NULL, kind TEXT NOT NULL, params BLOB, sms INTEGER NOT NULL, created_at INTEGER NOT NULL)");
        // sent_frames was created earlier in this method, so resends is added here with default 0;
        // a fresh database has no rows for it to fill.
        db.execSQL("ALTER TABLE sent_frames ADD COLUMN resends INTEGER NOT NULL DEFAULT 0");
        db.execSQL("ALTER TABLE contacts ADD COLUMN plain_streak INTEGER NOT NULL DEFAULT 0");
        db.execSQL("CREATE TABLE unencrypted_warnings (sms_id INTEGER PRIMARY KEY)");
        // On a fresh database this drop finds nothing, and the table built next is itself dropped
        // and rebuilt further down before any row can be written.
        db.execSQL("DROP TABLE IF EXISTS in_person_codes");
        db.execSQL("CREATE TABLE in_person_codes (address TEXT NOT NULL, direction INTEGER NOT NULL, sim INTEGER NOT NULL DEFAULT -1, code BLOB NOT NULL, at INTEGER NOT NULL, PRIMARY KEY (address, direction, sim))");
        db.execSQL("CREATE TABLE deliveries (sms_id INTEGER PRIMARY KEY, delivered INTEGER NOT NULL DEFAULT 0)");
        // This call runs only after deliveries is created just above; called any earlier, the
        // helper would find no table and return without adding parts.
        addPartsColumn(db);
        db.execSQL("CREATE TABLE voice_notes (sms_id INTEGER PRIMARY KEY, note BLOB NOT NULL)");
        db.execSQL("CREATE TABLE attachments (sms_id INTEGER PRIMARY KEY, data BLOB NOT NULL)");
        db.execSQL("CREATE TABLE other_numbers (address TEXT PRIMARY KEY, contact TEXT NOT NULL, state INTEGER NOT NULL, first_seen INTEGER NOT NULL, last_seen INTEGER NOT NULL)");
        db.execSQL("CREATE TABLE decrypted (hash BLOB PRIMARY KEY, at INTEGER NOT NULL)");
        db.execSQL("CREATE TABLE kept_for_newer (sms_id INTEGER PRIMARY KEY)");
        db.execSQL("CREATE TABLE drafts (address TEXT PRIMARY KEY, text BLOB NOT NULL, updated_at INTEGER NOT NULL)");
        db.execSQL("CREATE TABLE games (address TEXT NOT NULL, kind INTEGER NOT NULL, state BLOB NOT NULL, updated_at INTEGER NOT NULL, PRIMARY KEY (address, kind))");
        // sms_date has no default and allows NULL, so rows written without it read back NULL.
        db.execSQL("ALTER TABLE secure_bodies ADD COLUMN sms_date INTEGER");
        db.execSQL("ALTER TABLE unencrypted_warnings ADD COLUMN sms_date INTEGER");
        db.execSQL("CREATE TABLE liked_songs (id INTEGER PRIMARY KEY AUTOINCREMENT, song BLOB NOT NULL, liked_at INTEGER NOT NULL)");
        // timer_changes has no primary key, so one address may hold several rows.
        db.execSQL("CREATE TABLE timer_changes (address TEXT NOT NULL, from_ms INTEGER NOT NULL, seconds INTEGER NOT NULL)");
        db.execSQL("CREATE TABLE timer_proposals (address TEXT NOT NULL, direction INTEGER NOT NULL, request_id INTEGER NOT NULL, seconds INTEGER NOT NULL, at INTEGER NOT NULL, state INTEGER NOT NULL, PRIMARY KEY (address, direction, request_id))");
        db.execSQL("CREATE TABLE timer_marks (sms_id INTEGER PRIMARY KEY, sms_date INTEGER NOT NULL, mark INTEGER NOT NULL)");
        // Unlike chunks, chunk_versions has no key, so several rows may share one (address,
        // msg_id, idx).
        db.execSQL("CREATE TABLE chunk_versions (address TEXT NOT NULL, msg_id INTEGER NOT NULL, idx INTEGER NOT NULL, data BLOB NOT NULL)");
        db.execSQL("DROP TABLE IF EXISTS in_person_codes");
        // This is the shape that remains: with code in the key, one address, direction and SIM can
        // hold several codes, and sim is -1 when not given.
        db.execSQL("CREATE TABLE in_person_codes (address TEXT NOT NULL, direction INTEGER NOT NULL, sim INTEGER NOT NULL DEFAULT -1, code BLOB NOT NULL, at INTEGER NOT NULL, PRIMARY KEY (address, direction, sim, code))");
        db.execSQL("CREATE TABLE lists (address TEXT NOT NULL, list_id INTEGER NOT NULL, state BLOB NOT NULL, updated_at INTEGER NOT NULL, PRIMARY KEY (address, list_id))");
        // Both helpers follow the CREATE statements for unencrypted_warnings and kept_for_newer
        // above, so their existence checks pass and the columns are added.
        addReadableColumn(db);
        addItemsColumn(db);
        db.execSQL("CREATE TABLE reactions (address TEXT NOT NULL, ref BLOB NOT NULL, mine INTEGER NOT NULL, emoji BLOB NOT NULL, waiting INTEGER NOT NULL, at INTEGER NOT NULL, PRIMARY KEY (address, ref, mine))");
        db.execSQL("CREATE TABLE disguised (sms_id INTEGER PRIMARY KEY)");
        db.execSQL("CREATE TABLE shared (sms_id INTEGER PRIMARY KEY)");
        db.execSQL("CREATE TABLE waiting_moves (address TEXT NOT NULL, kind INTEGER NOT NULL, text BLOB NOT NULL, at INTEGER NOT NULL, PRIMARY KEY (address, kind))");
        db.execSQL("CREATE TABLE text_counts (sms_id INTEGER PRIMARY KEY, texts INTEGER NOT NULL)");
    }

    /**
     * Each step is a threshold checked only against oldVersion, and newVersion is never read.
     * Upgrading from 20, for example, runs the steps for 21 through 28 in order: readable, items,
     * reactions, parts, then disguised, shared, waiting_moves and text_counts.
     */
    @Override public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        if (oldVersion < 2) db.execSQL("ALTER TABLE contacts ADD COLUMN awaiting_confirmation INTEGER NOT NULL DEFAULT 0");
        // held_confirms exists only in versions 3 to 5: the step for 6 drops it, and onCreate
        // never creates it.
        if (oldVersion < 3) db.execSQL("CREATE TABLE held_confirms (id INTEGER PRIMARY KEY AUTOINCREMENT, address TEXT NOT NULL, payload BLOB NOT NULL, received_at INTEGER NOT NULL)");
        if (oldVersion < 4) {
            db.execSQL("CREATE TABLE automatic_sends (id INTEGER PRIMARY KEY AUTOINCREMENT, address TEXT NOT NULL, kind TEXT NOT NULL, sms INTEGER NOT NULL, at INTEGER NOT NULL)");
            db.execSQL("CREATE TABLE automatic_queue (id INTEGER PRIMARY KEY AUTOINCREMENT, address TEXT NOT NULL, kind TEXT NOT NULL, params BLOB, sms INTEGER NOT NULL, created_at INTEGER NOT NULL)");
            db.execSQL("ALTER TABLE sent_frames ADD COLUMN resends INTEGER NOT NULL DEFAULT 0");
        }
        if (oldVersion < 5) {
            db.execSQL("ALTER TABLE contacts ADD COLUMN plain_streak INTEGER NOT NULL DEFAULT 0");
            db.execSQL("CREATE TABLE unencrypted_warnings (sms_id INTEGER PRIMARY KEY)");
        }
        if (oldVersion < 6) {
            db.execSQL("DROP TABLE IF EXISTS held_confirms");
            // The first form of in_person_codes has no sim column and keys on address and
            // direction alone. The steps for 15 and 19 each drop and rebuild this table,
            // discarding any stored codes.
            db.execSQL("CREATE TABLE in_person_codes (address TEXT NOT NULL, direction INTEGER NOT NULL, code BLOB NOT NULL, at INTEGER NOT NULL, PRIMARY KEY (address, direction))");
        }
        if (oldVersion < 7) db.execSQL("CREATE TABLE deliveries (sms_id INTEGER PRIMARY KEY, delivered INTEGER NOT NULL DEFAULT 0)");
        if (oldVersion < 8) db.execSQL("CREATE TABLE voice_notes (sms_id INTEGER PRIMARY KEY, note BLOB NOT NULL)");
        if (oldVersion < 9) db.execSQL("CREATE TABLE attachments (sms_id INTEGER PRIMARY KEY, data BLOB NOT NULL)");
        if (oldVersion < 10) {
            db.execSQL("CREATE TABLE other_numbers (address TEXT PRIMARY KEY, contact TEXT NOT NULL, state INTEGER NOT NULL, first_seen INTEGER NOT NULL, last_seen INTEGER NOT NULL)");
            db.execSQL("CREATE TABLE decrypted (hash BLOB PRIMARY KEY, at INTEGER NOT NULL)");
        }
        if (oldVersion < 11) db.execSQL("CREATE TABLE kept_for_newer (sms_id INTEGER PRIMARY KEY)");
        if (oldVersion < 12) db.execSQL("CREATE TABLE drafts (address TEXT PRIMARY KEY, text BLOB NOT NULL, updated_at INTEGER NOT NULL)");
        if (oldVersion < 13) db.execSQL("CREATE TABLE games (address TEXT NOT NULL, kind INTEGER NOT NULL, state BLOB NOT NULL, updated_at INTEGER NOT NULL, PRIMARY KEY (address, kind))");
        if (oldVersion < 14) {
            db.execSQL("ALTER TABLE secure_bodies ADD COLUMN sms_date INTEGER");
            // When upgrading from below 5, unencrypted_warnings comes from the step for 5, which
            // has already run in this same pass.
            db.execSQL("ALTER TABLE unencrypted_warnings ADD COLUMN sms_date INTEGER");
        }
        if (oldVersion < 15) {
            // From a version below 6, this drops the table that the step for 6 built earlier in
            // the same run.
            db.execSQL("DROP TABLE IF EXISTS in_person_codes");
            db.execSQL("CREATE TABLE in_person_codes (address TEXT NOT NULL, direction INTEGER NOT NULL, sim INTEGER NOT NULL DEFAULT -1, code BLOB NOT NULL, at INTEGER NOT NULL, PRIMARY KEY (address, direction, sim))");
        }
        if (oldVersion < 16) db.execSQL("CREATE TABLE liked_songs (id INTEGER PRIMARY KEY AUTOINCREMENT, song BLOB NOT NULL, liked_at INTEGER NOT NULL)");
        if (oldVersion < 17) {
            db.execSQL("CREATE TABLE timer_changes (address TEXT NOT NULL, from_ms INTEGER NOT NULL, seconds INTEGER NOT NULL)");
            db.execSQL("CREATE TABLE timer_proposals (address TEXT NOT NULL, direction INTEGER NOT NULL, request_id INTEGER NOT NULL, seconds INTEGER NOT NULL, at INTEGER NOT NULL, state INTEGER NOT NULL, PRIMARY KEY (address, direction, request_id))");
            db.execSQL("CREATE TABLE timer_marks (sms_id INTEGER PRIMARY KEY, sms_date INTEGER NOT NULL, mark INTEGER NOT NULL)");
        }
        if (oldVersion < 18) db.execSQL("CREATE TABLE chunk_versions (address TEXT NOT NULL, msg_id INTEGER NOT NULL, idx INTEGER NOT NULL, data BLOB NOT NULL)");
        if (oldVersion < 19) {
            // Rebuilt empty, now with the code in the primary key.
            db.execSQL("DROP TABLE IF EXISTS in_person_codes");
            db.execSQL("CREATE TABLE in_person_codes (address TEXT NOT NULL, direction INTEGER NOT NULL, sim INTEGER NOT NULL DEFAULT -1, code BLOB NOT NULL, at INTEGER NOT NULL, PRIMARY KEY (address, direction, sim, code))");
        }
        if (oldVersion < 20) db.execSQL("CREATE TABLE lists (address TEXT NOT NULL, list_id INTEGER NOT NULL, state BLOB NOT NULL, updated_at INTEGER NOT NULL, PRIMARY KEY (address, list_id))");
        // The existence check inside the helper lets this step finish without error even if
        // unencrypted_warnings is absent.
        if (oldVersion < 21) addReadableColumn(db);
        if (oldVersion < 22) addItemsColumn(db);
        if (oldVersion < 23) db.execSQL("CREATE TABLE reactions (address TEXT NOT NULL, ref BLOB NOT NULL, mine INTEGER NOT NULL, emoji BLOB NOT NULL, waiting INTEGER NOT NULL, at INTEGER NOT NULL, PRIMARY KEY (address, ref, mine))");
        // parts is added at 24, long after deliveries was created at 7, so on this path the check
        // normally finds the table.
        if (oldVersion < 24) addPartsColumn(db);
        if (oldVersion < 25) db.execSQL("CREATE TABLE disguised (sms_id INTEGER PRIMARY KEY)");
        if (oldVersion < 26) db.execSQL("CREATE TABLE shared (sms_id INTEGER PRIMARY KEY)");
        if (oldVersion < 27) db.execSQL("CREATE TABLE waiting_moves (address TEXT NOT NULL, kind INTEGER NOT NULL, text BLOB NOT NULL, at INTEGER NOT NULL, PRIMARY KEY (address, kind))");
        if (oldVersion < 28) db.execSQL("CREATE TABLE text_counts (sms_id INTEGER PRIMARY KEY, texts INTEGER NOT NULL)");
    }

    /** Adds the column only if the deliveries table exists. */
    public static void addPartsColumn(SQLiteDatabase db) {
        // The query asks sqlite_master for a table named deliveries and returns a row only if that
        // table exists.
        try (Cursor t = db.rawQuery("SELECT 1 FROM sqlite_master WHERE type = 'table' AND name = 'deliveries'", null)) {
            // No row means no table, so the method returns without altering anything;
            // try-with-resources closes the cursor before the ALTER runs.
            if (!t.moveToFirst()) return;
        }
        // Existing rows get parts 0. SQLite rejects ADD COLUMN for a column that already exists,
        // so this must not run twice on the same table.
        db.execSQL("ALTER TABLE deliveries ADD COLUMN parts INTEGER NOT NULL DEFAULT 0");
    }

    public static void addItemsColumn(SQLiteDatabase db) {
        // Only if the table exists.
        try (Cursor t = db.rawQuery("SELECT 1 FROM sqlite_master WHERE type = 'table' AND name = 'kept_for_newer'", null)) {
            // The same sqlite_master pattern applies: if no row is found for kept_for_newer, the
            // method leaves without a change.
            if (!t.moveToFirst()) return;
        }
        // items is a nullable BLOB with no default, so rows already in kept_for_newer read NULL
        // for it.
        db.execSQL("ALTER TABLE kept_for_newer ADD COLUMN items BLOB");
    }

    public static void addReadableColumn(SQLiteDatabase db) {
        // Only if the table exists.
        try (Cursor t = db.rawQuery("SELECT 1 FROM sqlite_master WHERE type = 'table' AND name = 'unencrypted_warnings'", null)) {
            if (!t.moveToFirst()) return;
        }
        // Every existing unencrypted_warnings row gets readable 0, the same value later inserts
        // get when they omit it.
        db.execSQL("ALTER TABLE unencrypted_warnings ADD COLUMN readable INTEGER NOT NULL DEFAULT 0");
    }
}
