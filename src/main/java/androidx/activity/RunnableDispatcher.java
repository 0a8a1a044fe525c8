/*
 * Runs one of many small deferred actions, chosen by an integer kind, and casts its two captured
 * values to whatever that kind expects. Most kinds just forward to an activity, dialog or
 * messaging object. The larger ones build and queue a local-link packet for a move, read a picked
 * backup file and route it by its flag byte, or load several conversations and merge them into one
 * combined chat view. Nothing is shared between runs beyond the three final fields set at
 * construction. A kind paired with values of the wrong types fails with a ClassCastException when
 * run() executes.
 */
package androidx.activity;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.net.Uri;
import android.text.Html;
import android.text.Spanned;
import android.util.Log;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import nl.norlavo.wisp.ui.BaseWispActivity;

import app.attachment.Sketch;

import app.restore.RestoreResult;

import app.contact.ContactEntry;

import app.core.ConversationKeys;

import app.share.ShareDialog;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;

import app.features.GameHelper;
import app.features.ResultSupplier;
import app.features.SmsFacade;

import app.game.GameEvent;
import app.game.GameNode;
import app.game.GameType;

import app.common.SortComparator;

import app.listeners.GameBoard;

import app.math.BackupCodec;
import nl.norlavo.wisp.crypto.BackupException;
import app.math.BackupKeyStore;

import app.media.SongPlayer2;

import app.chat.ChatMessage;

import app.messaging.LastSmsTimeFunction;
import app.messaging.MessageUtils;
import app.messaging.NotificationHelper;
import app.messaging.PhoneNumbers;

import app.runner.SmallNodeListener;
import app.runner.SoundLink;

import app.session.ExpiryCheck;
import app.session.SecureMessenger;
import app.session.Validity;

import app.util.MathUtil;

import nl.norlavo.wisp.R;
import nl.norlavo.wisp.ui.BackupActivity;
import nl.norlavo.wisp.ui.BackupResultRunnable;
import nl.norlavo.wisp.ui.BackupDataTask;
import nl.norlavo.wisp.ui.BackupStepTask;
import nl.norlavo.wisp.ui.ChatLoadResult;
import nl.norlavo.wisp.ui.CombineActivity;
import nl.norlavo.wisp.ui.CombinedChatActivity;
import nl.norlavo.wisp.ui.CombinedChatConsumer;
import nl.norlavo.wisp.ui.CombinedChatRefresher;
import nl.norlavo.wisp.ui.CombinedChatRunnable;
import nl.norlavo.wisp.ui.ContactSecurityActivity;
import nl.norlavo.wisp.ui.GameActionMenu;
import nl.norlavo.wisp.ui.GameActivity;
import nl.norlavo.wisp.ui.PhoneGameHelper;
import nl.norlavo.wisp.ui.ThreadActivity;
import nl.norlavo.wisp.ui.ThreadTextConsumer;
import nl.norlavo.wisp.ui.WispUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.BlockingQueue;

/**
 * Runs one of several small deferred actions; {@code kind} selects the action and
 * {@code primary}/{@code secondary} carry its two captured values.
 */
public final class RunnableDispatcher implements Runnable {
    /**
     * Selects the branch in run(). Any value without its own case, such as 0 to 5, 7 to 13 or 29
     * and above, falls through to the Go pass action.
     */
    public final int kind;
    /**
     * First captured value. Its type depends on kind, for example a SoundLink for 6 or a
     * BackupActivity for 17 to 19.
     */
    public final Object primary;
    public final Object secondary;

    /**
     * The arguments come in the order primary, kind, secondary, not in field order. Callers must
     * pass the selector in the middle.
     */
    public RunnableDispatcher(Object primary, int kind, Object secondary) {
        this.kind = kind;
        this.primary = primary;
        this.secondary = secondary;
    }

