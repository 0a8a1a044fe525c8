/*
 * Keeps the messaging engine's local state in one SQLite database, reached through a single
 * instance per process. It holds contacts and other numbers, session and handshake blobs, incoming
 * frame chunks being reassembled, sent frames kept for resends, counters and a queue for automatic
 * sends, in-person codes, stored message bodies with their voice notes and attachments, drafts,
 * liked songs, games and disappearing-message timers. Most methods are synchronized on the
 * instance, so they run one at a time, and transaction() can group several of them into one atomic
 * unit. Session, handshake, body, attachment, voice, draft, song and game values are written
 * through LocalCrypto.seal and read through LocalCrypto.open with a label built from the row's
 * key. Rows keyed by SMS id also record the message date, which lets the code tell a message apart
 * from a later one that reuses the id.
 */
package nl.norlavo.wisp.secure;

import android.Manifest;
import android.content.ContentValues;
import android.content.Context;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;

import nl.norlavo.wisp.crypto.Frames;
import nl.norlavo.wisp.crypto.Session;
import nl.norlavo.wisp.data.SmsRepository;
import nl.norlavo.wisp.engine.Arriving;
import nl.norlavo.wisp.engine.Disappearing;
import nl.norlavo.wisp.engine.EngineStore;
import nl.norlavo.wisp.engine.OtherNumber;
import nl.norlavo.wisp.engine.Partial;
import nl.norlavo.wisp.engine.PendingAutomatic;
import nl.norlavo.wisp.engine.StoredContact;

public final class SecureStore implements EngineStore {

    /**
     * Direction codes stored in the handshakes and in_person_codes tables. putCode and
     * latestIncomingCode treat INCOMING specially.
     */
    public static final int INCOMING = 1;
    public static final int OUTGOING = 0;

    /**
     * Volatile so that get() can read it without the lock and still see a fully built store.
     */
    private static volatile SecureStore instance;

    private final WispDatabase helper;
    private final Context context;

    private SecureStore(Context context) {
        // Only the application context is kept, so the store does not hold on to whatever
        // shorter-lived context the first caller passed.
        this.context = context.getApplicationContext();
        this.helper = new WispDatabase(this.context);
    }

    /**
     * Double-checked locking: after the first call it returns without locking. The context
     * argument only matters on the first call; later contexts are ignored.
     */
    public static SecureStore get(Context context) {
        SecureStore local = instance;
        if (local != null) { return local; }
        synchronized (SecureStore.class) {
            if (instance == null) {
                instance = new SecureStore(context);
            }
            return instance;
        }
    }

    /**
     * SQLiteOpenHelper caches the database it opens, so each call after the first returns the same
     * open object. Calls inside a transaction therefore act on that transaction.
     */
    private SQLiteDatabase db() {
        return helper.getWritableDatabase();
    }

    @Override
    public synchronized StoredContact contact(String address) {
        // Returns null when no row matches. Integer columns hold 0 or 1 and become booleans by
        // comparing them with 0.
        try (Cursor c = db().query("contacts",
            new String[] { "identity", "verified", "key_changed", "awaiting_confirmation", "updated_at" },
            "address = ?", new String[] { address }, null, null, null)) {
            return c.moveToFirst()
                ? new StoredContact(address, c.getBlob(0), c.getInt(1) != 0, c.getInt(2) != 0, c.getInt(3) != 0, c.getLong(4))
                : null;
        }
    }

    @Override
    public synchronized List<StoredContact> allContacts() {
        // Reads every contacts row in the table's natural order, with no sorting.
        List<StoredContact> out = new ArrayList<>();
        try (Cursor c = db().query("contacts",
            new String[] { "address", "identity", "verified", "key_changed", "awaiting_confirmation", "updated_at" },
            null, null, null, null, null)) {
            while (c.moveToNext()) {
                out.add(new StoredContact(
                    c.getString(0), c.getBlob(1), c.getInt(2) != 0, c.getInt(3) != 0, c.getInt(4) != 0, c.getLong(5)));
            }
        }
        return out;
    }

    public synchronized void putContact(String address, byte[] identity, boolean verified, boolean keyChanged) {
        // Shorthand that stores the contact as not awaiting confirmation.
        putContact(address, identity, verified, keyChanged, false);
    }

    @Override
    public synchronized void putContact(String address, byte[] identity, boolean verified, boolean keyChanged, boolean awaitingConfirmation) {
        // With CONFLICT_REPLACE an existing row for the address is replaced as a whole. Columns
        // not set here, such as plain_streak, are not carried over from the old row.
        ContentValues v = new ContentValues();
        v.put("address", address);
        v.put("identity", identity);
        v.put("verified", verified ? 1 : 0);
        v.put("key_changed", keyChanged ? 1 : 0);
        v.put("awaiting_confirmation", awaitingConfirmation ? 1 : 0);
        // updated_at is stamped from the device clock on every write, not taken from the caller.
        v.put("updated_at", System.currentTimeMillis());
        db().insertWithOnConflict("contacts", null, v, SQLiteDatabase.CONFLICT_REPLACE);
    }

    /**
     * Marks the contact as verified and clears its key-changed and awaiting-confirmation flags.
     */
    @Override
    public synchronized void setVerified(String address) {
        // Updates nothing when no contact row exists for the address; it does not create one.
        ContentValues v = new ContentValues();
        v.put("verified", 1);
        v.put("key_changed", 0);
        v.put("awaiting_confirmation", 0);
        db().update("contacts", v, "address = ?", new String[] { address });
    }

    @Override
    public synchronized int plainStreak(String address) {
        try (Cursor c = db().query("contacts", new String[] { "plain_streak" },
            "address = ?", new String[] { address }, null, null, null)) {
            // A missing contact reads as a streak of 0.
            return c.moveToFirst() ? c.getInt(0) : 0;
        }
    }

    @Override
    public synchronized void setPlainStreak(String address, int streak) {
        // Only updates an existing contact row. For an unknown address nothing is stored, and
        // plainStreak keeps returning 0.
        ContentValues v = new ContentValues();
        v.put("plain_streak", streak);
        db().update("contacts", v, "address = ?", new String[] { address });
    }

    public synchronized void markUnencryptedWarning(long smsId) {
        // Looks up the message date from the SMS provider before storing the warning.
        markUnencryptedWarning(smsId, SmsRepository.dateOf(context, smsId));
    }

    /**
     * Records a warning for an unencrypted message. {@code smsDate} ties the entry to the message,
     * since SMS ids can be reused; it is null when the date is not known yet.
     */
    synchronized void markUnencryptedWarning(long smsId, Long smsDate) {
        ContentValues v = new ContentValues();
        v.put("sms_id", smsId);
        // A null smsDate is stored as SQL NULL. fillMissingDates later picks such rows up by
        // searching for sms_date IS NULL.
        v.put("sms_date", smsDate);
        db().insertWithOnConflict("unencrypted_warnings", null, v, SQLiteDatabase.CONFLICT_REPLACE);
    }

