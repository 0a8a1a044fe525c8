package nl.norlavo.wisp.secure;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.Collections;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Consumer;

import nl.norlavo.wisp.util.DraftText;

/**
 * Drafts in the secure store.
 *
 * <p>One draft per contact, keyed by the normalized number, so a draft written as
 * "0612" can be found again when the thread is opened as "+31612".
 *
 * <p>All work happens on one background thread.
 */
public final class Drafts {
    private static final String TAG = "WispDrafts";

    /** Single worker so writes keep their order. */
    private static final ExecutorService SERIAL = Executors.newSingleThreadExecutor(r -> {
        Thread thread = new Thread(r, "wisp-drafts");
        // Daemon, so an idle worker never holds up shutdown of the VM.
        thread.setDaemon(true);
        return thread;
    });

    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    private Drafts() {}

    /** Saves a draft, replacing whatever was there; text with nothing to save deletes it. */
    public static void save(Context base, String address, String text) {
        Context context = base.getApplicationContext();
        // Cleaned on the caller's thread. A null result means the draft gets deleted.
        String clean = DraftText.toSave(text);
        SERIAL.execute(() -> {
            // Normalizing queries telephony for the country, so it runs on the worker.
            String key = PhoneNumbers.normalize(context, address);
            try {
                if (clean == null) {
                    SecureStore.get(context).deleteDraft(key);
                } else {
                    SecureStore.get(context).putDraft(key, clean);
                }
            } catch (Exception e) {
                Log.w(TAG, "saving a draft failed: " + e.getClass().getSimpleName());
            }
        });
    }

    /**
     * Adds text that a failed send handed back to the stored draft.
     */
    public static void keep(Context base, String address, String leftover) {
        Context context = base.getApplicationContext();
        SERIAL.execute(() -> {
            String key = PhoneNumbers.normalize(context, address);
            try {
                SecureStore store = SecureStore.get(context);
                // Unlike save(), having nothing to keep leaves the existing draft untouched rather
                // than deleting it.
                String saved = DraftText.toSave(DraftText.combine(store.draft(key), leftover));
                if (saved != null) store.putDraft(key, saved);
            } catch (Exception e) {
                Log.w(TAG, "keeping a reply failed: " + e.getClass().getSimpleName());
            }
        });
    }

    /** Removes a draft. */
    public static void delete(Context base, String address) {
        save(base, address, null);
    }

    /** Reads one contact's draft and hands it back on the main thread. */
    public static void load(Context base, String address, Consumer<String> callback) {
        Context context = base.getApplicationContext();
        SERIAL.execute(() -> {
            String draft;
            try {
                String key = PhoneNumbers.normalize(context, address);
                // A failure here is logged and the callback then receives null.
                draft = SecureStore.get(context).draft(key);
            } catch (Exception e) {
                Log.w(TAG, "loading a draft failed: " + e.getClass().getSimpleName());
                draft = null;
            }
            String result = draft;
            // The callback runs on the main thread and may receive null.
            MAIN.post(() -> callback.accept(result));
        });
    }

    /**
     * Every draft, by normalized number.
     *
     * <p>Blocks while the worker drains its queue, so it must NOT be called on the
     * main thread.
     */
    public static Map<String, String> all(Context base) {
        Context context = base.getApplicationContext();
        try {
            // This is queued behind pending writes, so the result includes them. Any failure or
            // interrupt yields an empty map.
            return SERIAL.submit(() -> SecureStore.get(context).drafts()).get();
        } catch (Exception e) {
            Log.w(TAG, "reading drafts failed: " + e.getClass().getSimpleName());
            return Collections.emptyMap();
        }
    }

    /** The key a number's draft is stored under, for matching against {@link #all}. */
    public static String key(Context base, String address) {
        // Normalizes on the caller's thread, using the same key form as the stored drafts.
        return PhoneNumbers.normalize(base, address);
    }
}
