package app.features;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.BiConsumer;

import app.math.RatchetSession;
import app.session.ChatEntry;
import app.session.CompositeKey;
import app.session.Header;
import app.session.Record;
import app.session.RetryState;
import app.session.Task;
import app.session.TimedPayload;
import app.session.Validity;
import nl.norlavo.wisp.crypto.Frames.Frame;
import nl.norlavo.wisp.engine.PendingAutomatic;

/**
 * The secure store over MessageDatabaseHelper's tables: contacts and their keys, sessions,
 * handshake records, in-person codes, pieces of arriving messages, sent frames, automatic texts,
 * and what the app keeps beside each SMS row (secure bodies, voice notes, markers, timers). Methods
 * that touch the database synchronize on the single instance, and stored secrets are sealed with
 * LocalCrypto under a label that ties each blob to its row key.
 */
public final class MessageStore {

    /** Request count that marks a partial as no longer awaited. */
    public static final int STOPPED = 1000000;

    /** At 500 ids per query, each IN list stays well under SQLite's bound-parameter limit. */
    public static final int IN_CHUNK = 500;

    public static volatile MessageStore instance;

    public final Context context;
    public final MessageDatabaseHelper dbHelper;
    /** The same helper as dbHelper. */
    public final MessageDatabaseHelper helper;

    /**
     * version is the database version handed to MessageDatabaseHelper; the app's own store uses
     * 28, the number of its last upgrade step. The database opens at the first query.
     */
    public MessageStore(Context context, int version) {
        this.context = context.getApplicationContext();
        this.dbHelper = new MessageDatabaseHelper(this.context, "wisp.db", null, version);
        this.helper = this.dbHelper;
    }

    /** The process-wide store. The context is used only by the call that creates it. */
    public static MessageStore getInstance(Context context) {
        MessageStore local = instance;
        if (local != null) {
            return local;
        }
        synchronized (MessageStore.class) {
            if (instance == null) {
                instance = new MessageStore(context, 28);
            }
            return instance;
        }
    }

    public SQLiteDatabase db() {
        return this.dbHelper.getWritableDatabase();
    }

    /** Runs the task in one database transaction; anything it throws rolls the transaction back. */
    public synchronized Object inTransaction(Task task) {
        SQLiteDatabase db = db();
        db.beginTransaction();
        try {
            Object out = task.run();
            db.setTransactionSuccessful();
            return out;
        } finally {
            db.endTransaction();
        }
    }

    public byte[] seal(String label, byte[] data) {
        try {
            return LocalCrypto.encrypt(this.context, label, data);
        } catch (Exception e) {
            throw new IllegalStateException("Could not seal " + label.substring(0, label.indexOf(':') + 1), e);
        }
    }

    public byte[] open(String label, byte[] blob) {
        try {
            return LocalCrypto.decrypt(this.context, label, blob);
        } catch (Exception e) {
            throw new IllegalStateException("Could not open " + label.substring(0, label.indexOf(':') + 1), e);
        }
    }

    // CONTACTS

    public synchronized ChatEntry getContact(String address) {
        try (Cursor c = db().query("contacts", new String[]{"identity", "verified", "key_changed", "updated_at"},
                "address = ?", new String[]{address}, null, null, null)) {
            return c.moveToFirst()
                    ? new ChatEntry(address, c.getBlob(0), c.getInt(1) != 0, c.getInt(2) != 0, c.getLong(3))
                    : null;
        }
    }

    public synchronized ArrayList getContacts() {
        ArrayList out = new ArrayList();
        try (Cursor c = db().query("contacts", new String[]{"address", "identity", "verified", "key_changed", "updated_at"},
                null, null, null, null, null)) {
            while (c.moveToNext()) {
                out.add(new ChatEntry(c.getString(0), c.getBlob(1), c.getInt(2) != 0, c.getInt(3) != 0, c.getLong(4)));
            }
        }
        return out;
    }

    /** REPLACE writes a whole new row, so the plain streak returns to 0. */
    public synchronized void saveContact(String address, byte[] identity, boolean verified, boolean keyChanged) {
        ContentValues v = new ContentValues();
        v.put("address", address);
        v.put("identity", identity);
        v.put("verified", verified ? 1 : 0);
        v.put("key_changed", keyChanged ? 1 : 0);
        v.put("awaiting_confirmation", 0);
        v.put("updated_at", System.currentTimeMillis());
        db().insertWithOnConflict("contacts", null, v, SQLiteDatabase.CONFLICT_REPLACE);
    }

    /** Marks the contact verified and clears its key-changed flag; no row, no change. */
    public synchronized void setVerified(String address) {
        ContentValues v = new ContentValues();
        v.put("verified", 1);
        v.put("key_changed", 0);
        v.put("awaiting_confirmation", 0);
        db().update("contacts", v, "address = ?", new String[]{address});
    }

    /** Unencrypted texts received in a row from a contact with encryption. */
    public synchronized int getCounter(String address) {
        try (Cursor c = db().query("contacts", new String[]{"plain_streak"}, "address = ?", new String[]{address},
                null, null, null)) {
            return c.moveToFirst() ? c.getInt(0) : 0;
        }
    }