    /**
     * Dates entries lacking one from the provider and drops those that no longer belong to their
     * message.
     */
    public void fillMissingDates() {
        // Without READ_SMS the provider cannot be asked for dates, so both tables are left exactly
        // as they are.
        if (context.checkSelfPermission(Manifest.permission.READ_SMS) != PackageManager.PERMISSION_GRANTED) { return; }
        // Handles the two tables one after the other, each with its own read, lookup and write
        // phase.
        for (String table : new String[]{ "secure_bodies", "unencrypted_warnings" }) {
            List<Long> dateless = new ArrayList<>();
            synchronized (this) {
                // Only ids are collected under the lock; the lock is released before the slower
                // provider lookup.
                try (Cursor c = db().query(table, new String[]{ "sms_id" }, "sms_date IS NULL", null, null, null, null)) {
                    while (c.moveToNext()) { dateless.add(c.getLong(0)); }
                }
            }
            // A table with no dateless rows needs no provider query.
            if (dateless.isEmpty()) { continue; }
            Map<Long, Long> dates = SmsRepository.datesOf(context, dateless);
            // Returning here, rather than continuing, also skips the second table for this run.
            if (dates == null) { return; } // provider unreadable this run: touch nothing
            // The provider is read outside the lock, writes happen inside it. Only entries still
            // dateless are stamped, so a write that interleaved during the reads is not overwritten.
            Map<Long, Long> stamp = new HashMap<>();
            List<Long> drop = new ArrayList<>();
            // RowDates.split sorts each dateless id either into stamp, paired with a date to
            // write, or into drop for deletion.
            RowDates.split(dateless, dates, stamp, drop);
            synchronized (this) {
                SQLiteDatabase db = db();
                // All date stamps for one table commit together. If any update throws, none of
                // them are kept.
                db.beginTransaction();
                try {
                    for (Map.Entry<Long, Long> e : stamp.entrySet()) {
                        ContentValues v = new ContentValues();
                        v.put("sms_date", e.getValue());
                        // The IS NULL condition makes the update a no-op for a row that another
                        // writer dated after the ids were read.
                        db.update(table, v, "sms_id = ? AND sms_date IS NULL",
                            new String[]{ String.valueOf(e.getKey()) });
                    }
                    db.setTransactionSuccessful();
                } finally {
                    db.endTransaction();
                }
                // Drops for secure_bodies go through deleteBodies, so their voice notes,
                // attachments and timer marks are removed too. Only entries still dateless go.
                for (Long id : drop) {
                    // delete returns the number of rows removed, so the cleanup of related tables
                    // runs only when a body row was really deleted here.
                    if (db.delete(table, "sms_id = ? AND sms_date IS NULL", new String[]{ String.valueOf(id) }) > 0
                        && table.equals("secure_bodies")) { deleteBodies(java.util.Collections.singletonList(id)); }
                }
            }
        }
    }

    /**
     * present maps each SMS id the caller knows about to its current provider date. Only warnings
     * for those ids are read, and each one is checked against that date.
     */
    public synchronized Set<Long> unencryptedWarnings(Map<Long, Long> present) {
        Set<Long> read = new HashSet<>();
        List<Long> stale = new ArrayList<>();
        // The callback runs while forEachIn holds the cursor open, so it only collects ids.
        // Deletion waits until the cursor is closed.
        forEachIn("unencrypted_warnings", new String[]{ "sms_id", "sms_date" }, present.keySet(), c -> {
            long id = c.getLong(0);
            // A NULL sms_date is passed to RowDates.belongs as null rather than being read as 0.
            Long date = c.isNull(1) ? null : c.getLong(1);
            if (RowDates.belongs(date, present.get(id))) {
                read.add(id);
            } else {
                // No longer belongs to the message under this id: removed below.
                stale.add(id);
            }
        });
        // Runs after all chunks are read, so stale rows are removed outside any open cursor.
        deleteUnencryptedWarnings(stale);
        return read;
    }

    /**
     * Caps the number of bound parameters in one IN clause. SQLite limits how many host parameters
     * a single statement may have.
     */
    private static final int IN_CHUNK = 500;

    /**
     * Runs one query per chunk of at most IN_CHUNK ids. For example, 1200 ids give queries for
     * positions 0–499, 500–999 and 1000–1199. An empty collection runs no query at all.
     */
    private void forEachIn(String table, String[] columns, Collection<Long> ids, Consumer<Cursor> visitor) {
        List<Long> all = new ArrayList<>(ids);
        for (int from = 0; from < all.size(); from += IN_CHUNK) {
            // subList is a view into the copied list, and all is never modified, so the view stays
            // valid.
            List<Long> chunk = all.subList(from, Math.min(all.size(), from + IN_CHUNK));
            StringBuilder marks = new StringBuilder();
            String[] args = new String[chunk.size()];
            for (int i = 0; i < chunk.size(); i++) {
                // Builds one placeholder per id, e.g. "?,?,?" for three ids, so the ids are bound
                // as arguments and not spliced into the SQL.
                marks.append(i == 0 ? "?" : ",?");
                args[i] = String.valueOf(chunk.get(i));
            }
            try (Cursor c = db().query(table, columns, "sms_id IN (" + marks + ")", args, null, null, null)) {
                // The visitor gets the live cursor positioned on each row. It must read what it
                // needs during the call, because the cursor closes after the chunk.
                while (c.moveToNext()) { visitor.accept(c); }
            }
        }
    }

    public synchronized void deleteUnencryptedWarnings(Collection<Long> smsIds) {
        // Issues one delete per id without a surrounding transaction. Ids that have no warning are
        // simply no-ops.
        for (Long id : smsIds) {
            db().delete("unencrypted_warnings", "sms_id = ?", new String[] { String.valueOf(id) });
        }
    }

    @Override
    public synchronized void deleteContact(String address) {
        // Removes only the contacts row. Sessions, handshakes and other data kept under the
        // address are left in their own tables.
        db().delete("contacts", "address = ?", new String[] { address });
    }

    @Override
    public synchronized Set<String> knownAddresses() {
        Set<String> out = new HashSet<>();
        // Collects the distinct addresses of all four tables into one set, so an address found in
        // several tables appears once.
        for (String table : new String[]{ "contacts", "sessions", "handshakes", "other_numbers" }) {
            try (Cursor c = db().query(true, table, new String[] { "address" }, null, null, null, null, null, null)) {
                while (c.moveToNext()) { out.add(c.getString(0)); }
            }
        }
        return out;
    }

    @Override
    public synchronized OtherNumber otherNumber(String address) {
        // Rows come back newest last_seen first, so if several rows match, the most recently seen
        // one is returned.
        List<OtherNumber> row = otherNumbersWhere("address = ?", address);
        return row.isEmpty() ? null : row.get(0);
    }

