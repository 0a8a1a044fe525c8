/*
 * Carries out one conversation-screen action, picked by the action number given at construction,
 * for the address held by the ThreadActivity. Actions 0 to 28 each have a case, and any other
 * number shows the hold-to-record hint. Many cases change the messenger's store or settings for
 * the address, notify listeners and reload the messages; others open screens, dialogs or toasts.
 * Some chain by creating another instance: 12 posts 16 and 20 posts 18 to the main handler, 13
 * passes 17 to the background executor, and 23 keeps 1 as the pending action while asking for the
 * microphone permission.
 */
package nl.norlavo.wisp.ui;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.provider.ContactsContract;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.Executor;

import camera.WispSupport;
import app.share.ShareDialog;
import app.features.MediaEngine;
import app.features.MessageStore;
import app.features.SmsFacade;
import app.math.WireFrames;
import app.messaging.MessageUtils;
import nl.norlavo.wisp.R;
import app.session.ChunkHeader;
import app.session.Combinations;
import app.session.ContactCheckTask;
import app.session.DisappearUtil;
import app.session.RetryState;
import app.session.SecureMessenger;
import app.session.SessionResetTask;
import app.session.UiTask2;

public final class ThreadActionTask2 implements Runnable {
    /**
     * Selects the case that run takes; fixed for the life of the task.
     */
    public final int action;
    public final ThreadActivity activity;

    public ThreadActionTask2(ThreadActivity activity, int action) {
        this.action = action;
        this.activity = activity;
    }