    public synchronized void setCounter(String address, int streak) {
        ContentValues v = new ContentValues();
        v.put("plain_streak", streak);
        db().update("contacts", v, "address = ?", new String[]{address});
    }

    public synchronized void deleteContact(String address) {
        db().delete("contacts", "address = ?", new String[]{address});
    }

    /** Every address with a contact, session, handshake record or other-number row. */
    public synchronized HashSet getKnownAddresses() {
        HashSet out = new HashSet();
        for (String table : new String[]{"contacts", "sessions", "handshakes", "other_numbers"}) {
            try (Cursor c = db().query(true, table, new String[]{"address"}, null, null, null, null, null, null)) {
                while (c.moveToNext()) {
                    out.add(c.getString(0));
                }
            }
        }
        return out;
    }

    // SESSIONS

    public synchronized boolean hasSession(String address) {
        try (Cursor c = db().query("sessions", new String[]{"address"}, "address = ?", new String[]{address},
                null, null, null)) {
            return c.moveToFirst();
        }
    }

    /** Null when there is none; a session that doesn't open throws. */
    public synchronized RatchetSession loadSession(String address) {
        try (Cursor c = db().query("sessions", new String[]{"state"}, "address = ?", new String[]{address},
                null, null, null)) {
            if (!c.moveToFirst()) {
                return null;
            }
            byte[] plain = open("session:" + address, c.getBlob(0));
            try {
                return RatchetSession.deserialize(plain);
            } catch (IOException e) {
                throw new IllegalStateException("Unreadable session", e);
            } finally {
                java.util.Arrays.fill(plain, (byte) 0);
            }
        }
    }

    public synchronized void saveSession(String address, RatchetSession session) {
        byte[] plain = session.serialize();
        ContentValues v = new ContentValues();
        v.put("address", address);
        v.put("state", seal("session:" + address, plain));
        v.put("updated_at", System.currentTimeMillis());
        java.util.Arrays.fill(plain, (byte) 0);
        db().insertWithOnConflict("sessions", null, v, SQLiteDatabase.CONFLICT_REPLACE);
    }

    public synchronized void deleteRatchet(String address) {
        db().delete("sessions", "address = ?", new String[]{address});
    }

    // HANDSHAKE RECORDS: one sealed blob per address and slot

    public synchronized byte[] getRecord(String address, int slot) {
        try (Cursor c = db().query("handshakes", new String[]{"data"}, "address = ? AND direction = ?",
                new String[]{address, String.valueOf(slot)}, null, null, null)) {
            return c.moveToFirst() ? open(recordLabel(address, slot), c.getBlob(0)) : null;
        }
    }

    public synchronized boolean hasRecord(String address, int slot) {
        try (Cursor c = db().query("handshakes", new String[]{"address"}, "address = ? AND direction = ?",
                new String[]{address, String.valueOf(slot)}, null, null, null)) {
            return c.moveToFirst();
        }
    }

    public synchronized void putBlob(String address, int slot, byte[] data) {
        ContentValues v = new ContentValues();
        v.put("address", address);
        v.put("direction", slot);
        v.put("data", seal(recordLabel(address, slot), data));
        v.put("created_at", System.currentTimeMillis());
        db().insertWithOnConflict("handshakes", null, v, SQLiteDatabase.CONFLICT_REPLACE);
    }

    public synchronized void clearFlag(String address, int slot) {
        db().delete("handshakes", "address = ? AND direction = ?", new String[]{address, String.valueOf(slot)});
    }

    /** The slot comes before the address, so the slots of one address are sealed under different labels. */
    public static String recordLabel(String address, int slot) {
        return "handshake:" + slot + ":" + address;
    }

    // IN-PERSON CODES: direction 0 ours, 1 theirs, 2 ours sent again