    @Override
    public synchronized List<OtherNumber> otherNumbers(String contact) {
        return otherNumbersWhere("contact = ?", contact);
    }

    /**
     * Shared query for both lookups. clause must contain exactly one placeholder, filled with arg,
     * and results are ordered by last_seen descending.
     */
    private List<OtherNumber> otherNumbersWhere(String clause, String arg) {
        List<OtherNumber> out = new ArrayList<>();
        try (Cursor c = db().query("other_numbers",
            new String[] { "address", "contact", "state", "first_seen", "last_seen" },
            clause, new String[] { arg }, null, null, "last_seen DESC")) {
            while (c.moveToNext()) {
                out.add(new OtherNumber(c.getString(0), c.getString(1),
                    OtherNumber.State.of(c.getInt(2)), c.getLong(3), c.getLong(4)));
            }
        }
        return out;
    }

    @Override
    public synchronized void putOtherNumber(String address, String contact, OtherNumber.State state, long now) {
        ContentValues v = new ContentValues();
        v.put("contact", contact);
        v.put("state", state.code);
        v.put("last_seen", now);
        // Tries an update first. first_seen is only set on the insert path, so an existing row
        // keeps the time it was first seen while last_seen moves forward.
        if (db().update("other_numbers", v, "address = ?", new String[] { address }) == 0) {
            v.put("address", address);
            v.put("first_seen", now);
            // insertOrThrow raises an SQLException if the insert fails, instead of returning -1 as
            // insert does.
            db().insertOrThrow("other_numbers", null, v);
        }
    }

    @Override
    public synchronized void deleteOtherNumber(String address) {
        db().delete("other_numbers", "address = ?", new String[] { address });
    }

    @Override
    public synchronized void keepForNewer(long smsId) {
        ContentValues v = new ContentValues();
        v.put("sms_id", smsId);
        // CONFLICT_IGNORE leaves an existing row in place, so repeated calls for the same id do
        // not fail.
        db().insertWithOnConflict("kept_for_newer", null, v, SQLiteDatabase.CONFLICT_IGNORE);
    }

    @Override
    public synchronized List<Long> keptForNewer() {
        List<Long> out = new ArrayList<>();
        // Returned without ordering.
        try (Cursor c = db().query("kept_for_newer", new String[] { "sms_id" }, null, null, null, null, null)) {
            while (c.moveToNext()) { out.add(c.getLong(0)); }
        }
        return out;
    }

    @Override
    public synchronized void doneWithNewer(long smsId) {
        db().delete("kept_for_newer", "sms_id = ?", new String[] { String.valueOf(smsId) });
    }

    @Override
    public synchronized void rememberDecrypted(byte[] hash, long at) {
        ContentValues v = new ContentValues();
        v.put("hash", hash);
        v.put("at", at);
        // Replacing an existing row refreshes its at time, which decides when prune removes it.
        db().insertWithOnConflict("decrypted", null, v, SQLiteDatabase.CONFLICT_REPLACE);
    }

    @Override
    public synchronized boolean wasDecrypted(byte[] hash) {
        // Builds an uppercase hex string because SQLite's hex() returns uppercase digits. For
        // example, bytes 0x0a and 0xff become "0AFF" and match hex(hash) for the same blob.
        StringBuilder hex = new StringBuilder();
        for (byte b : hash) { hex.append(String.format("%02X", b & 0xFF)); }
        try (Cursor c = db().rawQuery("SELECT 1 FROM decrypted WHERE hex(hash) = ?", new String[] { hex.toString() })) {
            return c.moveToFirst();
        }
    }

    @Override
    public synchronized Session session(String address) throws Exception {
        try (Cursor c = db().query("sessions", new String[] { "state" },
            "address = ?", new String[] { address }, null, null, null)) {
            // Returns null when no session is stored. Errors from opening or deserializing the
            // blob are thrown to the caller.
            if (!c.moveToFirst()) { return null; }
            // The label must match the "session:" + address used in putSession, or the stored blob
            // will not open.
            return Session.deserialize(LocalCrypto.open(context, "session:" + address, c.getBlob(0)));
        }
    }

    @Override
    public synchronized boolean hasSession(String address) {
        // Checks that a row exists without opening its blob, so it does not throw.
        try (Cursor c = db().query("sessions", new String[] { "address" },
            "address = ?", new String[] { address }, null, null, null)) {
            return c.moveToFirst();
        }
    }

    @Override
    public synchronized void putSession(String address, Session session) throws Exception {
        ContentValues v = new ContentValues();
        v.put("address", address);
        // The session is serialized and then sealed under a label tied to its address, so the blob
        // only opens under the same address.
        v.put("state", LocalCrypto.seal(context, "session:" + address, session.serialize()));
        v.put("updated_at", System.currentTimeMillis());
        db().insertWithOnConflict("sessions", null, v, SQLiteDatabase.CONFLICT_REPLACE);
    }

    @Override
    public synchronized void deleteSession(String address) {
        db().delete("sessions", "address = ?", new String[] { address });
    }

    @Override
    public synchronized byte[] handshake(String address, int direction) throws Exception {
        // At most one handshake is kept per address and direction. The blob is opened with the
        // same label that putHandshake used.
        try (Cursor c = db().query("handshakes", new String[] { "data" },
            "address = ? AND direction = ?", new String[] { address, String.valueOf(direction) }, null, null, null)) {
            return c.moveToFirst() ? LocalCrypto.open(context, label(address, direction), c.getBlob(0)) : null;
        }
    }

    @Override
    public synchronized boolean hasHandshake(String address, int direction) {
        try (Cursor c = db().query("handshakes", new String[] { "address" },
            "address = ? AND direction = ?", new String[] { address, String.valueOf(direction) }, null, null, null)) {
            return c.moveToFirst();
        }
    }

    @Override
    public synchronized void putHandshake(String address, int direction, byte[] firstMessage) throws Exception {
        ContentValues v = new ContentValues();
        v.put("address", address);
        v.put("direction", direction);
        v.put("data", LocalCrypto.seal(context, label(address, direction), firstMessage));
        v.put("created_at", System.currentTimeMillis());
        db().insertWithOnConflict("handshakes", null, v, SQLiteDatabase.CONFLICT_REPLACE);
    }

    @Override
    public synchronized void deleteHandshake(String address, int direction) {
        db().delete("handshakes", "address = ? AND direction = ?",
            new String[] { address, String.valueOf(direction) });
    }

    /**
     * Builds the label for one handshake. For example, direction 1 and address "A" give
     * "handshake:1:A".
     */
    private static String label(String address, int direction) {
        return "handshake:" + direction + ":" + address;
    }

