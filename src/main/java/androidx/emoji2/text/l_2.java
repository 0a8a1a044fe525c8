package androidx.emoji2.text;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;

import com.google.android.material.button.MaterialButton;

import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.function.Consumer;
import java.util.function.Supplier;

import androidx.activity.RunnableDispatcher;
import app.chat.ChatMessage;
import app.core.SmsBackupHelper;
import app.features.ChatUtils;
import app.features.LocalCrypto;
import app.features.MessageStore;
import app.features.ResultSupplier;
import app.features.SmsFacade;
import app.features.SmsRepository;
import app.messaging.ContactNames;
import app.session.UiTask2;
import nl.norlavo.wisp.R;
import nl.norlavo.wisp.ui.BackupActivity;
import nl.norlavo.wisp.ui.BackupStepTask;
import nl.norlavo.wisp.ui.CombineActivity;
import nl.norlavo.wisp.ui.CombinedChatActivity;
import nl.norlavo.wisp.ui.FunctionReceiver;
import nl.norlavo.wisp.ui.WispUtils;
import nl.norlavo.wisp.util.DraftText;

/**
 * The app's deferred actions with three captured values; {@code kind} picks the action and the
 * types the values must have. Drafts are kept encrypted in the "drafts" table, one per
 * conversation key.
 */
public final class l_2 implements Runnable {
    public final int kind;
    public final Object first;
    public final Object second;
    public final Object third;