    @Override
    @SuppressWarnings({"unchecked", "rawtypes"})
    public final void run() {
        switch (this.kind) {
            case 6: {
                SoundLink link = (SoundLink) this.primary;
                String move = (String) this.secondary;
                try {
                    // A packet is queued only when the dispatcher accepts the frame. A false
                    // result drops the move silently.
                    if (link.dispatcher.onFrameReceived(move)) {
                        BlockingQueue outbox = link.outbox;
                        SmallNodeListener header = link.listener;
                        // packet: type byte, 6 bytes of encoded move, trailing header byte
                        byte[] packet = new byte[8];
                        // Type byte 5 when a pairing key exists, otherwise 2.
                        packet[0] = (byte) (header.pairingKey != null ? 5 : 2);
                        // Copies only the first six bytes of the move hash. A hash shorter than
                        // six bytes throws IndexOutOfBoundsException, which the catch below logs.
                        System.arraycopy(header.moveHash(move), 0, packet, 1, 6);
                        packet[7] = header.nonce;
                        outbox.add(packet);
                    }
                } catch (RuntimeException e) {
                    Log.w("WispLocalLink", "couldn't take a move", e);
                }
                return;
            }
            case 14:
                ((ThreadTextConsumer) this.primary).accept((String) this.secondary);
                return;
            case 15:
                ((CombinedChatConsumer) this.primary).accept((String) this.secondary);
                return;
            case 16: {
                SongPlayer2 player = (SongPlayer2) this.primary;
                // Only element 0 of the array is read. It is the focus token captured when this
                // stop was scheduled.
                nl.norlavo.wisp.voice.AudioFocus[] indexes = (nl.norlavo.wisp.voice.AudioFocus[]) this.secondary;
                nl.norlavo.wisp.voice.AudioFocus keyIndex = indexes[0];
                synchronized (player) {
                    // Compares by identity under the player's lock. If another focus has replaced
                    // the captured one, the stop is skipped, so a late stop cannot cut off newer
                    // playback.
                    if (player.focus != keyIndex) {
                        return;
                    }
                }
                // stop() runs after the lock is released. The focus could still change between the
                // check and this call.
                player.stop();
                return;
            }
            case 17: {
                BackupActivity backupActivity = (BackupActivity) this.primary;
                RestoreResult restoreResult = (RestoreResult) this.secondary;
                // Closes any pending progress dialog before showing the result, so the two never
                // appear together.
                backupActivity.dismissPendingDialog();
                int restoredCount = restoreResult.restoredCount;
                int messageCount = restoreResult.messageCount;
                backupActivity.showStatus(backupActivity.getString(R.string.backup_restored,
                        new Object[] { restoredCount, messageCount }));
                MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(backupActivity);
                builder.setTitle(R.string.backup_restored_title);
                // Newlines in the string resource become <br> because Html.fromHtml treats plain
                // newlines as whitespace. Flag 0 is the legacy HTML mode.
                Spanned body = Html.fromHtml(backupActivity.getString(R.string.backup_restored_body,
                        new Object[] { restoredCount, messageCount }).replace("\n", "<br>"), 0);
                // Sets the message on the builder's parameters directly. It is the parsed Spanned,
                // so its formatting carries into the dialog.
                builder.P.mMessage = body;
                builder.setPositiveButton(android.R.string.ok, null);
                builder.show();
                return;
            }
            case 18: {
                BackupActivity backupActivity = (BackupActivity) this.primary;
                String suffix = (String) this.secondary;
                // Suggests a file name built from the suffix. For example, suffix "x" gives
                // "hibbem-backup-x.hibbembak".
                backupActivity.pickLauncher.launch("hibbem-backup-" + suffix + ".hibbembak");
                return;
            }
            case 19: {
                BackupActivity backupActivity = (BackupActivity) this.primary;
                Uri uri = (Uri) this.secondary;
                try {
                    InputStream inputStream = backupActivity.getContentResolver().openInputStream(uri);
                    try {
                        // A null stream throws here. It is then rethrown and ends in the generic
                        // catch below, which posts step task 2.
                        if (inputStream == null) {
                            throw new IOException("No input stream");
                        }
                        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
                        // Reads in 16 KiB chunks. A read of 0 or -1 ends the loop.
                        byte[] buffer = new byte[16384];
                        while (true) {
                            int read = inputStream.read(buffer);
                            if (read <= 0) {
                                break;
                            }
                            byteArrayOutputStream.write(buffer, 0, read);
                            // The limit is checked after every chunk. Once the collected bytes
                            // pass 209715200 (200 MiB), reading stops with an IOException.
                            if (byteArrayOutputStream.size() > 209715200) {
                                throw new IOException("Too large");
                            }
                        }
                        byte[] data = byteArrayOutputStream.toByteArray();
                        // Validates the header before any byte after the magic is read.
                        BackupCodec.checkHeader(data);
                        byte[] magic = BackupCodec.magic;
                        // the flag byte after the magic tells whether a 32-byte block follows
                        byte[] keyMaterial;
                        // The byte at magic.length + 1 is the flag. Bit 0 set means key material
                        // is present, and the data then goes to the password task instead of
                        // straight to restoreBackup.
                        if ((data[magic.length + 1] & 1) == 0) {
                            keyMaterial = null;
                        } else {
                            int length = magic.length;
                            if (data.length < length + 50) {
                                // A file too short to hold the key block fails with
                                // BackupException code 1. The BackupException handler reports it.
                                throw new BackupException(1);
                            }
                            keyMaterial = Arrays.copyOfRange(data, length + 18, length + 50);
                        }
                        if (keyMaterial == null) {
                            // Files without key material are restored at once, with no secret.
                            backupActivity.restoreBackup(data, null);
                        } else {
                            // The whole file is stored on the activity before the key task is
                            // posted, so that task can find the data for the later restore.
                            backupActivity.pendingSecret = data;
                            backupActivity.postToMain(new BackupDataTask(backupActivity, keyMaterial, 0));
                        }
                    } catch (Throwable e) {
                        if (inputStream != null) {
                            try {
                                inputStream.close();
                            } catch (Throwable suppressed) {
                                e.addSuppressed(suppressed);
                            }
                        }
                        throw e;
                    }
                    // On success the stream is closed here instead.
                    inputStream.close();
                } catch (BackupException e) {
                    // BackupException must stay caught before Exception, so its specific code
                    // reaches BackupResultRunnable. Any other exception becomes step task 2.
                    // Errors are not caught here.
                    backupActivity.postToMain(new BackupResultRunnable(backupActivity, e, 0));
                } catch (Exception e) {
                    backupActivity.postToMain(new BackupStepTask(backupActivity, 2));
                }
                return;
            }
            case 20: {
                Activity activity = (BaseWispActivity) this.primary;
                Runnable runnable = (Runnable) this.secondary;
                // Runs the wrapped action only while the activity is alive, so no UI work touches
                // a finishing or destroyed screen.
                if (!activity.isFinishing() && !activity.isDestroyed()) {
                    runnable.run();
                }
                return;
            }
            case 21: {
                ShareDialog payload = (ShareDialog) this.primary;
                GameNode node = (GameNode) this.secondary;
                // Sends the game kind taken from the node, not the node itself.
                payload.sendGame(node.kind);
                return;
            }
            case 22: {
                CombineActivity activity = (CombineActivity) this.primary;
                String address = (String) this.secondary;
                activity.startActivity(CombinedChatActivity.createIntent(activity, address));
                // Finishes the picker after starting the combined chat, so Back does not return to
                // it.
                activity.finish();
                return;
            }
            case 23: {
                CombinedChatActivity activity = (CombinedChatActivity) this.primary;
                Context context = (Context) this.secondary;
                List<String> addresses = SmsFacade.getContacts(context, activity.contactAddress);
                // A group that is not readable is not merged. The single address is the most
                // recent by last SMS time (mode 1) when there are several, otherwise the only one.
                if (!MessageUtils.isReadableGroup(context, addresses)) {
                    String address = addresses.size() > 1
                            ? NotificationHelper.latestBy(addresses, new LastSmsTimeFunction(context, 1))
                            : addresses.get(0);
                    activity.mainHandler2.post(new CombinedChatRunnable(activity, address, 0));
                } else {
                    SecureMessenger messenger = SmsFacade.getStore(context);
                    synchronized (messenger.timerLock) {
                        // Expired messages are deleted under the store's timer lock before
                        // anything loads, so they never appear in the merged list.
                        messenger.deleteExpiredMessages();
                    }
                    String lastUsed = MessageUtils.getFixedTarget(context, addresses.get(0));
                    LastSmsTimeFunction byLastSms = new LastSmsTimeFunction(context, 0);
                    // prefer the address matching the last used one, else pick by last SMS time
                    String subscription = null;
                    boolean matched = false;
                    if (lastUsed != null) {
                        // The first address, in list order, that is the same number as the last
                        // used target wins. Without a last used target, or with no match, the
                        // address with the latest SMS time (mode 0) is used.
                        for (String address : addresses) {
                            if (app.core.WispUtils.isSamePhoneNumber(address, lastUsed)) {
                                subscription = address;
                                matched = true;
                                break;
                            }
                        }
                    }
                    if (!matched) {
                        subscription = NotificationHelper.latestBy(addresses, byLastSms);
                    }
                    String contactIdentity = MessageUtils.firstKnownName(context, addresses);
                    ArrayList messages = new ArrayList<>();
                    HashMap labelsById = new HashMap<>();
                    HashMap addressesById = new HashMap<>();
                    ArrayList sessionIds = new ArrayList<>();
                    ArrayList metadata = new ArrayList<>();
                    int maxMessageLength = activity.maxMessageLength;
                    HashMap summaries = new HashMap<>();
                    int size = addresses.size();
                    long[] newestTimestamps = new long[size];
                    boolean[] truncated = new boolean[addresses.size()];
                    int index = -1;
                    boolean hasMore = false;
                    for (String address : addresses) {
                        index++;
                        // Reactions from every address are collected, including addresses whose
                        // load below finds no session.
                        metadata.addAll(SmsFacade.getReactions(context, address));
                        // Loads each address's chat from the start (-1), limited to the activity's
                        // message length, using the resumed flag for both options.
                        ChatLoadResult chatLoadResult = ChatLoadResult.load(context, address, -1L, maxMessageLength,
                                activity.resumed, activity.resumed);
                        long sessionId = chatLoadResult.sessionId;
                        long newest = 0L;
                        // A negative session id means the address has no session. Its messages are
                        // skipped, and its truncated and timestamp entries stay false and 0.
                        if (sessionId >= 0L) {
                            sessionIds.add(Long.valueOf(sessionId));
                            hasMore |= chatLoadResult.hasMore;
                            summaries.putAll(chatLoadResult.summaries);
                            ArrayList loaded = chatLoadResult.messages;
                            // An address is marked truncated only when more history exists and at
                            // least one message loaded.
                            truncated[index] = chatLoadResult.hasMore && !loaded.isEmpty();
                            if (!loaded.isEmpty()) {
                                // Records the time of the first loaded message, which the cutoff
                                // below uses.
                                newest = ((ChatMessage) loaded.get(0)).time;
                            }
                            newestTimestamps[index] = newest;
                            String label = PhoneNumbers.abbreviateNumber(address, addresses);
                            int count = loaded.size();
                            for (int i = 0; i < count; i++) {
                                ChatMessage chatMessage = (ChatMessage) loaded.get(i);
                                messages.add(chatMessage);
                                // Both maps are keyed by message id, so each merged message keeps
                                // its sender label and source address.
                                labelsById.put(chatMessage.id, label);
                                addressesById.put(chatMessage.id, address);
                            }
                        }
                    }
                    // Sorts the merged messages from all addresses into one order before trimming.
                    messages.sort(new SortComparator(4));
                    long cutoff = Long.MIN_VALUE;
                    // The cutoff is the largest recorded time among truncated addresses only.
                    // Example: truncated addresses with times 100 and 250 give 250. Untruncated
                    // ones are ignored.
                    for (int i = 0; i < size; i++) {
                        if (truncated[i]) {
                            cutoff = Math.max(cutoff, newestTimestamps[i]);
                        }
                    }
                    // With no truncated address the cutoff stays Long.MIN_VALUE and no message is
                    // removed.
                    if (cutoff != Long.MIN_VALUE) {
                        messages.removeIf(new ExpiryCheck(6, cutoff));
                    }
                    List merged = WispUtils.resolveReplies(context, metadata, messages, contactIdentity,
                            !hasMore ? null : new ResultSupplier(context, sessionIds));
                    HashMap contactValues = new HashMap<>();
                    for (String address : addresses) {
                        // Maps each address to whether its status is encrypted, for the view to
                        // show per number.
                        contactValues.put(address, SmsFacade.getStatus(context, address).isEncrypted());
                    }
                    // Roaming, SIM slot, default-SIM flag, label and game availability all come
                    // from the chosen subscription address.
                    boolean networkRoaming = BackupKeyStore.telephonyFor(context,
                            BackupKeyStore.subscriptionIdFor(context, subscription)).isNetworkRoaming();
                    int simSlot = BackupKeyStore.simSlotFor(context, subscription);
                    boolean simEnabled = BackupKeyStore.isDefaultSim(context, subscription);
                    String subscriptionLabel = PhoneNumbers.abbreviateNumber(subscription, addresses);
                    boolean gameEnabled = GameHelper.isGameAvailable(context, subscription);
                    boolean musicEnabled = MathUtil.readBoolean(context, "wisp_music", 0, "enabled", false);
                    // All loaded and derived values go to the activity in one posted refresher,
                    // through its mainHandler2.
                    activity.mainHandler2.post(new CombinedChatRefresher(activity, hasMore, addresses, addressesById, subscription,
                            contactIdentity, contactValues, networkRoaming, simSlot, subscriptionLabel, gameEnabled,
                            musicEnabled, simEnabled, summaries, labelsById, merged));
                }
                return;
            }
            case 24: {
                Activity activity = (BaseWispActivity) this.primary;
                Sketch contact = (Sketch) this.secondary;
                try {
                    activity.startActivity(PhoneGameHelper.buildContactIntent(contact));
                } catch (ActivityNotFoundException e) {
                    // Shows a long toast instead of failing when no app can handle the contact
                    // intent.
                    Toast.makeText(activity, R.string.contact_no_contacts_app, Toast.LENGTH_LONG).show();
                }
                return;
            }
            case 25: {
                Activity activity = (BaseWispActivity) this.primary;
                activity.startActivity(ThreadActivity.createIntent(activity,
                        ConversationKeys.keyFor(activity, ((ContactEntry) this.secondary).number)));
                return;
            }
            case 26: {
                ContactSecurityActivity activity = (ContactSecurityActivity) this.primary;
                Validity validity = (Validity) this.secondary;
                SecureMessenger messenger = SmsFacade.getStore(activity);
                // The other number's link is removed under the messenger lock. Listeners are notified and the safety
                // number reloaded only after the lock is released.
                synchronized (messenger.lock) {
                    messenger.store.deleteOtherNumber(validity.number);
                }
                SmsFacade.notifyListeners();
                activity.loadSafetyNumber();
                return;
            }
            case 27: {
                ContactSecurityActivity activity = (ContactSecurityActivity) this.primary;
                AlertDialog dialog = (AlertDialog) this.secondary;
                NotificationHelper.clearDisguiseUntil(activity, activity.contactAddress);
                // The disguise is cleared before readable mode is turned on for the contact.
                MessageUtils.setReadable(activity, activity.contactAddress, true);
                dialog.dismiss();
                Toast.makeText(activity, R.string.readable_started, Toast.LENGTH_SHORT).show();
                // Reloads the safety number last, so the screen shows the state after these
                // changes.
                activity.loadSafetyNumber();
                return;
            }
            case 28: {
                GameActivity activity = (GameActivity) this.primary;
                String move = (String) this.secondary;
                // Passes the captured move string unchanged to the game activity.
                activity.submitMove(move);
                return;
            }
            default: {
                // Reached by every kind without its own case, so primary must be a GameActionMenu.
                GameBoard menu = (GameActionMenu) this.primary;
                GameNode node = (GameNode) this.secondary;
                // The event index is the current move count. Example: a node with 12 moves gives a
                // pass event with index 12.
                menu.owner.submitMove(GameEvent.create(GameType.GO, node.moves.size(), "pass"));
                return;
            }
        }
    }
}