    @Override
    public synchronized byte[] addChunk(String address, Frames.Frame frame) {
        // The partial record, the chunk and any completion cleanup all happen in one transaction,
        // so a failure leaves none of them behind.
        SQLiteDatabase db = db();
        db.beginTransaction();
        try {
            ContentValues p = new ContentValues();
            p.put("address", address);
            p.put("msg_id", frame.messageId);
            p.put("type", frame.type);
            p.put("total", frame.total);
            p.put("first_seen", System.currentTimeMillis());
            // If a partials row for the message already exists and conflicts, it is kept as it is.
            // Its first_seen, type and total then come from the earliest frame.
            db.insertWithOnConflict("partials", null, p, SQLiteDatabase.CONFLICT_IGNORE);

            ContentValues ch = new ContentValues();
            ch.put("address", address);
            ch.put("msg_id", frame.messageId);
            ch.put("idx", frame.index);
            ch.put("data", frame.payload);
            // A repeated index replaces the earlier payload, so a resent chunk does not count
            // twice.
            db.insertWithOnConflict("chunks", null, ch, SQLiteDatabase.CONFLICT_REPLACE);

            String[] key = new String[] { address, String.valueOf(frame.messageId) };
            int have = 0;
            ByteArrayOutputStream assembled = new ByteArrayOutputStream();
            try (Cursor c = db.query("chunks", new String[] { "idx", "data" },
                "address = ? AND msg_id = ?", key, null, null, "idx ASC")) {
                // Counts only consecutive indexes starting at 0 and stops at the first gap. With
                // total 3 and indexes 0 and 2 stored, have ends at 1, so nothing is returned yet.
                while (c.moveToNext() && c.getInt(0) == have) {
                    byte[] part = c.getBlob(1);
                    assembled.write(part, 0, part.length);
                    have++;
                }
            }
            byte[] complete = null;
            // When all indexes are present, the stored chunks and the partial are deleted and the
            // payloads are returned joined in index order. Otherwise the method returns null.
            if (have == frame.total) {
                db.delete("chunks", "address = ? AND msg_id = ?", key);
                db.delete("partials", "address = ? AND msg_id = ?", key);
                complete = assembled.toByteArray();
            }
            db.setTransactionSuccessful();
            return complete;
        } finally {
            db.endTransaction();
        }
    }

    @Override
    public synchronized int[] partialShape(String address, int messageId) {
        try (Cursor c = db().query("partials", new String[] { "type", "total" },
            "address = ? AND msg_id = ?", new String[] { address, String.valueOf(messageId) }, null, null, null)) {
            // Returns {type, total} for a message being assembled, or null if no partial is
            // recorded.
            return c.moveToFirst() ? new int[]{ c.getInt(0), c.getInt(1) } : null;
        }
    }

    /** Request count that marks a partial as no longer awaited. */
    private static final int STOPPED = 1000000;

    @Override
    public synchronized List<Partial> partialsNeedingResend(long seenBefore, long requestedBefore, int maxRequests) {
        List<Partial> out = new ArrayList<>();
        try (Cursor c = db().query("partials", new String[] { "address", "msg_id", "total" },
            "first_seen < ? AND last_request < ? AND requests < ?",
            new String[] { String.valueOf(seenBefore), String.valueOf(requestedBefore), String.valueOf(maxRequests) }, null, null, null)) {
            while (c.moveToNext()) {
                String address = c.getString(0);
                int messageId = c.getInt(1);
                int total = c.getInt(2);
                // Marks which indexes are stored. Indexes at or beyond total are ignored. For
                // example, total 4 with indexes 0 and 2 stored gives missing [1, 3].
                boolean[] have = new boolean[total];
                try (Cursor ch = db().query("chunks", new String[] { "idx" },
                    "address = ? AND msg_id = ?", new String[] { address, String.valueOf(messageId) }, null, null, null)) {
                    while (ch.moveToNext()) {
                        int index = ch.getInt(0);
                        if (index < total) { have[index] = true; }
                    }
                }
                List<Integer> missing = new ArrayList<>();
                for (int i = 0; i < total; i++) {
                    if (!have[i]) { missing.add(i); }
                }
                // A partial with no missing index is left out of the result.
                if (!missing.isEmpty()) { out.add(new Partial(address, messageId, missing)); }
            }
        }
        return out;
    }

    @Override
    public synchronized void markResendRequested(String address, int messageId) {
        // Stamps the request time and adds one to the counter. partialsNeedingResend compares both
        // values against its limits.
        db().execSQL(
            "UPDATE partials SET last_request = ?, requests = requests + 1 WHERE address = ? AND msg_id = ?",
            new Object[] { System.currentTimeMillis(), address, messageId });
    }

