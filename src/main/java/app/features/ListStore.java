/*
 * Loads and saves a conversation's lists as encrypted rows of the lists table, keyed by a
 * conversation key derived from the contact. loadLists reads and decrypts rows under the
 * MessageStore lock, then parses each blob after releasing it. saveList serializes first, then
 * encrypts and writes under the same lock. Work meant to run off the caller's thread goes to two
 * single-thread executors, so the tasks on each one run one at a time in the order they were
 * submitted.
 */
package app.features;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import app.core.ConversationKeys;
import app.list.codec.ListChange;

import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Consumer;

/*
 The saved lists of one conversation.
 */
public abstract class ListStore {

    public static final ExecutorService loadExecutor =
            Executors.newSingleThreadExecutor(new NamedThreadFactory(1));
    public static final ExecutorService saveExecutor =
            Executors.newSingleThreadExecutor(new NamedThreadFactory(2));
    public static final SecureRandom random = new SecureRandom();

    /*
     Runs a load task for the contact on the load executor.
     */
    public static void submitLoad(Context ctx, String contact, int loadStage, Consumer<Object> callback) {
        Context context = ctx.getApplicationContext();
        // The application context is passed so the queued task keeps no reference to the caller's
        // context.
        loadExecutor.execute(new ActionTask(context, contact, loadStage, callback, 0));
    }

    public static app.list.codec.ListStore findList(int id, Context context, String contact) {
        // Reloads and decrypts every list of the contact on each call, then returns the first with
        // a matching id, or null when none matches.
        for (app.list.codec.ListStore candidate : loadLists(context, contact))
            if (candidate.id == id) return candidate;
        return null;
    }

    /*
     The revision of a list change sent as a type 10 payload. Zero when
     the bytes are too short, of another type or cannot be read.
     */
    public static int readVersion(byte[] bytes) {
        // For example, a 7-byte array starting with 0x0A passes this check, and its remaining 6
        // bytes, without the type byte, go to ListChange.parse.
        if (bytes == null || bytes.length < 7 || (bytes[0] & 0xFF) != 0x0A) return 0;
        try {
            return ListChange.parse(Arrays.copyOfRange(bytes, 1, bytes.length)).revision;
        } catch (RuntimeException broken) {
            return 0;
        }
    }

    public static ArrayList<app.list.codec.ListStore> loadLists(Context ctx, String contactId) {
        ArrayList<app.list.codec.ListStore> lists = new ArrayList<>();
        MessageStore store = MessageStore.getInstance(ctx);
        String conv = ConversationKeys.keyFor(ctx, contactId);
        LinkedHashMap<Integer, byte[]> blobs;
        synchronized (store) {
            blobs = new LinkedHashMap<>();
            // Rows come newest first by updated_at, and the LinkedHashMap keeps that order for the
            // returned list.
            Cursor cursor = store.helper.getWritableDatabase().query("lists", new String[]{"list_id", "state"}, "address = ?", new String[]{conv}, null, null, "updated_at DESC");
            try {
                while (cursor.moveToNext()) {
                    try {
                        // The decryption label joins the list id and the conversation key the same
                        // way saveList does, so both must change together; a row that fails to
                        // decrypt is skipped.
                        blobs.put(cursor.getInt(0), LocalCrypto.decrypt(store.context, "list:" + cursor.getInt(0) + ":" + conv, cursor.getBlob(1)));
                    } catch (Exception e) { }
                }
            } finally {
                cursor.close();
            }
        }
        for (byte[] bytes : blobs.values()) try {
            lists.add(app.list.codec.ListStore.load(bytes));
        } catch (IllegalArgumentException broken) {
            // One corrupt list must not hide the others.
            Log.w("WispLists", "An unreadable list was left out");
        }
        return lists;
    }

    public static void saveList(Context ctx, String contactId, app.list.codec.ListStore list) throws GeneralSecurityException, java.io.IOException {
        MessageStore store = MessageStore.getInstance(ctx);
        String conv = ConversationKeys.keyFor(ctx, contactId);
        // Serializing before taking the lock keeps the locked section to encryption and the write.
        int id = list.id; byte[] bytes = list.toBytes();
        synchronized (store) {
            ContentValues values = new ContentValues();
            values.put("address", conv); values.put("list_id", Integer.valueOf(id));
            values.put("state", LocalCrypto.encrypt(store.context, "list:" + id + ":" + conv, bytes));
            values.put("updated_at", Long.valueOf(System.currentTimeMillis()));
            // A row that conflicts with a unique key of the table is replaced instead of failing.
            store.helper.getWritableDatabase().insertWithOnConflict("lists", null, values, SQLiteDatabase.CONFLICT_REPLACE);
        }
    }
}
