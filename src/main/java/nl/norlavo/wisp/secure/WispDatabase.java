/*
 * Defines Wisp's SQLite schema and brings older databases up to it. A new install gets onCreate,
 * which builds the original tables and then runs the same helper steps that onUpgrade uses, so a
 * fresh database and an upgraded one end with matching tables and column order. onUpgrade runs
 * every step whose version is above the stored one, in rising order. Adding a schema change means
 * writing a helper, calling it at the end of onCreate, adding an if (from < N) block, and raising
 * VERSION to N.
 */
package nl.norlavo.wisp.secure;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/** Wisp's own database. */
final class WispDatabase extends SQLiteOpenHelper {
    private static final String NAME = "wisp.db";
    /**
     * SQLiteOpenHelper compares this with the version stored in the file: it calls onCreate when
     * there is no database and onUpgrade when the stored version is lower.
     */
    private static final int VERSION = 17;

    /**
     * Opens the default file; the other constructor lets a different file use the same schema.
     */
    WispDatabase(Context context) {
        this(context, NAME);
    }

    /** Opens a database with the given file name. */
    WispDatabase(Context context, String name) {
        // The application context is used so the helper never holds on to a shorter-lived context;
        // a null cursor factory gives the default cursors.
        super(context.getApplicationContext(), name, null, VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase database) {
        // One row per address; key_changed and awaiting_confirmation start at 0 unless set on
        // insert.
        database.execSQL("CREATE TABLE contacts (address TEXT PRIMARY KEY, "
                + "identity BLOB NOT NULL, verified INTEGER NOT NULL DEFAULT 0, "
                + "key_changed INTEGER NOT NULL DEFAULT 0, "
                + "updated_at INTEGER NOT NULL, "
                + "awaiting_confirmation INTEGER NOT NULL DEFAULT 0)");
        database.execSQL("CREATE TABLE sessions (address TEXT PRIMARY KEY, "
                + "state BLOB NOT NULL, updated_at INTEGER NOT NULL)");
        // The key (address, direction) allows at most one stored handshake per address in each
        // direction.
        database.execSQL("CREATE TABLE handshakes (address TEXT NOT NULL, "
                + "direction INTEGER NOT NULL, data BLOB NOT NULL, "
                + "created_at INTEGER NOT NULL, PRIMARY KEY (address, direction))");
        // One row per multipart message being collected; total is the number of chunks expected,
        // and the request fields start at 0.
        database.execSQL("CREATE TABLE partials (address TEXT NOT NULL, "
                + "msg_id INTEGER NOT NULL, type INTEGER NOT NULL, total INTEGER NOT NULL, "
                + "first_seen INTEGER NOT NULL, last_request INTEGER NOT NULL DEFAULT 0, "
                + "requests INTEGER NOT NULL DEFAULT 0, "
                + "PRIMARY KEY (address, msg_id))");
        // Keyed down to the chunk index, so the same piece of one message cannot be stored twice.
        database.execSQL("CREATE TABLE chunks (address TEXT NOT NULL, "
                + "msg_id INTEGER NOT NULL, idx INTEGER NOT NULL, data BLOB NOT NULL, "
                + "PRIMARY KEY (address, msg_id, idx))");
        database.execSQL("CREATE TABLE sent_frames (address TEXT NOT NULL, "
                + "msg_id INTEGER NOT NULL, idx INTEGER NOT NULL, frame TEXT NOT NULL, "
                + "sent_at INTEGER NOT NULL, PRIMARY KEY (address, msg_id, idx))");
        database.execSQL("CREATE TABLE secure_bodies (sms_id INTEGER PRIMARY KEY, "
                + "body BLOB NOT NULL)");
        // These steps replay the upgrades from version 4 onward. createHeldConfirms is left out
        // because version 6 drops that table, and createInPersonCodes is left out because
        // addCodeSims builds in_person_codes in its later form.
        createAutomatic(database);
        // Added by ALTER, as in the version 4 upgrade, so resends is the last column on both
        // paths.
        database.execSQL("ALTER TABLE sent_frames ADD COLUMN "
                + "resends INTEGER NOT NULL DEFAULT 0");
        addUnencryptedTracking(database);
        addCodeSims(database);
        createDeliveries(database);
        createVoiceNotes(database);
        createAttachments(database);
        createOtherNumbers(database);
        createKeptForNewer(database);
        createDrafts(database);
        createGames(database);
        // Must come after secure_bodies and after addUnencryptedTracking, because it alters tables
        // that those steps create.
        addRowDates(database);
        createLikedSongs(database);
        createTimers(database);
    }

    /** Timer changes, timer proposals and per-row timer marks. */
    private static void createTimers(SQLiteDatabase database) {
        // Has no primary key, so one address can keep several timer changes, each starting from
        // from_ms.
        database.execSQL("CREATE TABLE timer_changes (address TEXT NOT NULL, "
                + "from_ms INTEGER NOT NULL, seconds INTEGER NOT NULL)");
        // Keyed by request_id as well, so one address and direction can hold several proposals.
        database.execSQL("CREATE TABLE timer_proposals (address TEXT NOT NULL, "
                + "direction INTEGER NOT NULL, request_id INTEGER NOT NULL, "
                + "seconds INTEGER NOT NULL, at INTEGER NOT NULL, "
                + "state INTEGER NOT NULL, "
                + "PRIMARY KEY (address, direction, request_id))");
        database.execSQL("CREATE TABLE timer_marks (sms_id INTEGER PRIMARY KEY, "
                + "sms_date INTEGER NOT NULL, mark INTEGER NOT NULL)");
    }

    /** Songs the user liked. */
    private static void createLikedSongs(SQLiteDatabase database) {
        // AUTOINCREMENT means ids of deleted songs are never handed out again.
        database.execSQL("CREATE TABLE liked_songs (id INTEGER PRIMARY KEY "
                + "AUTOINCREMENT, song BLOB NOT NULL, liked_at INTEGER NOT NULL)");
    }

    /** Rows keyed by sms._id carry the row's own date. */
    private static void addRowDates(SQLiteDatabase database) {
        // Nullable with no default, so rows that already exist get NULL here.
        database.execSQL("ALTER TABLE secure_bodies ADD COLUMN sms_date INTEGER");
        database.execSQL("ALTER TABLE unencrypted_warnings ADD COLUMN sms_date INTEGER");
    }

    /** Game state per contact, one row per kind of game. */
    private static void createGames(SQLiteDatabase database) {
        database.execSQL("CREATE TABLE games (address TEXT NOT NULL, "
                + "kind INTEGER NOT NULL, state BLOB NOT NULL, "
                + "updated_at INTEGER NOT NULL, PRIMARY KEY (address, kind))");
    }

    /** A message being written but not yet sent, kept for the contact it is for. */
    private static void createDrafts(SQLiteDatabase database) {
        database.execSQL("CREATE TABLE drafts (address TEXT PRIMARY KEY, "
                + "text BLOB NOT NULL, updated_at INTEGER NOT NULL)");
    }

    /** Ids of SMS rows kept for a newer message. */
    private static void createKeptForNewer(SQLiteDatabase database) {
        database.execSQL("CREATE TABLE kept_for_newer (sms_id INTEGER PRIMARY KEY)");
    }

    /**
     * Other numbers seen for a contact and what was decided about them, plus
     * hashes of bodies already decrypted.
     */
    private static void createOtherNumbers(SQLiteDatabase database) {
        // Keyed by the other address, so each such address maps to a single contact.
        database.execSQL("CREATE TABLE other_numbers (address TEXT PRIMARY KEY, "
                + "contact TEXT NOT NULL, state INTEGER NOT NULL, "
                + "first_seen INTEGER NOT NULL, last_seen INTEGER NOT NULL)");
        // Each hash is stored once; inserting a hash that is already there conflicts.
        database.execSQL("CREATE TABLE decrypted (hash BLOB PRIMARY KEY, "
                + "at INTEGER NOT NULL)");
    }

    /** An attachment's bytes, keyed by its SMS row. */
    private static void createAttachments(SQLiteDatabase database) {
        database.execSQL("CREATE TABLE attachments (sms_id INTEGER PRIMARY KEY, "
                + "data BLOB NOT NULL)");
    }

    /** A received voice note, keyed by its SMS row. */
    private static void createVoiceNotes(SQLiteDatabase database) {
        database.execSQL("CREATE TABLE voice_notes (sms_id INTEGER PRIMARY KEY, "
                + "note BLOB NOT NULL)");
    }

    /** Whether each of our own rows was delivered. */
    private static void createDeliveries(SQLiteDatabase database) {
        database.execSQL("CREATE TABLE deliveries (sms_id INTEGER PRIMARY KEY, "
                + "delivered INTEGER NOT NULL DEFAULT 0)");
    }

    /** The in-person exchange's codes, one per address and direction. */
    private static void createInPersonCodes(SQLiteDatabase database) {
        // The older layout without sim. It is only created by the version 6 upgrade and is
        // replaced at version 15.
        database.execSQL("CREATE TABLE in_person_codes (address TEXT NOT NULL, "
                + "direction INTEGER NOT NULL, code BLOB NOT NULL, "
                + "at INTEGER NOT NULL, PRIMARY KEY (address, direction))");
    }

    /**
     * Per-recipient tracking of messages that were never encrypted: how many
     * plain replies in a row, and which rows came with a warning attached.
     */
    private static void addUnencryptedTracking(SQLiteDatabase database) {
        // The DEFAULT lets the NOT NULL column be added to contacts that already exist.
        database.execSQL("ALTER TABLE contacts ADD COLUMN "
                + "plain_streak INTEGER NOT NULL DEFAULT 0");
        database.execSQL("CREATE TABLE unencrypted_warnings (sms_id INTEGER PRIMARY KEY)");
    }

    /**
     * What Wisp has sent on its own, and what it is waiting to ask the user
     * about before sending.
     */
    private static void createAutomatic(SQLiteDatabase database) {
        // automatic_sends records texts Wisp sent by itself, and automatic_queue holds those
        // waiting for the user's answer.
        database.execSQL("CREATE TABLE automatic_sends (id INTEGER PRIMARY KEY "
                + "AUTOINCREMENT, address TEXT NOT NULL, kind TEXT NOT NULL, "
                + "sms INTEGER NOT NULL, at INTEGER NOT NULL)");
        database.execSQL("CREATE TABLE automatic_queue (id INTEGER PRIMARY KEY "
                + "AUTOINCREMENT, address TEXT NOT NULL, kind TEXT NOT NULL, "
                + "params BLOB, sms INTEGER NOT NULL, created_at INTEGER NOT NULL)");
    }

    /** Confirmations held back for later; dropped again at version 6. */
    private static void createHeldConfirms(SQLiteDatabase database) {
        // Only an upgrade from below version 3 creates this, and the version 6 step drops it.
        database.execSQL("CREATE TABLE held_confirms (id INTEGER PRIMARY KEY "
                + "AUTOINCREMENT, address TEXT NOT NULL, payload BLOB NOT NULL, "
                + "received_at INTEGER NOT NULL)");
    }

    /**
     * The steps add up. From 12 to 17, the blocks for 13 to 17 run: createGames, addRowDates,
     * addCodeSims, createLikedSongs and createTimers. The value of to is not read.
     */
    @Override
    public void onUpgrade(SQLiteDatabase database, int from, int to) {
        // Applies only to a version 1 database; newer contacts tables already have this column.
        if (from < 2) {
            database.execSQL("ALTER TABLE contacts ADD COLUMN "
                    + "awaiting_confirmation INTEGER NOT NULL DEFAULT 0");
        }
        if (from < 3) {
            createHeldConfirms(database);
        }
        if (from < 4) {
            createAutomatic(database);
            database.execSQL("ALTER TABLE sent_frames ADD COLUMN "
                    + "resends INTEGER NOT NULL DEFAULT 0");
        }
        if (from < 5) {
            addUnencryptedTracking(database);
        }
        if (from < 6) {
            // IF EXISTS keeps this from failing on a database where the table was never created.
            database.execSQL("DROP TABLE IF EXISTS held_confirms");
            createInPersonCodes(database);
        }
        if (from < 7) {
            createDeliveries(database);
        }
        if (from < 8) {
            createVoiceNotes(database);
        }
        if (from < 9) {
            createAttachments(database);
        }
        if (from < 10) {
            createOtherNumbers(database);
        }
        if (from < 11) {
            createKeptForNewer(database);
        }
        if (from < 12) {
            createDrafts(database);
        }
        if (from < 13) {
            createGames(database);
        }
        if (from < 14) {
            addRowDates(database);
        }
        // addCodeSims drops in_person_codes, so any codes stored before this upgrade are lost.
        if (from < 15) {
            addCodeSims(database);
        }
        if (from < 16) {
            createLikedSongs(database);
        }
        if (from < 17) {
            createTimers(database);
        }
    }

    /** Rebuilds in_person_codes with a sim column instead of altering it. */
    private static void addCodeSims(SQLiteDatabase database) {
        // IF EXISTS covers a fresh database, where onCreate reaches this with no in_person_codes
        // table yet.
        database.execSQL("DROP TABLE IF EXISTS in_person_codes");
        // sim defaults to -1 and is part of the key, so one code is kept per address, direction
        // and sim.
        database.execSQL("CREATE TABLE in_person_codes (address TEXT NOT NULL, "
                + "direction INTEGER NOT NULL, sim INTEGER NOT NULL DEFAULT -1, "
                + "code BLOB NOT NULL, at INTEGER NOT NULL, "
                + "PRIMARY KEY (address, direction, sim))");
    }
}