    public l_2(Object first, Object second, Object third, int kind) {
        this.kind = kind;
        this.first = first;
        this.second = second;
        this.third = third;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 11: {
                // Saves a draft under the key the supplier gives; blank text removes it.
                String key = (String) ((Supplier) first).get();
                saveDraft((Context) third, key, DraftText.toSave((String) second));
                return;
            }
            case 12: {
                // A reply that could not be sent joins the conversation's draft.
                Context context = (Context) first;
                String key = (String) new ResultSupplier(0, context, (String) second).get();
                String kept = DraftText.toSave(DraftText.combine(loadDraft(context, key), (String) third));
                if (kept != null) {
                    saveDraft(context, key, kept);
                }
                return;
            }
            case 13:
            case 14: {
                // Reads the draft of one conversation (13) or of a combined chat (14) and hands
                // it, possibly null, to the consumer on the main thread.
                Context context = (Context) first;
                String key = (String) new ResultSupplier(kind == 13 ? 0 : 1, context, (String) second).get();
                String draft = loadDraft(context, key);
                Consumer consumer = (Consumer) third;
                ChatUtils.mainHandler.post(() -> consumer.accept(draft));
                return;
            }
            case 18: {
                // Writes a built backup to the file the user chose.
                BackupActivity activity = (BackupActivity) first;
                try (OutputStream out = activity.getContentResolver().openOutputStream((Uri) second, "wt")) {
                    out.write((byte[]) third);
                    out.flush();
                    activity.getSharedPreferences("wisp_backup", Context.MODE_PRIVATE).edit()
                            .putLong("last_backup", System.currentTimeMillis()).apply();
                    activity.postToMain(new BackupStepTask(activity, 1));
                    activity.postToMain(new BackupStepTask(activity, 7));
                } catch (Exception e) {
                    Log.w("WispBackup", "writing the backup failed", e);
                    activity.postToMain(new BackupStepTask(activity, 6));
                }
                return;
            }
            case 19: {
                // Builds the encrypted backup (with the YubiKey's challenge and response when
                // given), keeps it and asks where to save it.
                BackupActivity activity = (BackupActivity) first;
                try {
                    activity.pendingBackup = SmsBackupHelper.buildEncryptedBackup(activity,
                            (byte[]) second, (byte[]) third);
                    String day = new SimpleDateFormat("yyyy-MM-dd", Locale.ROOT).format(new Date());
                    activity.postToMain(new RunnableDispatcher(activity, 18, day));
                } catch (Exception e) {
                    Log.w("WispBackup", "building the backup failed", e);
                    activity.postToMain(new BackupStepTask(activity, 6));
                }
                return;
            }
            case 21: {
                // Looks up the name for the combine screen, then fills it in on the main thread.
                CombineActivity activity = (CombineActivity) first;
                String name = ContactNames.lookupName(activity, activity.address);
                activity.runOnUiThread(new UiTask2(activity, name == null ? activity.address : name,
                        (TextView) second, (MaterialButton) third, 2));
                return;
            }
            case 22: {
                // Shows the reply bar of a combined chat for a message whose key was just made.
                CombinedChatActivity activity = (CombinedChatActivity) first;
                ChatMessage message = (ChatMessage) third;
                if (!activity.isDestroyed()) {
                    activity.encryptionKey = (byte[]) second;
                    ((TextView) activity.findViewById(R.id.reply_to)).setText(message.isOutgoing()
                            ? activity.getString(R.string.reply_to_self)
                            : activity.getString(R.string.reply_to, activity.ownerName));
                    ((TextView) activity.findViewById(R.id.reply_text)).setText(WispUtils.previewText(message));
                    activity.findViewById(R.id.reply_bar).setVisibility(View.VISIBLE);
                    activity.inputField.requestFocus();
                    activity.getSystemService(InputMethodManager.class).showSoftInput(activity.inputField, 1);
                    activity.updateCostHint();
                }
                return;
            }
            case 23: {
                // Attach sheet "secret" of a combined chat.
                CombinedChatActivity activity = (CombinedChatActivity) first;
                WispUtils.showSecretDialog(activity, activity.backgroundExecutor, (String) second, null,
                        (FunctionReceiver) third);
                return;
            }
            case 24: {
                // Attach sheet "list" of a combined chat: loads the lists, then shows them.
                CombinedChatActivity activity = (CombinedChatActivity) first;
                activity.backgroundExecutor.execute(new UiTask2(activity.getApplicationContext(),
                        (String) second, activity, (String) third));
                return;
            }
            case 25: {
                // Sends a failed message again to the given number, as a thread does.
                CombinedChatActivity activity = (CombinedChatActivity) first;
                ChatMessage message = (ChatMessage) second;
                // The message is removed from both stores before its body is sent again.
                SmsRepository.deleteMessage(activity, message.id);
                MessageStore.getInstance(activity).deleteById(message.id);
                SmsFacade.sendMessage(activity, (String) third, message.text);
                return;
            }
            case 17: {
                // An MMS notice from MmsDeliverReceiver (pdu, context, pending result): its sender
                // gets a message notification; the broadcast is finished either way.
                Context context = (Context) second;
                try {
                    String sender = nl.norlavo.wisp.sms.MmsNotification.sender((byte[]) first);
                    if (sender != null) {
                        app.messaging.NotificationHelper.showMessageNotification(context,
                                SmsRepository.getThreadId(context, sender), sender,
                                context.getString(R.string.notify_hidden_title), false, false, false);
                    }
                } finally {
                    ((android.content.BroadcastReceiver.PendingResult) third).finish();
                }
                return;
            }
            case 15: {
                // A new shared list for a chat (this side starts it, owner 0); the consumer gets its id.
                Context context = (Context) first;
                app.list.codec.ListStore list = new app.list.codec.ListStore(
                        app.features.ListStore.random.nextInt(Integer.MAX_VALUE - 1) + 1, 0);
                list.name = "List";
                try {
                    app.features.ListStore.saveList(context, (String) second, list);
                } catch (Exception e) {
                    Log.w("WispLists", "Could not keep a new list", e);
                    return;
                }
                ((Consumer) third).accept(list.id);
                return;
            }
            case 16: {
                // List changes that came in with messages are applied to the chat's lists; a full
                // list of one not known yet starts it on this side (owner 1).
                Context context = (Context) second;
                String address = (String) third;
                boolean changed = false;
                for (Object bytes : (java.util.List) first) {
                    app.list.codec.ListChange change = app.list.codec.ListChange.parse((byte[]) bytes);
                    app.list.codec.ListStore list = app.features.ListStore.findList(change.revision, context, address);
                    if (list == null && change.kind == 1) {
                        list = new app.list.codec.ListStore(change.revision, 1);
                    }
                    if (list != null && list.applyUpdate(change)) {
                        try {
                            app.features.ListStore.saveList(context, address, list);
                            changed = true;
                        } catch (Exception e) {
                            Log.w("WispLists", "Could not keep a received list change", e);
                        }
                    }
                }
                if (changed) {
                    SmsFacade.notifyListeners();
                }
                return;
            }
            default:
                throw new UnsupportedOperationException("l_2 kind " + kind);
        }
    }

    /** The stored draft of a conversation key, or null. */
    public static String loadDraft(Context context, String key) {
        MessageStore store = MessageStore.getInstance(context);
        synchronized (store) {
            try (Cursor cursor = store.db().query("drafts", new String[] {"text"}, "address = ?",
                    new String[] {key}, null, null, null)) {
                if (cursor.moveToFirst()) {
                    return new String(LocalCrypto.decrypt(store.context, "draft:" + key, cursor.getBlob(0)),
                            StandardCharsets.UTF_8);
                }
            } catch (Exception e) {
                Log.w("WispDrafts", "reading a draft failed", e);
            }
        }
        return null;
    }

    /** Stores or, for null text, removes the draft of a conversation key. */
    public static void saveDraft(Context context, String key, String text) {
        MessageStore store = MessageStore.getInstance(context);
        synchronized (store) {
            try {
                SQLiteDatabase db = store.db();
                if (text == null) {
                    db.delete("drafts", "address = ?", new String[] {key});
                    return;
                }
                ContentValues values = new ContentValues();
                values.put("address", key);
                values.put("text", LocalCrypto.encrypt(store.context, "draft:" + key,
                        text.getBytes(StandardCharsets.UTF_8)));
                values.put("updated_at", System.currentTimeMillis());
                db.insertWithOnConflict("drafts", null, values, SQLiteDatabase.CONFLICT_REPLACE);
            } catch (Exception e) {
                Log.w("WispDrafts", "saving a draft failed", e);
            }
        }
    }
}