    @Override
    public final void run() {
        try {
            int action = this.action;
            // Used only in case 26, to pick the phone list when the contacts permission is
            // missing.
            int zero = 0;
            switch (action) {
                case 0: {
                    ThreadActivity activity = this.activity;
                    String address = activity.address;
                    SecureMessenger messenger = SmsFacade.getStore(activity);
                    // The store is keyed by the canonical form of the address, and here that
                    // entry's counter goes back to 0.
                    messenger.store.setCounter(messenger.canonicalAddress(address), 0);
                    SmsFacade.notifyListeners();
                    return;
                }
                case 1: {
                    ThreadActivity activity = this.activity;
                    // Opens the voice recorder, with ThreadConsumer in mode 0 receiving its
                    // result; case 23 stores this case as the pending action before asking for the
                    // microphone permission.
                    WispUtils.showVoiceRecorder(activity, activity.mainHandler, activity.backgroundExecutor, activity.messageLoaderInstance, new ThreadConsumer(activity, 0));
                    return;
                }
                case 2: {
                    ThreadActivity activity = this.activity;
                    String address = activity.address;
                    SecureMessenger messenger = SmsFacade.getStore(activity);
                    // Cases 2 and 3 do the same work: clear flag 1 for the canonical address, then
                    // reload.
                    messenger.store.clearFlag(messenger.canonicalAddress(address), 1);
                    activity.loadMessages();
                    return;
                }
                case 3: {
                    ThreadActivity activity = this.activity;
                    String address = activity.address;
                    SecureMessenger messenger = SmsFacade.getStore(activity);
                    messenger.store.clearFlag(messenger.canonicalAddress(address), 1);
                    activity.loadMessages();
                    return;
                }
                case 4: {
                    ThreadActivity activity = this.activity;
                    String address = activity.address;
                    SmsFacade.getStore(activity).setConversationTimer(address, 2);
                    SmsFacade.notifyListeners();
                    activity.loadMessages();
                    return;
                }
                case 5: {
                    ThreadActivity activity = this.activity;
                    // Unblocking uses the application context and the raw address, not the
                    // canonical form.
                    MessageUtils.unblockNumber(activity.getApplicationContext(), activity.address);
                    activity.loadMessages();
                    return;
                }
                case 6: {
                    ThreadActivity activity = this.activity;
                    SmsFacade.resetEncryption(activity, activity.address);
                    activity.loadMessages();
                    return;
                }
                case 7: {
                    ThreadActivity activity = this.activity;
                    String address = activity.address;
                    SecureMessenger messenger = SmsFacade.getStore(activity);
                    String canonical = messenger.canonicalAddress(address);
                    RetryState retry;
                    synchronized (messenger.lock) {
                        // The latest settled request of type 1 is read under the messenger lock;
                        // the timer setup below is sent after the lock is released.
                        retry = SecureMessenger.latestSettled(messenger.store.getRequests(canonical, 1));
                    }
                    // With no settled request nothing is sent, but listeners are still notified
                    // and the messages reloaded.
                    if (retry != null) {
                        int kind = retry.kind;
                        List durations = DisappearUtil.durations;
                        // The setup goes out with both the raw and the canonical address and a
                        // header of type 2 built from the request's kind.
                        messenger.sendTimerSetup(address, canonical, new ChunkHeader(2, kind, 0L), DisappearUtil.describeSetting(retry.start), new ContactCheckTask(messenger, canonical, retry, 0));
                    }
                    SmsFacade.notifyListeners();
                    activity.loadMessages();
                    return;
                }
                case 8: {
                    ThreadActivity activity = this.activity;
                    String address = activity.address;
                    SecureMessenger messenger = SmsFacade.getStore(activity);
                    String canonical = messenger.canonicalAddress(address);
                    Object lock = messenger.lock;
                    // Breaking out of l1 skips both the confirmed-number update and encryptionOn
                    // and goes straight to the reload; that happens when there is no safety code
                    // or when the reset task cannot be queued.
                    l1: {
                        String answer;
                        synchronized (lock) {
                            answer = messenger.getSafetyCode(canonical);
                            if (answer == null) {
                                break l1;
                            }
                            try {
                                messenger.enqueueTask(new SessionResetTask(messenger, canonical, 0));
                            } catch (Exception error) {
                                // A failure to queue the reset is logged and, through the break,
                                // leaves the number unconfirmed.
                                MediaEngine engine = messenger.context.eighth;
                                MediaEngine.logError("Could not complete the setup with the kept answer", error);
                                break l1;
                            }
                        }
                        SharedPreferences sharedPreferences = messenger.context.sixth.context.getSharedPreferences("wisp_own_numbers", Context.MODE_PRIVATE);
                        // The stored set is copied into a new HashSet before the answer is added,
                        // because Android forbids changing the set returned by getStringSet, and a
                        // changed instance may not be saved.
                        HashSet set = new HashSet<>(sharedPreferences.getStringSet("confirmed",
                                Collections.EMPTY_SET));
                        set.add(answer);
                        sharedPreferences.edit().putStringSet("confirmed", set).apply();
                        messenger.context.extra.encryptionOn(address);
                    }
                    activity.loadMessages();
                    return;
                }
                case 9: {
                    ThreadActivity activity = this.activity;
                    WispSupport.setNotSpam(activity.getApplicationContext(), activity.address, true);
                    activity.loadMessages();
                    return;
                }
                case 10: {
                    ThreadActivity activity = this.activity;
                    SmsFacade.cancelSetup(activity, activity.address);
                    activity.loadMessages();
                    return;
                }
                case 11: {
                    // Only re-enables the banner's primary button; nothing is reloaded.
                    this.activity.bannerPrimaryButton.setEnabled(true);
                    return;
                }
                case 12: {
                    ThreadActivity activity = this.activity;
                    String address = activity.address;
                    SecureMessenger messenger = SmsFacade.getStore(activity);
                    // When sending is not allowed for the address nothing is requested, yet the
                    // asked-again toast is still posted below.
                    if (messenger.allowsSending(address)) {
                        String canonical = messenger.canonicalAddress(address);
                        MessageStore store = messenger.store;
                        ArrayList list;
                        synchronized (store) {
                            list = new ArrayList<>();
                            // Under the store's monitor, the query collects partial messages for
                            // the address whose request count is below 1000000, so rows that case
                            // 14 raised to exactly 1000000 are left out; a row with requests 3 is
                            // picked, one with requests 1000000 is not.
                            Cursor cursor = store.dbHelper.getWritableDatabase()
                                    .query("partials", new String[]{"msg_id", "total"},
                                    "address = ? AND requests < ?", new String[]{canonical, String.valueOf(1000000)}, null,
                                    null, null);
                            try {
                                while (cursor.moveToNext()) {
                                    int msgId = cursor.getInt(0);
                                    int total = cursor.getInt(1);
                                    // For each row, the chunk indexes are read with its msg_id and
                                    // total and kept in a Combinations item with the canonical
                                    // address.
                                    list.add(new Combinations(msgId, canonical,
                                            MessageStore.readChunkIndexes(store.dbHelper.getWritableDatabase(), canonical, msgId, total)));
                                }
                            } catch (Throwable error) {
                                // On any failure the cursor is closed and an error from the close
                                // is attached as suppressed, so the first error is the one thrown;
                                // on success the cursor is closed after the loop.
                                Throwable primary = error;
                                if (cursor != null) {
                                    try {
                                        cursor.close();
                                    } catch (Throwable closeFailure) {
                                        primary.addSuppressed(closeFailure);
                                    }
                                }
                                throw primary;
                            }
                            cursor.close();
                        }
                        // The request for each collected partial is sent and its row then
                        // counts one more request. This loop runs outside the store
                        // lock.
                        int size = list.size();
                        int index = 0;
                        while (index < size) {
                            Object entry = list.get(index);
                            index++;
                            Combinations item = (Combinations) entry;
                            messenger.sendControlMessage(canonical, address, WireFrames.packIdList(item.count, item.options), false);
                            messenger.store.markMissingRequested(canonical, item.count);
                        }
                    }
                    SmsFacade.notifyListeners();
                    activity.mainHandler.post(new ThreadActionTask2(activity, 16));
                    activity.loadMessages();
                    return;
                }
                case 13: {
                    ThreadActivity activity = this.activity;
                    // The key exchange confirmation in case 17 is handed to the background
                    // executor instead of running here.
                    activity.backgroundExecutor.execute(new ThreadActionTask2(activity, 17));
                    return;
                }
                case 14: {
                    ThreadActivity activity = this.activity;
                    String address = activity.address;
                    SecureMessenger messenger = SmsFacade.getStore(activity);
                    MessageStore store = messenger.store;
                    String canonical = messenger.canonicalAddress(address);
                    synchronized (store) {
                        // Raising every partial's request count to 1000000 stops case 12 from
                        // asking for those parts again, since its query only takes rows below that
                        // value.
                        store.dbHelper.getWritableDatabase()
                                .execSQL("UPDATE partials SET requests = ? WHERE address = ?",
                                new Object[]{Integer.valueOf(1000000), canonical});
                    }
                    SmsFacade.notifyListeners();
                    activity.loadMessages();
                    return;
                }
                case 15: {
                    ThreadActivity activity = this.activity;
                    activity.getClass();
                    Toast.makeText(activity, R.string.music_liked_toast, Toast.LENGTH_SHORT).show();
                    return;
                }
                case 16: {
                    ThreadActivity activity = this.activity;
                    activity.getClass();
                    Toast.makeText(activity, R.string.asked_again_toast, Toast.LENGTH_SHORT).show();
                    return;
                }
                case 17: {
                    ThreadActivity activity = this.activity;
                    SmsFacade.confirmKeyExchange(activity, activity.address, null);
                    activity.loadMessages();
                    return;
                }
                case 18: {
                    ThreadActivity activity = this.activity;
                    activity.loadMessages();
                    return;
                }
                case 19: {
                    ThreadActivity activity = this.activity;
                    // The banner is refreshed only when a conversation is loaded and the activity
                    // is still alive.
                    if (activity.conversation != null && !activity.isDestroyed()) {
                        activity.updateSecurityBanner(activity.conversation);
                    }
                    return;
                }
                case 20: {
                    ThreadActivity activity = this.activity;
                    // Posts a plain reload, case 18, to the main handler.
                    activity.mainHandler.post(new ThreadActionTask2(activity, 18));
                    return;
                }
                case 21: {
                    // Resets the chat session without reloading the messages.
                    this.activity.chatSession.reset();
                    return;
                }
                case 22: {
                    ThreadActivity activity = this.activity;
                    String address = activity.address;
                    int[] colourIndices = DrawingActivity.COLOUR_INDICES;
                    // The drawing screen receives the address under the extra key address; case 28
                    // opens the music screen the same way.
                    activity.startActivity(new Intent(activity, DrawingActivity.class).putExtra("address", address));
                    return;
                }
                case 23: {
                    ThreadActivity activity = this.activity;
                    // Voice needs the codec2 library; without it a long toast says voice is
                    // unavailable, and neither the recorder nor a permission request is shown.
                    if (!app.sms.MessageUtils.loadCodec2Library()) {
                        Toast.makeText(activity, R.string.voice_unavailable, Toast.LENGTH_LONG).show();
                    } else if (activity.checkSelfPermission("android.permission.RECORD_AUDIO") == PackageManager.PERMISSION_GRANTED) {
                        WispUtils.showVoiceRecorder(activity, activity.mainHandler, activity.backgroundExecutor, activity.messageLoaderInstance, new ThreadConsumer(activity, 0));
                    } else {
                        // Case 1 is stored as the activity's pending action before the permission
                        // request is launched.
                        activity.pendingAction = new ThreadActionTask2(activity, 1);
                        activity.recordPermissionLauncher.launch("android.permission.RECORD_AUDIO");
                    }
                    return;
                }
                case 24: {
                    ThreadActivity activity = this.activity;
                    // ThreadCallbacks in mode 8 is passed as the dialog's callback, and case 27
                    // hands the same kind of callback to the share dialog.
                    WispUtils.showSecretDialog(activity, activity.backgroundExecutor, activity.address, null, new ThreadCallbacks(activity, 8));
                    return;
                }
                case 25: {
                    ThreadActivity activity = this.activity;
                    Executor executor = activity.backgroundExecutor;
                    String address = activity.address;
                    String contactName = activity.contactName;
                    Context applicationContext = activity.getApplicationContext();
                    executor.execute(new UiTask2(applicationContext, address, activity, contactName));
                    return;
                }
                case 26: {
                    ThreadActivity activity = this.activity;
                    try {
                        androidx.activity.result.ActivityResultLauncher contactLauncher = activity.startForResultLauncher;
                        // With READ_CONTACTS granted the picker lists contacts; without it, for
                        // example after the user denied the permission, it lists entries from
                        // Phone.CONTENT_URI.
                        int useContacts = activity.checkSelfPermission("android.permission.READ_CONTACTS") == PackageManager.PERMISSION_GRANTED ? 1 : zero;
                        contactLauncher.launch(new Intent("android.intent.action.PICK",
                                useContacts != 0 ? ContactsContract.Contacts.CONTENT_URI
                                : ContactsContract.CommonDataKinds.Phone.CONTENT_URI));
                    } catch (ActivityNotFoundException e) {
                        // When no installed app handles the pick intent, a toast is shown instead
                        // of letting the exception escape.
                        Toast.makeText(activity, R.string.contact_no_contacts_app, Toast.LENGTH_LONG).show();
                    }
                    return;
                }
                case 27: {
                    ThreadActivity activity = this.activity;
                    String address;
                    ShareDialog payload = new ShareDialog(activity, activity.backgroundExecutor, address = activity.address, new ThreadCallbacks(activity, 8));
                    List gameInvites = activity.gameInvites;
                    String contactName = activity.contactName;
                    // The contact name is passed when known, otherwise the address.
                    payload.show(contactName != null ? contactName : address, gameInvites);
                    return;
                }
                case 28: {
                    ThreadActivity activity = this.activity;
                    String address = activity.address;
                    activity.startActivity(new Intent(activity, MusicActivity.class).putExtra("address", address));
                    return;
                }
                // Any action number outside 0 to 28 shows the hold hint, for example 29 or -1.
                default: {
                    ThreadActivity activity = this.activity;
                    activity.getClass();
                    Toast.makeText(activity, R.string.voice_hold_hint, Toast.LENGTH_SHORT).show();
                    return;
                }
            }
        } catch (Throwable thrown) {
            // rethrowUnchecked always throws, so this throw never runs; it is there so the
            // compiler sees that the method ends here.
            throw rethrowUnchecked(thrown);
        }
    }

    /**
     * T appears only in the throws clause, so the call site infers RuntimeException, and the
     * unchecked cast lets any checked exception leave run without being wrapped or declared.
     */
    private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