    @Override
    public synchronized void saveSentFrames(String address, int messageId, List<String> frames) {
        SQLiteDatabase db = db();
        db.beginTransaction();
        try {
            long now = System.currentTimeMillis();
            // Each frame is stored under its position in the list. Every frame in the call shares
            // one sent_at, and resending the same message replaces the earlier rows.
            for (int i = 0; i < frames.size(); i++) {
                ContentValues v = new ContentValues();
                v.put("address", address);
                v.put("msg_id", messageId);
                v.put("idx", i);
                v.put("frame", frames.get(i));
                v.put("sent_at", now);
                db.insertWithOnConflict("sent_frames", null, v, SQLiteDatabase.CONFLICT_REPLACE);
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    @Override
    public synchronized int sentPiecesSince(String address, long at) {
        // Counts stored frames for the address sent at or after at; the lower bound is inclusive.
        try (Cursor c = db().rawQuery(
            "SELECT count(*) FROM sent_frames WHERE address = ? AND sent_at >= ?",
            new String[] { address, String.valueOf(at) })) {
            return c.moveToFirst() ? c.getInt(0) : 0;
        }
    }

    @Override
    public synchronized List<Resend> sentFramesForResend(String address, int messageId, List<Integer> indexes, int maxResends) {
        List<Resend> out = new ArrayList<>();
        // For each requested index, the frame is skipped if it was never stored or has already
        // been resent maxResends times.
        for (int i : indexes) {
            String[] key = new String[] { address, String.valueOf(messageId), String.valueOf(i) };
            try (Cursor c = db().query("sent_frames", new String[] { "frame", "resends" },
                "address = ? AND msg_id = ? AND idx = ?", key, null, null, null)) {
                if (!c.moveToFirst()) { continue; }
                if (c.getInt(1) >= maxResends) { continue; }
                // The count in Resend is the number of resends including this one. With maxResends
                // 2: the first call returns 1, the second 2, and the third skips the frame.
                out.add(new Resend(c.getString(0), c.getInt(1) + 1));
            }
            // Only reached for frames added to the result, so the stored counter matches what was
            // returned.
            db().execSQL("UPDATE sent_frames SET resends = resends + 1 WHERE address = ? AND msg_id = ? AND idx = ?", key);
        }
        return out;
    }

    @Override
    public synchronized void recordAutomatic(String address, String kind, int sms) {
        ContentValues v = new ContentValues();
        v.put("address", address);
        v.put("kind", kind);
        v.put("sms", sms);
        v.put("at", System.currentTimeMillis());
        // Each send is logged as its own row with the number of SMS it used. automaticSince adds
        // these up.
        db().insert("automatic_sends", null, v);
    }

    @Override
    public synchronized int automaticSince(String address, String kind, long since) {
        // With kind null every kind is counted. Otherwise only rows of that kind are counted.
        String clause = "address = ? AND at >= ?" + (kind != null ? " AND kind = ?" : "");
        String[] args = kind != null
            ? new String[] { address, String.valueOf(since), kind }
            : new String[] { address, String.valueOf(since) };
        // SUM over no rows is NULL, and COALESCE turns that into 0.
        try (Cursor c = db().rawQuery("SELECT COALESCE(SUM(sms), 0) FROM automatic_sends WHERE " + clause, args)) {
            return c.moveToFirst() ? c.getInt(0) : 0;
        }
    }

    @Override
    public synchronized long queueAutomatic(String address, String kind, byte[] content, int sms) {
        ContentValues v = new ContentValues();
        v.put("address", address);
        v.put("kind", kind);
        v.put("params", content);
        v.put("sms", sms);
        v.put("created_at", System.currentTimeMillis());
        // Returns the new row id, which takeAutomatic uses later. SQLiteDatabase.insert returns -1
        // when the insert fails.
        return db().insert("automatic_queue", null, v);
    }

    @Override
    public synchronized List<PendingAutomatic> pendingAutomatic() {
        List<PendingAutomatic> out = new ArrayList<>();
        // Ordered by id ascending, so entries come out in the order they were queued.
        try (Cursor c = db().query("automatic_queue",
            new String[] { "id", "address", "kind", "params", "sms", "created_at" },
            null, null, null, null, "id ASC")) {
            while (c.moveToNext()) {
                out.add(new PendingAutomatic(c.getLong(0), c.getString(1), c.getString(2),
                    c.getBlob(3), c.getInt(4), c.getLong(5)));
            }
        }
        return out;
    }

    @Override
    public synchronized PendingAutomatic takeAutomatic(long id) {
        PendingAutomatic found = null;
        // Loads the whole queue and picks the entry with the matching id.
        for (PendingAutomatic next : pendingAutomatic()) {
            if (next.id == id) { found = next; }
        }
        if (found != null) {
            // The row is deleted only when it was found. An unknown id deletes nothing and returns
            // null.
            db().delete("automatic_queue", "id = ?", new String[] { String.valueOf(id) });
        }
        return found;
    }

    @Override
    public synchronized void prune(long olderThan, long deliveredOlderThan) {
        SQLiteDatabase db = db();
        // Chunks of old partials are deleted before the partials themselves. This order matters:
        // once a partial is gone, the EXISTS test can no longer find the chunks that belong to it.
        db.execSQL(
            "DELETE FROM chunks WHERE EXISTS (SELECT 1 FROM partials p WHERE p.address = chunks.address AND p.msg_id = chunks.msg_id AND p.first_seen < ?)",
            new Object[] { olderThan });
        db.delete("partials", "first_seen < ?", new String[] { String.valueOf(olderThan) });
        // Sent frames use their own cutoff, deliveredOlderThan. Every other table here uses
        // olderThan.
        db.delete("sent_frames", "sent_at < ?", new String[] { String.valueOf(deliveredOlderThan) });
        db.delete("in_person_codes", "at < ?", new String[] { String.valueOf(olderThan) });
        db.delete("automatic_sends", "at < ?", new String[] { String.valueOf(olderThan) });
        db.delete("automatic_queue", "created_at < ?", new String[] { String.valueOf(olderThan) });
        db.delete("decrypted", "at < ?", new String[] { String.valueOf(olderThan) });
    }

    @Override
    public synchronized List<Arriving> arriving(String address) {
        List<Arriving> out = new ArrayList<>();
        // The literal 1000000 equals STOPPED, so partials the user stopped waiting for are left
        // out. Newest first_seen comes first.
        try (Cursor c = db().rawQuery(
            "SELECT p.msg_id, p.type, p.total, p.requests, p.first_seen, "
                + "(SELECT count(*) FROM chunks c WHERE c.address = p.address AND c.msg_id = p.msg_id) "
                + "FROM partials p WHERE p.address = ? AND p.requests < 1000000"
                + " ORDER BY p.first_seen DESC",
            new String[] { address })) {
            while (c.moveToNext()) {
                // The chunk count in column 5 is passed third, after type and before total, to
                // match the Arriving constructor's argument order.
                out.add(new Arriving(c.getInt(0), c.getInt(1), c.getInt(5), c.getInt(2),
                    c.getInt(3), c.getLong(4)));
            }
        }
        return out;
    }

    @Override
    public synchronized List<Partial> waiting(String address) {
        List<Partial> out = new ArrayList<>();
        // Unlike partialsNeedingResend, there is no time or request-count filter here. Only
        // stopped partials are excluded.
        try (Cursor c = db().query("partials", new String[] { "msg_id", "total" },
            "address = ? AND requests < ?", new String[] { address, String.valueOf(STOPPED) }, null, null, null)) {
            while (c.moveToNext()) {
                int messageId = c.getInt(0);
                int total = c.getInt(1);
                boolean[] have = new boolean[total];
                try (Cursor ch = db().query("chunks", new String[] { "idx" },
                    "address = ? AND msg_id = ?", new String[] { address, String.valueOf(messageId) }, null, null, null)) {
                    while (ch.moveToNext()) {
                        // Indexes at or beyond total are ignored, so a stray chunk cannot overflow
                        // the array.
                        if (ch.getInt(0) < total) { have[ch.getInt(0)] = true; }
                    }
                }
                List<Integer> missing = new ArrayList<>();
                for (int i = 0; i < total; i++) {
                    if (!have[i]) { missing.add(i); }
                }
                if (!missing.isEmpty()) { out.add(new Partial(address, messageId, missing)); }
            }
        }
        return out;
    }

    @Override
    public synchronized int availableForResend(String address, int messageId, List<Integer> indexes) {
        int available = 0;
        // Counts how many of the requested indexes still have a stored sent frame. prune may have
        // removed older ones.
        for (int index : indexes) {
            try (Cursor c = db().query("sent_frames", new String[] { "idx" },
                "address = ? AND msg_id = ? AND idx = ?",
                new String[] { address, String.valueOf(messageId), String.valueOf(index) }, null, null, null)) {
                if (c.moveToFirst()) { available++; }
            }
        }
        return available;
    }

    @Override
    public synchronized void stopWaiting(String address) {
        // Setting requests to STOPPED removes all of the address's partials from arriving, waiting
        // and resend selection without deleting their chunks.
        db().execSQL("UPDATE partials SET requests = ? WHERE address = ?",
            new Object[] { STOPPED, address });
    }

    public synchronized int partDelivered(long smsId) {
        SQLiteDatabase db = db();
        // Creates a row at 0 if none exists, then adds one. The first call for an id returns 1 and
        // the second returns 2.
        db.execSQL("INSERT OR IGNORE INTO deliveries (sms_id, delivered) VALUES (?, 0)", new Object[] { smsId });
        db.execSQL("UPDATE deliveries SET delivered = delivered + 1 WHERE sms_id = ?", new Object[] { smsId });
        try (Cursor c = db.rawQuery("SELECT delivered FROM deliveries WHERE sms_id = ?", new String[] { String.valueOf(smsId) })) {
            return c.moveToFirst() ? c.getInt(0) : 0;
        }
    }

    /**
     * Runs work inside one database transaction while holding the store's lock. Other synchronized
     * methods called from work re-enter the same lock on this thread. If work throws, success is
     * never marked and its writes roll back.
     */
    @Override
    public synchronized <T, X extends Exception> T transaction(Work<T, X> work) throws X {
        SQLiteDatabase db = db();
        db.beginTransaction();
        try {
            T out = work.run();
            db.setTransactionSuccessful();
            return out;
        } finally {
            db.endTransaction();
        }
    }

    @Override
    public synchronized void putCode(String address, int direction, int sim, byte[] encrypted, long at) {
        SQLiteDatabase db = db();
        db.beginTransaction();
        try {
            // Earlier codes for the address are cleared except for incoming ones.
            if (direction != INCOMING) { deleteCode(address, direction); }
            ContentValues v = new ContentValues();
            v.put("address", address);
            v.put("direction", direction);
            v.put("sim", sim);
            v.put("code", encrypted);
            v.put("at", at);
            // For incoming codes, earlier rows stay unless this insert conflicts with one and
            // replaces it.
            db.insertWithOnConflict("in_person_codes", null, v, SQLiteDatabase.CONFLICT_REPLACE);
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    @Override
    public synchronized byte[] code(String address, int direction, long since) {
        // Returns the newest code for the address and direction recorded at or after since, or
        // null.
        try (Cursor c = db().query("in_person_codes", new String[] { "code" },
            "address = ? AND direction = ? AND at >= ?",
            new String[] { address, String.valueOf(direction), String.valueOf(since) }, null, null, "at DESC", "1")) {
            return c.moveToFirst() ? c.getBlob(0) : null;
        }
    }

    @Override
    public synchronized byte[] code(String address, int direction, int sim, long at) {
        // This overload also filters on sim, applies no ordering and returns the first matching
        // row.
        try (Cursor c = db().query("in_person_codes", new String[] { "code" },
            "address = ? AND direction = ? AND sim = ? AND at >= ?",
            new String[] { address, String.valueOf(direction), String.valueOf(sim), String.valueOf(at) },
            null, null, null)) {
            return c.moveToFirst() ? c.getBlob(0) : null;
        }
    }

    @Override
    public synchronized Integer codeSim(String address, int direction, long since) {
        // Returns the sim of the newest matching code. It comes back boxed so that "no code" can
        // be null.
        try (Cursor c = db().query("in_person_codes", new String[] { "sim" },
            "address = ? AND direction = ? AND at >= ?",
            new String[] { address, String.valueOf(direction), String.valueOf(since) }, null, null, "at DESC", "1")) {
            return c.moveToFirst() ? c.getInt(0) : null;
        }
    }

    @Override
    public synchronized void setCodeSim(String address, int direction, int sim) {
        ContentValues v = new ContentValues();
        v.put("sim", sim);
        // Changes the sim on every code row for the address and direction, not just the newest.
        db().update("in_person_codes", v, "address = ? AND direction = ?",
            new String[] { address, String.valueOf(direction) });
    }

    @Override
    public synchronized void deleteCode(String address, int direction) {
        db().delete("in_person_codes", "address = ? AND direction = ?",
            new String[] { address, String.valueOf(direction) });
    }

    @Override
    public synchronized String latestIncomingCode(long since) {
        // Address of the most recent incoming code at or after since, across all addresses.
        try (Cursor c = db().query("in_person_codes", new String[] { "address" },
            "direction = ? AND at >= ?",
            new String[] { String.valueOf(INCOMING), String.valueOf(since) }, null, null, "at DESC", "1")) {
            return c.moveToFirst() ? c.getString(0) : null;
        }
    }

    @Override
    public synchronized boolean hasAnyOutgoingHandshake() {
        // LIMIT 1 suffices because only the existence of a row matters.
        try (Cursor c = db().query("handshakes", new String[] { "address" },
            "direction = ?", new String[] { String.valueOf(OUTGOING) }, null, null, null, "1")) {
            return c.moveToFirst();
        }
    }

    @Override
    public synchronized void putBody(long smsId, String plaintext) throws Exception {
        // Looks up the message date from the SMS provider so the stored body can be matched to its
        // message later.
        putBody(smsId, plaintext, SmsRepository.dateOf(context, smsId));
    }

    synchronized void putBody(long smsId, String plaintext, Long smsDate) throws Exception {
        ContentValues v = new ContentValues();
        v.put("sms_id", smsId);
        // Sealed under "body:" + smsId. bodies opens it with the same label, so a blob only opens
        // under the id it was stored for.
        v.put("body", LocalCrypto.seal(context, "body:" + smsId, plaintext.getBytes(StandardCharsets.UTF_8)));
        v.put("sms_date", smsDate);
        db().insertWithOnConflict("secure_bodies", null, v, SQLiteDatabase.CONFLICT_REPLACE);
    }

    @Override
    public synchronized void putAttachment(long smsId, byte[] jpeg) throws Exception {
        ContentValues v = new ContentValues();
        v.put("sms_id", smsId);
        // Attachments are sealed per SMS id with the "attachment:" prefix and have no date column.
        v.put("data", LocalCrypto.seal(context, "attachment:" + smsId, jpeg));
        db().insertWithOnConflict("attachments", null, v, SQLiteDatabase.CONFLICT_REPLACE);
    }

    @Override
    public synchronized byte[] attachment(long smsId) throws Exception {
        try (Cursor c = db().query("attachments", new String[] { "data" },
            "sms_id = ?", new String[] { String.valueOf(smsId) }, null, null, null)) {
            // Returns null when nothing is stored. Errors from opening the blob are thrown to the
            // caller.
            return c.moveToFirst()
                ? LocalCrypto.open(context, "attachment:" + smsId, c.getBlob(0)) : null;
        }
    }

    public synchronized Map<Long, byte[]> attachments(Collection<Long> smsIds) {
        Map<Long, byte[]> out = new HashMap<>();
        // Ids with no stored attachment, or with one that fails to open, are simply absent from
        // the map.
        for (long id : smsIds) {
            try {
                byte[] jpeg = attachment(id);
                if (jpeg != null) { out.put(id, jpeg); }
            } catch (Exception ignored) {
                // An unreadable attachment is skipped.
            }
        }
        return out;
    }

    @Override
    public synchronized void putVoice(long smsId, byte[] clip) throws Exception {
        ContentValues v = new ContentValues();
        v.put("sms_id", smsId);
        // Voice clips are sealed per SMS id under the "voice:" prefix.
        v.put("note", LocalCrypto.seal(context, "voice:" + smsId, clip));
        db().insertWithOnConflict("voice_notes", null, v, SQLiteDatabase.CONFLICT_REPLACE);
    }

    @Override
    public synchronized byte[] voice(long smsId) throws Exception {
        try (Cursor c = db().query("voice_notes", new String[] { "note" },
            "sms_id = ?", new String[] { String.valueOf(smsId) }, null, null, null)) {
            return c.moveToFirst()
                ? LocalCrypto.open(context, "voice:" + smsId, c.getBlob(0)) : null;
        }
    }

    public synchronized Set<Long> voiceIds(Collection<Long> smsIds) {
        Set<Long> out = new HashSet<>();
        for (long id : smsIds) {
            // Checks for a voice note with one query per id and opens none of them, so it cannot
            // fail on an unreadable blob.
            try (Cursor c = db().query("voice_notes", new String[] { "sms_id" },
                "sms_id = ?", new String[] { String.valueOf(id) }, null, null, null)) {
                if (c.moveToFirst()) { out.add(id); }
            }
        }
        return out;
    }

    /** Removes one secure copy. */
    public synchronized void deleteBody(long smsId) {
        // Goes through deleteBodies so the related voice note, attachment and timer mark are
        // removed too.
        deleteBodies(java.util.Collections.singletonList(smsId));
    }

    /**
     * Removes the secure bodies, voice notes, attachments and timer marks of the given messages.
     */
    public synchronized void deleteBodies(Collection<Long> smsIds) {
        SQLiteDatabase db = db();
        db.beginTransaction();
        // All four deletes for every id run in one transaction, so either everything for the given
        // ids goes or nothing does.
        try {
            for (long id : smsIds) {
                String[] key = { String.valueOf(id) };
                db.delete("secure_bodies", "sms_id = ?", key);
                db.delete("voice_notes", "sms_id = ?", key);
                db.delete("attachments", "sms_id = ?", key);
                db.delete("timer_marks", "sms_id = ?", key);
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    /**
     * present maps the SMS ids to look up to their current provider dates. A body whose stored
     * date no longer fits its id is deleted, together with its related rows, rather than returned.
     */
    public synchronized Map<Long, String> bodies(Map<Long, Long> present) {
        Map<Long, String> out = new HashMap<>();
        List<Long> stale = new ArrayList<>();
        forEachIn("secure_bodies", new String[]{ "sms_id", "body", "sms_date" }, present.keySet(), c -> {
            long id = c.getLong(0);
            Long date = c.isNull(2) ? null : c.getLong(2);
            // RowDates.belongs gets the stored date, null if it was never set, and the provider's
            // date for the id.
            if (!RowDates.belongs(date, present.get(id))) {
                stale.add(id);
                return;
            }
            try {
                // The plaintext is decoded as UTF-8, the same charset putBody used to encode it.
                out.put(id, new String(LocalCrypto.open(context, "body:" + id, c.getBlob(1)), StandardCharsets.UTF_8));
            } catch (Exception ignored) {
                // Undecryptable entry: left out.
            }
        });
        if (!stale.isEmpty()) {
            android.util.Log.w("SecureStore",
                stale.size() + " stored text(s) belonged to deleted messages: removed");
            // Runs after forEachIn has closed its cursors, so the deletes do not touch a table
            // being read.
            deleteBodies(stale);
        }
        return out;
    }

    public synchronized List<Long> bodyIds() {
        List<Long> out = new ArrayList<>();
        // All stored body ids in ascending order, whether or not they still open.
        try (Cursor c = db().query("secure_bodies", new String[] { "sms_id" }, null, null, null, null, "sms_id ASC")) {
            while (c.moveToNext()) { out.add(c.getLong(0)); }
        }
        return out;
    }

    public synchronized void putDraft(String address, String text) throws Exception {
        ContentValues v = new ContentValues();
        v.put("address", address);
        // One draft per address. Saving again replaces the earlier draft.
        v.put("text", LocalCrypto.seal(context, "draft:" + address, text.getBytes(StandardCharsets.UTF_8)));
        v.put("updated_at", System.currentTimeMillis());
        db().insertWithOnConflict("drafts", null, v, SQLiteDatabase.CONFLICT_REPLACE);
    }

    public synchronized String draft(String address) {
        try (Cursor c = db().query("drafts", new String[] { "text" }, "address = ?", new String[] { address }, null, null, null)) {
            if (!c.moveToFirst()) { return null; }
            // Any failure, while querying or while opening the blob, makes the method return null,
            // just as when no draft exists.
            return new String(LocalCrypto.open(context, "draft:" + address, c.getBlob(0)), StandardCharsets.UTF_8);
        } catch (Exception ignored) {
            // Unreadable draft: treated as none.
            return null;
        }
    }

    public synchronized java.util.Map<String, String> drafts() {
        java.util.Map<String, String> out = new java.util.HashMap<>();
        try (Cursor c = db().query("drafts", new String[] { "address", "text" }, null, null, null, null, null)) {
            while (c.moveToNext()) {
                String address = c.getString(0);
                try {
                    // Each draft is opened under its own address label, so one bad row does not
                    // stop the rest.
                    out.put(address, new String(LocalCrypto.open(context, "draft:" + address, c.getBlob(1)), StandardCharsets.UTF_8));
                } catch (Exception ignored) {
                    // Undecryptable entry: that draft is left out.
                }
            }
        }
        return out;
    }

    public synchronized void deleteDraft(String address) {
        db().delete("drafts", "address = ?", new String[] { address });
    }

    public synchronized java.util.List<byte[]> likedSongs() {
        // Rows that fail to open are skipped.
        java.util.List<byte[]> out = new java.util.ArrayList<>();
        // Newest likes come first. id breaks ties between rows with the same liked_at.
        try (Cursor c = db().query("liked_songs", new String[] { "song" }, null, null, null, null, "liked_at DESC, id DESC")) {
            while (c.moveToNext()) {
                try { out.add(LocalCrypto.open(context, "liked-song", c.getBlob(0))); } catch (Exception ignored) { }
            }
        }
        return out;
    }

    public synchronized void likeSong(byte[] song) throws Exception {
        // Duplicates are found by comparing opened song contents, not stored blobs. If the song is
        // already liked, nothing is added and liked_at is unchanged.
        for (byte[] already : likedSongs()) { if (java.util.Arrays.equals(already, song)) { return; } }
        ContentValues v = new ContentValues();
        v.put("song", LocalCrypto.seal(context, "liked-song", song));
        v.put("liked_at", System.currentTimeMillis());
        db().insert("liked_songs", null, v);
    }

    public synchronized void unlikeSong(byte[] song) {
        // Removes every row whose decrypted song matches; rows that fail to open are left alone.
        try (Cursor c = db().query("liked_songs", new String[] { "id", "song" }, null, null, null, null, null)) {
            while (c.moveToNext()) {
                try {
                    if (java.util.Arrays.equals(LocalCrypto.open(context, "liked-song", c.getBlob(1)), song)) {
                        // Deletes run by row id while the cursor is still open over the table.
                        db().delete("liked_songs", "id = ?", new String[] { String.valueOf(c.getLong(0)) });
                    }
                } catch (Exception ignored) { }
            }
        }
    }

    /** Stores sealed game state for one address and game kind. */
    public synchronized void putGame(String address, int kind, byte[] secret) throws Exception {
        ContentValues v = new ContentValues();
        v.put("address", address);
        v.put("kind", kind);
        // The label joins kind and address, so state stored for one game kind or address only
        // opens under the same pair.
        v.put("state", LocalCrypto.seal(context, "game:" + kind + ":" + address, secret));
        v.put("updated_at", System.currentTimeMillis());
        db().insertWithOnConflict("games", null, v, SQLiteDatabase.CONFLICT_REPLACE);
    }

    public synchronized byte[] game(String address, int kind) {
        try (Cursor c = db().query("games", new String[] { "state" }, "address = ? AND kind = ?",
                new String[] { address, String.valueOf(kind) }, null, null, null)) {
            if (!c.moveToFirst()) { return null; }
            // Any query or open failure returns null, just as when no state exists.
            return LocalCrypto.open(context, "game:" + kind + ":" + address, c.getBlob(0));
        } catch (Exception ignored) {
            // Unreadable state: treated as none.
            return null;
        }
    }

    public synchronized void deleteGame(String address, int kind) {
        db().delete("games", "address = ? AND kind = ?", new String[] { address, String.valueOf(kind) });
    }

    public synchronized void deleteGames(String address) {
        // Removes the state of every game kind for the address.
        db().delete("games", "address = ?", new String[] { address });
    }

    /**
     * Timer change history as {from_ms, seconds}, in order.
     */
    @Override
    public synchronized List<long[]> timerChanges(String address) {
        // Ordered by from_ms and then rowid. Two changes with the same from_ms come back in the
        // order they were added.
        List<long[]> out = new ArrayList<>();
        try (Cursor c = db().query("timer_changes", new String[] { "from_ms", "seconds" }, "address = ?",
            new String[] { address }, null, null, "from_ms, rowid")) {
            while (c.moveToNext()) { out.add(new long[] { c.getLong(0), c.getLong(1) }); }
        }
        return out;
    }

    @Override
    public synchronized void addTimerChange(String address, long fromMs, long seconds) {
        // Append-only.
        ContentValues v = new ContentValues();
        v.put("address", address);
        v.put("from_ms", fromMs);
        v.put("seconds", seconds);
        // Each change is a new row; nothing is ever updated or deduplicated.
        db().insert("timer_changes", null, v);
    }

    /**
     * Addresses with stored timer changes.
     */
    @Override
    public synchronized java.util.Set<String> timerChats() {
        // An address stays in this set until deleteTimers removes its changes.
        java.util.Set<String> out = new java.util.HashSet<>();
        try (Cursor c = db().rawQuery("SELECT DISTINCT address FROM timer_changes", null)) {
            while (c.moveToNext()) { out.add(c.getString(0)); }
        }
        return out;
    }

    @Override
    public synchronized List<Disappearing.Proposal> timerProposals(String address, int direction) {
        List<Disappearing.Proposal> out = new ArrayList<>();
        // Oldest first by at. rowid keeps insertion order when two proposals share the same at.
        try (Cursor c = db().query("timer_proposals", new String[] { "request_id", "seconds", "at", "state" },
            "address = ? AND direction = ?", new String[] { address, String.valueOf(direction) }, null, null, "at, rowid")) {
            while (c.moveToNext()) {
                out.add(new Disappearing.Proposal(c.getInt(0), c.getLong(1), c.getLong(2), c.getInt(3)));
            }
        }
        return out;
    }

    @Override
    public synchronized void putTimerProposal(String address, int direction, Disappearing.Proposal p) {
        // A proposal is identified by address, direction and request id together.
        String[] key = { address, String.valueOf(direction), String.valueOf(p.requestId) };
        ContentValues v = new ContentValues();
        v.put("seconds", p.seconds);
        v.put("at", p.at);
        v.put("state", p.state);
        // If the proposal already exists it is updated in place and the method returns early, so
        // trimming only follows an insert.
        if (db().update("timer_proposals", v, "address = ? AND direction = ? AND request_id = ?", key) > 0) { return; }
        v.put("address", address);
        v.put("direction", direction);
        v.put("request_id", p.requestId);
        // After the insert, rows are ranked newest first by at and then rowid. Every row ranked
        // after the sixteenth is deleted, so the seventeenth proposal pushes out the oldest.
        db().insert("timer_proposals", null, v);
        // Keeps only the newest 16 proposals per address and direction.
        db().execSQL("DELETE FROM timer_proposals WHERE address = ? AND direction = ? AND rowid NOT IN"
            + " (SELECT rowid FROM timer_proposals WHERE address = ? AND direction = ? ORDER BY at DESC, rowid DESC LIMIT 16)",
            new Object[] { address, direction, address, direction });
    }

    @Override
    public synchronized Long timerMark(long smsId, long smsDate) {
        // Returns null when no mark is stored for the id.
        try (Cursor c = db().query("timer_marks", new String[] { "sms_date", "mark" },
            "sms_id = ?", new String[] { String.valueOf(smsId) }, null, null, null)) {
            if (!c.moveToFirst()) { return null; }
            // For example, with a stored date of 5000, a lookup with date 5000 returns the mark
            // and a lookup with date 6000 returns null.
            long stampedDate = c.getLong(0);
            // A stored date of 0 matches any message; any other date must match, since ids are reused.
            if (stampedDate != 0 && stampedDate != smsDate) { return null; }
            return c.getLong(1);
        }
    }

    @Override
    public synchronized void putTimerMark(long smsId, long smsDate, long at) {
        ContentValues v = new ContentValues();
        v.put("sms_id", smsId);
        v.put("sms_date", smsDate);
        v.put("mark", at);
        // One mark per SMS id. Storing again replaces both the date and the mark.
        db().insertWithOnConflict("timer_marks", null, v, SQLiteDatabase.CONFLICT_REPLACE);
    }

    @Override
    public synchronized void deleteTimerMark(long smsId) {
        // deleteBodies also removes timer marks, by the same sms_id key.
        db().delete("timer_marks", "sms_id = ?", new String[] { String.valueOf(smsId) });
    }

    synchronized void deleteTimers(String address) {
        // Clears both the change history and the proposals in both directions for the address, in
        // two separate deletes without a transaction.
        db().delete("timer_changes", "address = ?", new String[] { address });
        db().delete("timer_proposals", "address = ?", new String[] { address });
    }
}