    /** Earlier codes of the address and direction are cleared, except incoming ones. */
    public synchronized void saveRequest(String address, int direction, int sim, byte[] code, long at) {
        SQLiteDatabase db = db();
        db.beginTransaction();
        try {
            if (direction != 1) {
                db.delete("in_person_codes", "address = ? AND direction = ?", new String[]{address, String.valueOf(direction)});
            }
            ContentValues v = new ContentValues();
            v.put("address", address);
            v.put("direction", direction);
            v.put("sim", sim);
            v.put("code", code);
            v.put("at", at);
            db.insertWithOnConflict("in_person_codes", null, v, SQLiteDatabase.CONFLICT_REPLACE);
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    /** The newest code of the direction stored at or after since, or null. */
    public synchronized byte[] getBlobSince(int direction, long since, String address) {
        try (Cursor c = codeQuery("code", direction, since, address)) {
            return c.moveToFirst() ? c.getBlob(0) : null;
        }
    }

    /** The SIM of that newest code, or null. */
    public synchronized Integer findRecordTag(int direction, long since, String address) {
        try (Cursor c = codeQuery("sim", direction, since, address)) {
            return c.moveToFirst() ? Integer.valueOf(c.getInt(0)) : null;
        }
    }

    /** When that newest code was stored, or null. */
    public synchronized Long findRecordTime(int direction, long since, String address) {
        try (Cursor c = codeQuery("at", direction, since, address)) {
            return c.moveToFirst() ? Long.valueOf(c.getLong(0)) : null;
        }
    }

    public Cursor codeQuery(String column, int direction, long since, String address) {
        return db().query("in_person_codes", new String[]{column}, "address = ? AND direction = ? AND at >= ?",
                new String[]{address, String.valueOf(direction), String.valueOf(since)}, null, null, "at DESC, rowid DESC", "1");
    }

    /** Changes the SIM of every stored code of the address and direction. */
    public synchronized void setNumber(int direction, Integer sim, String address) {
        ContentValues v = new ContentValues();
        v.put("sim", sim);
        db().update("in_person_codes", v, "address = ? AND direction = ?", new String[]{address, String.valueOf(direction)});
    }

    public synchronized void resetFlag(String address, int direction) {
        db().delete("in_person_codes", "address = ? AND direction = ?", new String[]{address, String.valueOf(direction)});
    }

    /** Their codes (direction 1) since the given time, oldest first, each with its SIM as type. */
    public synchronized ArrayList getGreetings(long since, String address) {
        ArrayList out = new ArrayList();
        try (Cursor c = db().query("in_person_codes", new String[]{"sim", "at", "code"}, "address = ? AND direction = 1 AND at >= ?",
                new String[]{address, String.valueOf(since)}, null, null, "at ASC, rowid ASC")) {
            while (c.moveToNext()) {
                out.add(new TimedPayload(c.getInt(0), c.getLong(1), c.getBlob(2)));
            }
        }
        return out;
    }

    // OTHER NUMBERS

    public synchronized Validity getLinkedSession(String number) {
        ArrayList rows = findSessions("address = ?", number);
        return rows.isEmpty() ? null : (Validity) rows.get(0);
    }

    /** where is "address = ?" or "contact = ?"; newest sighting first. */
    public synchronized ArrayList findSessions(String where, String arg) {
        if (!"address = ?".equals(where) && !"contact = ?".equals(where)) {
            throw new IllegalArgumentException(where);
        }
        ArrayList out = new ArrayList();
        try (Cursor c = db().query("other_numbers", new String[]{"address", "contact", "state", "first_seen", "last_seen"},
                where, new String[]{arg}, null, null, "last_seen DESC")) {
            while (c.moveToNext()) {
                out.add(new Validity(c.getString(0), c.getString(1), c.getInt(2), c.getLong(3), c.getLong(4)));
            }
        }
        return out;
    }

    /** first_seen is set only on insert, so it keeps the earliest sighting while last_seen moves on. */
    public synchronized void recordEvent(int state, long now, String number, String contact) {
        ContentValues v = new ContentValues();
        v.put("contact", contact);
        v.put("state", state);
        v.put("last_seen", now);
        if (db().update("other_numbers", v, "address = ?", new String[]{number}) == 0) {
            v.put("address", number);
            v.put("first_seen", now);
            db().insertOrThrow("other_numbers", null, v);
        }
    }

    public synchronized void deleteOtherNumber(String number) {
        db().delete("other_numbers", "address = ?", new String[]{number});
    }

    // PIECES OF ARRIVING MESSAGES

    /** {type, total} of a message arriving in pieces, or null. */
    public synchronized int[] getPartialShape(String address, int messageId) {
        try (Cursor c = db().query("partials", new String[]{"type", "total"}, "address = ? AND msg_id = ?",
                new String[]{address, String.valueOf(messageId)}, null, null, null)) {
            return c.moveToFirst() ? new int[]{c.getInt(0), c.getInt(1)} : null;
        }
    }

    /**
     * Keeps a piece. A piece that differs from the one already stored at its index is kept as
     * another version. Once every index is there, gives per index the versions (the first one
     * first); before that, null. The pieces stay until dropPartial.
     */
    public synchronized ArrayList collectParts(String address, Frame frame) {
        SQLiteDatabase db = db();
        db.beginTransaction();
        try {
            String[] key = {address, String.valueOf(frame.messageId)};
            ContentValues p = new ContentValues();
            p.put("address", address);
            p.put("msg_id", frame.messageId);
            p.put("type", frame.type);
            p.put("total", frame.total);
            p.put("first_seen", System.currentTimeMillis());
            db.insertWithOnConflict("partials", null, p, SQLiteDatabase.CONFLICT_IGNORE);

            byte[] stored = null;
            try (Cursor c = db.query("chunks", new String[]{"data"}, "address = ? AND msg_id = ? AND idx = ?",
                    new String[]{address, String.valueOf(frame.messageId), String.valueOf(frame.index)}, null, null, null)) {
                if (c.moveToFirst()) {
                    stored = c.getBlob(0);
                }
            }
            ContentValues ch = new ContentValues();
            ch.put("address", address);
            ch.put("msg_id", frame.messageId);
            ch.put("idx", frame.index);
            ch.put("data", frame.payload);
            if (stored == null) {
                db.insert("chunks", null, ch);
            } else if (!java.util.Arrays.equals(stored, frame.payload)) {
                boolean known = false;
                try (Cursor c = db.query("chunk_versions", new String[]{"data"}, "address = ? AND msg_id = ? AND idx = ?",
                        new String[]{address, String.valueOf(frame.messageId), String.valueOf(frame.index)}, null, null, null)) {
                    while (c.moveToNext()) {
                        known |= java.util.Arrays.equals(c.getBlob(0), frame.payload);
                    }
                }
                if (!known) {
                    db.insert("chunk_versions", null, ch);
                }
            }

            ArrayList groups = new ArrayList();
            for (int i = 0; i < frame.total; i++) {
                groups.add(new ArrayList());
            }
            try (Cursor c = db.query("chunks", new String[]{"idx", "data"}, "address = ? AND msg_id = ?", key, null, null, "idx ASC")) {
                while (c.moveToNext()) {
                    int idx = c.getInt(0);
                    if (idx < frame.total) {
                        ((List) groups.get(idx)).add(c.getBlob(1));
                    }
                }
            }
            try (Cursor c = db.query("chunk_versions", new String[]{"idx", "data"}, "address = ? AND msg_id = ?", key, null, null, "rowid ASC")) {
                while (c.moveToNext()) {
                    int idx = c.getInt(0);
                    if (idx < frame.total && !((List) groups.get(idx)).isEmpty()) {
                        ((List) groups.get(idx)).add(c.getBlob(1));
                    }
                }
            }
            db.setTransactionSuccessful();
            for (Object group : groups) {
                if (((List) group).isEmpty()) {
                    return null;
                }
            }
            return groups;
        } finally {
            db.endTransaction();
        }
    }

    public synchronized void dropPartial(String address, int messageId) {
        String[] key = {address, String.valueOf(messageId)};
        db().delete("chunks", "address = ? AND msg_id = ?", key);
        db().delete("chunk_versions", "address = ? AND msg_id = ?", key);
        db().delete("partials", "address = ? AND msg_id = ?", key);
    }

    public synchronized void markMissingRequested(String address, int messageId) {
        db().execSQL("UPDATE partials SET last_request = ?, requests = requests + 1 WHERE address = ? AND msg_id = ?",
                new Object[]{System.currentTimeMillis(), address, messageId});
    }

    /** Stops asking for the missing pieces of every message of the address. */
    public synchronized void stopWaiting(String address) {
        db().execSQL("UPDATE partials SET requests = ? WHERE address = ?", new Object[]{STOPPED, address});
    }

    /** The indexes below total that have no piece yet. The caller holds the store's lock. */
    public static ArrayList readChunkIndexes(SQLiteDatabase db, String address, int messageId, int total) {
        boolean[] have = new boolean[Math.max(0, total)];
        try (Cursor c = db.query("chunks", new String[]{"idx"}, "address = ? AND msg_id = ?",
                new String[]{address, String.valueOf(messageId)}, null, null, null)) {
            while (c.moveToNext()) {
                int idx = c.getInt(0);
                if (idx < total) {
                    have[idx] = true;
                }
            }
        }
        ArrayList missing = new ArrayList();
        for (int i = 0; i < have.length; i++) {
            if (!have[i]) {
                missing.add(i);
            }
        }
        return missing;
    }

    /** Messages of the address still arriving in pieces, newest first. */
    public synchronized ArrayList getHeaders(String address) {
        ArrayList out = new ArrayList();
        try (Cursor c = db().rawQuery("SELECT p.msg_id, p.type, "
                        + "(SELECT count(*) FROM chunks c WHERE c.address = p.address AND c.msg_id = p.msg_id), "
                        + "p.total, p.requests, p.first_seen FROM partials p WHERE p.address = ? AND p.requests < ? "
                        + "ORDER BY p.first_seen DESC",
                new String[]{address, String.valueOf(STOPPED)})) {
            while (c.moveToNext()) {
                // Header.type is 1 for a message and 2 for a setup (frame types 2 and 3).
                int type = c.getInt(1) == 2 || c.getInt(1) == 3 ? 2 : 1;
                out.add(new Header(c.getInt(0), type, c.getInt(2), c.getInt(3), c.getInt(4), c.getLong(5)));
            }
        }
        return out;
    }

    // SENT FRAMES AND AUTOMATIC TEXTS

    /** REPLACE rewrites whole rows, so saving a message again resets sent_at and resends. */
    public synchronized void recordSentFrames(int messageId, String address, ArrayList frames) {
        SQLiteDatabase db = db();
        db.beginTransaction();
        try {
            long now = System.currentTimeMillis();
            for (int i = 0; i < frames.size(); i++) {
                ContentValues v = new ContentValues();
                v.put("address", address);
                v.put("msg_id", messageId);
                v.put("idx", i);
                v.put("frame", (String) frames.get(i));
                v.put("sent_at", now);
                db.insertWithOnConflict("sent_frames", null, v, SQLiteDatabase.CONFLICT_REPLACE);
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    public synchronized void recordAutomaticSend(int sms, String address, String kind) {
        ContentValues v = new ContentValues();
        v.put("address", address);
        v.put("kind", kind);
        v.put("sms", sms);
        v.put("at", System.currentTimeMillis());
        db().insert("automatic_sends", null, v);
    }

    /** Texts sent automatically to the address since then; a null kind counts every kind. */
    public synchronized int countAutomaticSends(String address, String kind, long since) {
        String clause = "address = ? AND at >= ?" + (kind != null ? " AND kind = ?" : "");
        String[] args = kind != null
                ? new String[]{address, String.valueOf(since), kind}
                : new String[]{address, String.valueOf(since)};
        try (Cursor c = db().rawQuery("SELECT COALESCE(SUM(sms), 0) FROM automatic_sends WHERE " + clause, args)) {
            return c.moveToFirst() ? c.getInt(0) : 0;
        }
    }

    /** Automatic texts waiting for the user's approval, oldest first. */
    public synchronized ArrayList getAutomaticQueue() {
        ArrayList out = new ArrayList();
        try (Cursor c = db().query("automatic_queue", new String[]{"id", "address", "kind", "params", "sms", "created_at"},
                null, null, null, null, "id ASC")) {
            while (c.moveToNext()) {
                out.add(new PendingAutomatic(c.getLong(0), c.getString(1), c.getString(2), c.getBlob(3), c.getInt(4), c.getLong(5)));
            }
        }
        return out;
    }

    public synchronized void deleteAutomatic(long id) {
        db().delete("automatic_queue", "id = ?", new String[]{String.valueOf(id)});
    }

    // DECRYPTED PAYLOADS AND SEEN REQUESTS

    public synchronized void recordLastSeen(long at, byte[] hash) {
        ContentValues v = new ContentValues();
        v.put("hash", hash);
        v.put("at", at);
        db().insertWithOnConflict("decrypted", null, v, SQLiteDatabase.CONFLICT_REPLACE);
    }

    public synchronized boolean isDecrypted(byte[] hash) {
        StringBuilder hex = new StringBuilder();
        for (byte b : hash) {
            hex.append(String.format("%02X", b & 0xFF));
        }
        // rawQuery binds only strings, so the blob is matched through its hex text.
        try (Cursor c = db().rawQuery("SELECT 1 FROM decrypted WHERE hex(hash) = ?", new String[]{hex.toString()})) {
            return c.moveToFirst();
        }
    }

    /** The digests of every payload already opened, to carry into a backup. */
    public synchronized ArrayList decryptedHashes() {
        ArrayList out = new ArrayList();
        try (Cursor c = db().query("decrypted", new String[]{"hash"}, null, null, null, null, "at DESC")) {
            while (c.moveToNext()) {
                out.add(c.getBlob(0));
            }
        }
        return out;
    }

    // WHAT IS KEPT BESIDE AN SMS ROW

    /** The text shown for the row instead of its placeholder, sealed. */
    public synchronized void setNote(long smsId, String text) {
        ContentValues v = new ContentValues();
        v.put("sms_id", smsId);
        v.put("body", seal("body:" + smsId, text.getBytes(StandardCharsets.UTF_8)));
        v.put("sms_date", SmsRepository.getMessageDate(this.context, smsId));
        db().insertWithOnConflict("secure_bodies", null, v, SQLiteDatabase.CONFLICT_REPLACE);
    }

    /** A voice note kept for the row, sealed. */
    public synchronized void setSealedPayload(long smsId, byte[] note) {
        ContentValues v = new ContentValues();
        v.put("sms_id", smsId);
        v.put("note", seal("voice:" + smsId, note));
        db().insertWithOnConflict("voice_notes", null, v, SQLiteDatabase.CONFLICT_REPLACE);
    }

    /** The marker or attachment of the row (a kind byte, then its data), sealed. */
    public synchronized void setMarker(long smsId, byte[] data) {
        ContentValues v = new ContentValues();
        v.put("sms_id", smsId);
        v.put("data", seal("attachment:" + smsId, data));
        db().insertWithOnConflict("attachments", null, v, SQLiteDatabase.CONFLICT_REPLACE);
    }

    public synchronized byte[] getMarker(long smsId) {
        try (Cursor c = db().query("attachments", new String[]{"data"}, "sms_id = ?", new String[]{String.valueOf(smsId)},
                null, null, null)) {
            return c.moveToFirst() ? open("attachment:" + smsId, c.getBlob(0)) : null;
        }
    }

    /** Marks a received text as not encrypted; readable when it came as a readable text. */
    public synchronized void setSecure(long smsId, boolean readable) {
        ContentValues v = new ContentValues();
        v.put("sms_id", smsId);
        v.put("sms_date", SmsRepository.getMessageDate(this.context, smsId));
        v.put("readable", readable ? 1 : 0);
        db().insertWithOnConflict("unencrypted_warnings", null, v, SQLiteDatabase.CONFLICT_REPLACE);
    }

    /** How many texts the message took. */
    public synchronized void setSmsCount(int texts, long smsId) {
        ContentValues v = new ContentValues();
        v.put("sms_id", smsId);
        v.put("texts", texts);
        db().insertWithOnConflict("text_counts", null, v, SQLiteDatabase.CONFLICT_REPLACE);
    }

    /** The row came as disguised texts. */
    public synchronized void setDisguised(long smsId) {
        ContentValues v = new ContentValues();
        v.put("sms_id", smsId);
        db().insertWithOnConflict("disguised", null, v, SQLiteDatabase.CONFLICT_IGNORE);
    }

    /** The row went out through another app. */
    public synchronized void setShared(long smsId) {
        ContentValues v = new ContentValues();
        v.put("sms_id", smsId);
        db().insertWithOnConflict("shared", null, v, SQLiteDatabase.CONFLICT_IGNORE);
    }

    /** A stored date of 0 matches any date; any other date must match, since ids are reused. */
    public synchronized Long getTimerMark(long smsId, long smsDate) {
        try (Cursor c = db().query("timer_marks", new String[]{"sms_date", "mark"}, "sms_id = ?",
                new String[]{String.valueOf(smsId)}, null, null, null)) {
            if (!c.moveToFirst()) {
                return null;
            }
            long stamped = c.getLong(0);
            if (stamped != 0 && stamped != smsDate) {
                return null;
            }
            return c.getLong(1);
        }
    }

    public synchronized void setTimer(long smsId, long smsDate, long mark) {
        ContentValues v = new ContentValues();
        v.put("sms_id", smsId);
        v.put("sms_date", smsDate);
        v.put("mark", mark);
        db().insertWithOnConflict("timer_marks", null, v, SQLiteDatabase.CONFLICT_REPLACE);
    }

    /** Timer changes of the address as {from_ms, seconds}, in order. */
    public synchronized ArrayList getTimerChanges(String address) {
        ArrayList out = new ArrayList();
        try (Cursor c = db().query("timer_changes", new String[]{"from_ms", "seconds"}, "address = ?",
                new String[]{address}, null, null, "from_ms, rowid")) {
            while (c.moveToNext()) {
                out.add(new long[]{c.getLong(0), c.getLong(1)});
            }
        }
        return out;
    }

    /** Timer proposals of the address, direction 0 ours and 1 theirs, oldest first. */
    public synchronized ArrayList getRequests(String address, int direction) {
        ArrayList out = new ArrayList();
        try (Cursor c = db().query("timer_proposals", new String[]{"request_id", "state", "seconds", "at"},
                "address = ? AND direction = ?", new String[]{address, String.valueOf(direction)}, null, null, "at, rowid")) {
            while (c.moveToNext()) {
                out.add(new RetryState(c.getInt(0), c.getInt(1), c.getLong(2), c.getLong(3)));
            }
        }
        return out;
    }

    /** Updates a proposal in place, or adds it and keeps the newest 16 of the address and direction. */
    public synchronized void setRequest(String address, int direction, RetryState proposal) {
        String[] key = {address, String.valueOf(direction), String.valueOf(proposal.kind)};
        ContentValues v = new ContentValues();
        v.put("seconds", proposal.start);
        v.put("at", proposal.end);
        v.put("state", proposal.attempt);
        if (db().update("timer_proposals", v, "address = ? AND direction = ? AND request_id = ?", key) > 0) {
            return;
        }
        v.put("address", address);
        v.put("direction", direction);
        v.put("request_id", proposal.kind);
        db().insert("timer_proposals", null, v);
        db().execSQL("DELETE FROM timer_proposals WHERE address = ? AND direction = ? AND rowid NOT IN"
                        + " (SELECT rowid FROM timer_proposals WHERE address = ? AND direction = ? ORDER BY at DESC, rowid DESC LIMIT 16)",
                new Object[]{address, direction, address, direction});
    }

    // REACTIONS

    /** Reactions of the address: time, emoji, mine, waiting to be sent, the 3-byte message ref. */
    public synchronized ArrayList getReactions(String address) {
        ArrayList out = new ArrayList();
        try (Cursor c = db().query("reactions", new String[]{"at", "emoji", "mine", "waiting", "ref"}, "address = ?",
                new String[]{address}, null, null, "at, rowid")) {
            while (c.moveToNext()) {
                out.add(new Record(c.getLong(0), new String(c.getBlob(1), StandardCharsets.UTF_8), c.getInt(2) != 0,
                        c.getInt(3) != 0, c.getBlob(4)));
            }
        }
        return out;
    }

    public synchronized void storeReaction(String address, byte[] ref, boolean mine, String emoji, boolean waiting, long at) {
        ContentValues v = new ContentValues();
        v.put("address", address);
        v.put("ref", ref);
        v.put("mine", mine ? 1 : 0);
        v.put("emoji", emoji.getBytes(StandardCharsets.UTF_8));
        v.put("waiting", waiting ? 1 : 0);
        v.put("at", at);
        db().insertWithOnConflict("reactions", null, v, SQLiteDatabase.CONFLICT_REPLACE);
    }

    public synchronized void removeReaction(String address, byte[] ref, boolean mine) {
        // Blobs are matched through their hex text, as rawQuery-style arguments bind only strings.
        db().execSQL("DELETE FROM reactions WHERE address = ? AND hex(ref) = ? AND mine = ?",
                new Object[]{address, hex(ref), mine ? 1 : 0});
    }

    /** Own reactions that went out are no longer waiting. */
    public synchronized void markReactionsSent(String address, List reactions) {
        for (Object reaction : reactions) {
            db().execSQL("UPDATE reactions SET waiting = 0 WHERE address = ? AND hex(ref) = ? AND mine = 1",
                    new Object[]{address, hex(((app.session.EmojiKey) reaction).bytes)});
        }
    }

    public static String hex(byte[] bytes) {
        StringBuilder out = new StringBuilder();
        for (byte b : bytes) {
            out.append(String.format("%02X", b & 0xFF));
        }
        return out.toString();
    }

    // MOVES WAITING TO RIDE ALONG

    /** Game moves waiting for the next text: kind, when, and the move's text. */
    public synchronized ArrayList getWaitingMoves(String address) {
        ArrayList out = new ArrayList();
        try (Cursor c = db().query("waiting_moves", new String[]{"kind", "at", "text"}, "address = ?", new String[]{address},
                null, null, "at, rowid")) {
            while (c.moveToNext()) {
                int kind = c.getInt(0);
                out.add(new CompositeKey(kind, c.getLong(1),
                        new String(open("move:" + kind + ":" + address, c.getBlob(2)), StandardCharsets.UTF_8)));
            }
        }
        return out;
    }

    public synchronized void restoreWaitingMove(int kind, long at, String address, String text) {
        ContentValues v = new ContentValues();
        v.put("address", address);
        v.put("kind", kind);
        v.put("text", seal("move:" + kind + ":" + address, text.getBytes(StandardCharsets.UTF_8)));
        v.put("at", at);
        db().insertWithOnConflict("waiting_moves", null, v, SQLiteDatabase.CONFLICT_REPLACE);
    }

    public synchronized void removeWaitingMove(String address, int kind) {
        db().delete("waiting_moves", "address = ? AND kind = ?", new String[]{address, String.valueOf(kind)});
    }

    // KEPT FOR A NEWER VERSION

    public synchronized ArrayList getKeptMessageIds() {
        ArrayList out = new ArrayList();
        try (Cursor c = db().query("kept_for_newer", new String[]{"sms_id"}, null, null, null, null, null)) {
            while (c.moveToNext()) {
                out.add(c.getLong(0));
            }
        }
        return out;
    }

    /** Keeps the row for a newer version, with nothing or with the given batch items. */
    public synchronized void setKeptBatch(long smsId, byte[] items) {
        ContentValues v = new ContentValues();
        v.put("sms_id", smsId);
        v.put("items", items);
        db().insertWithOnConflict("kept_for_newer", null, v, SQLiteDatabase.CONFLICT_REPLACE);
    }

    public synchronized byte[] getKeptBatch(long smsId) {
        try (Cursor c = db().query("kept_for_newer", new String[]{"items"}, "sms_id = ?", new String[]{String.valueOf(smsId)},
                null, null, null)) {
            return c.moveToFirst() && !c.isNull(0) ? c.getBlob(0) : null;
        }
    }

    /** The attachment kept with the row. */
    public synchronized byte[] getKeptPayload(long smsId) {
        return getMarker(smsId);
    }

    /** The voice note kept with the row. */
    public synchronized byte[] getKeptVoice(long smsId) {
        try (Cursor c = db().query("voice_notes", new String[]{"note"}, "sms_id = ?", new String[]{String.valueOf(smsId)},
                null, null, null)) {
            return c.moveToFirst() ? open("voice:" + smsId, c.getBlob(0)) : null;
        }
    }

    public synchronized void forgetKept(long smsId) {
        db().delete("kept_for_newer", "sms_id = ?", new String[]{String.valueOf(smsId)});
    }

    // READING BESIDE MANY SMS ROWS AT ONCE

    /** Runs the query per 500 ids and hands each row to the visitor with its id. */
    public synchronized void queryByIds(String table, String[] columns, Collection ids, BiConsumer visitor) {
        List all = new ArrayList(ids);
        for (int from = 0; from < all.size(); from += IN_CHUNK) {
            List chunk = all.subList(from, Math.min(all.size(), from + IN_CHUNK));
            StringBuilder marks = new StringBuilder();
            String[] args = new String[chunk.size()];
            for (int i = 0; i < chunk.size(); i++) {
                marks.append(i == 0 ? "?" : ",?");
                args[i] = String.valueOf(chunk.get(i));
            }
            try (Cursor c = db().query(table, columns, "sms_id IN (" + marks + ")", args, null, null, null)) {
                while (c.moveToNext()) {
                    visitor.accept(c.getLong(0), c);
                }
            }
        }
    }

    /**
     * The secure bodies of the rows, keyed by id; present maps each id to its current SMS date. A
     * body stored under another date belonged to a deleted message and is removed.
     */
    public synchronized HashMap loadBodies(Map present) {
        HashMap out = new HashMap();
        ArrayList stale = new ArrayList();
        queryByIds("secure_bodies", new String[]{"sms_id", "body", "sms_date"}, present.keySet(), (idObject, cursor) -> {
            long id = (Long) idObject;
            Cursor c = (Cursor) cursor;
            Long date = c.isNull(2) ? null : c.getLong(2);
            Long now = (Long) present.get(id);
            if (date != null && now != null && date.longValue() != now.longValue()) {
                stale.add(id);
                return;
            }
            try {
                out.put(id, new String(open("body:" + id, c.getBlob(1)), StandardCharsets.UTF_8));
            } catch (RuntimeException ignored) {
                // An entry that doesn't open is left out.
            }
        });
        if (!stale.isEmpty()) {
            for (Object id : stale) {
                db().delete("secure_bodies", "sms_id = ?", new String[]{String.valueOf(id)});
            }
        }
        return out;
    }

    /** The markers and attachments of the rows, keyed by id. */
    public synchronized HashMap loadKeys(Collection ids) {
        HashMap out = new HashMap();
        queryByIds("attachments", new String[]{"sms_id", "data"}, ids, (idObject, cursor) -> {
            long id = (Long) idObject;
            try {
                out.put(id, open("attachment:" + id, ((Cursor) cursor).getBlob(1)));
            } catch (RuntimeException ignored) {
                // Left out.
            }
        });
        return out;
    }

    /** Rows marked as unencrypted; the readable ones are also added to readableIds. */
    public synchronized HashSet loadIndexed(Map present, HashSet readableIds) {
        HashSet out = new HashSet();
        queryByIds("unencrypted_warnings", new String[]{"sms_id", "sms_date", "readable"}, present.keySet(), (idObject, cursor) -> {
            Cursor c = (Cursor) cursor;
            Long date = c.isNull(1) ? null : c.getLong(1);
            Long now = (Long) present.get(idObject);
            if (date == null || now == null || date.longValue() == now.longValue()) {
                out.add(idObject);
                if (c.getInt(2) != 0) {
                    readableIds.add(idObject);
                }
            }
        });
        return out;
    }

    /** Rows that carry a voice note. */
    public synchronized HashSet loadUnread(Collection ids) {
        return idsIn("voice_notes", ids);
    }

    /** Rows kept for a newer version. */
    public synchronized ArrayList loadQueued() {
        return getKeptMessageIds();
    }

    /** Rows that came as disguised texts. */
    public synchronized HashSet loadUndeliverable(Collection ids) {
        return idsIn("disguised", ids);
    }

    /** Rows that went out through another app. */
    public synchronized HashSet loadHeld(Collection ids) {
        return idsIn("shared", ids);
    }

    public synchronized HashSet idsIn(String table, Collection ids) {
        HashSet out = new HashSet();
        queryByIds(table, new String[]{"sms_id"}, ids, (id, cursor) -> out.add(id));
        return out;
    }

    /** Removes everything kept beside one row. */
    public synchronized void deleteById(long smsId) {
        deleteByIds(Collections.singletonList(smsId));
    }

    /** Removes everything kept beside the rows, in one transaction. */
    public synchronized void deleteByIds(Collection smsIds) {
        SQLiteDatabase db = db();
        db.beginTransaction();
        try {
            for (Object id : smsIds) {
                String[] key = {String.valueOf(id)};
                for (String table : new String[]{"secure_bodies", "voice_notes", "attachments", "timer_marks",
                        "unencrypted_warnings", "kept_for_newer", "deliveries", "disguised", "shared", "text_counts"}) {
                    db.delete(table, "sms_id = ?", key);
                }
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    /** The rows of the set that still have a secure body. */
    public synchronized Set bodyIds(Collection ids) {
        return idsIn("secure_bodies", ids);
    }

    /** The address of the newest in-person code stored at or after since, or null. */
    public synchronized String findRecentChat(long since) {
        try (Cursor c = db().query("in_person_codes", new String[]{"address"}, "at >= ?",
                new String[]{String.valueOf(since)}, null, null, "at DESC, rowid DESC", "1")) {
            return c.moveToFirst() ? c.getString(0) : null;
        }
    }

    /** Takes an automatic text out of the queue: its row, or null when it is gone already. */
    public synchronized PendingAutomatic takeAutomatic(long id) {
        for (Object o : getAutomaticQueue()) {
            PendingAutomatic pending = (PendingAutomatic) o;
            if (pending.id == id) {
                deleteAutomatic(id);
                return pending;
            }
        }
        return null;
    }
}
