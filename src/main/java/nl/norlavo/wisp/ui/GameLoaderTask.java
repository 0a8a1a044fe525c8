/*
 * Runs background work for one conversation screen. Kind 0 blocks the conversation's number and
 * posts the result back through an ActivityRunnable. Any other kind gathers everything the screen
 * needs: messages and replies, reactions, pending sends, backup pieces, setup and session flags,
 * SIM usage limits and games. It then hands all of it to the main thread in one
 * ReceivingScreenUpdater. It reads address, pageSize, lastMessageId and resumed from the activity,
 * and it writes lastMessageId back from this thread. Most store lookups canonicalise the address
 * first, so comparisons work on one form of the number.
 */
package nl.norlavo.wisp.ui;

import app.core.ConversationKeys;
import android.content.Context;
import android.util.Log;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import nl.norlavo.wisp.R;
import app.core.AppUtils;
import app.core.ReceivingItem;
import app.core.SmsBackupHelper;
import app.core.WispUtils;
import app.features.SmsFacade;
import app.features.GameHelper;
import app.features.MediaEngine;
import app.features.MessageStore;
import app.game.GameNode;
import app.game.GameType;
import app.setup.ReportBitSet;
import app.messaging.ContactNames;
import app.messaging.MessageUtils;
import app.math.BackupKeyStore;
import nl.norlavo.wisp.engine.PendingAutomatic;
import app.session.ListRecord;
import app.session.SecureMessenger;
import app.session.Validity;
import app.store.ActivityHost;
import util.views.MapKeyFunction;

import org.json.JSONException;
import org.json.JSONObject;

// Background work for ThreadActivity: case 0 blocks the number, the other case loads
// everything the conversation screen shows and posts it back to the main thread
public final class GameLoaderTask implements Runnable
{
    /**
     * 0 blocks the number; any other value loads the screen.
     */
    public final int kind;
    public final ThreadActivity activity;
    public final Context context;

    public GameLoaderTask(ThreadActivity activity, Context ctx, int kind)
    {
        this.kind = kind;
        this.activity = activity;
        this.context = ctx;
    }

    @Override
    public void run()
    {
        switch (kind)
        {
            case 0:
            {
                ThreadActivity activity = this.activity;
                Context ctx = this.context;

                // The boolean result of the block call is posted to the main thread along with the
                // context, so the UI is never touched from here.
                boolean blocked = MessageUtils.blockNumber(ctx, activity.address);
                activity.mainHandler.post(new ActivityRunnable(activity, blocked, ctx, 10));
            }
            break;
            default:
            {
                ThreadActivity activity = this.activity;
                Context ctx = this.context;
                int pageSize = activity.pageSize;

                // Expired messages are gone before anything is read, so the screen never shows one
                SecureMessenger messenger = SmsFacade.getStore(ctx);
                synchronized (messenger.timerLock) { messenger.deleteExpiredMessages(); }

                // The result's sessionId replaces activity.lastMessageId, so the value read as
                // olderThan below is the new cursor, not the one passed in.
                ChatLoadResult result = ChatLoadResult.load(ctx, activity.address, activity.lastMessageId, pageSize, activity.resumed, true);
                activity.lastMessageId = result.sessionId;
                ArrayList messages = result.messages;
                HashMap mmsMap = result.summaries;
                boolean hasMore = result.hasMore;
                boolean replySetupMessage = result.anyMarked;

                String myReactionName = ContactNames.lookupName(ctx, activity.address);
                long olderThan = activity.lastMessageId;
                // Older chats are offered to the reply resolver only when more messages exist and
                // the cursor is not negative; otherwise it gets null.
                List messageList =
                        nl.norlavo.wisp.ui.WispUtils.resolveReplies(ctx, SmsFacade.getReactions(ctx, activity.address),
                                messages, myReactionName,
                                hasMore && olderThan >= 0 ? new RecentChatsSupplier(ctx, olderThan) : null);

                String contactName = ContactNames.lookupName(ctx, activity.address);
                // True only for an address that isWithoutLetters reports and that has no contact
                // entry.
                boolean storedMessages = SecureMessenger.isWithoutLetters(activity.address) && !ContactNames.hasContact(ctx, activity.address);

                SecureMessenger reactionStore = SmsFacade.getStore(ctx);
                List loadSendableReactions;
                try
                {
                    loadSendableReactions = reactionStore.loadSendableReactions(reactionStore.canonicalAddress(activity.address));
                }
                catch (Exception e)
                {
                    // A failed read yields an empty list without logging, so the rest of the
                    // screen still loads; the waiting-moves read below logs its failure.
                    loadSendableReactions = Collections.EMPTY_LIST;
                }

                SecureMessenger moveStore = SmsFacade.getStore(ctx);
                List waitingMoves;
                try
                {
                    waitingMoves = moveStore.store.getWaitingMoves(moveStore.canonicalAddress(activity.address));
                }
                catch (Exception e)
                {
                    MediaEngine.logWarning("Could not read the waiting moves", e);
                    waitingMoves = Collections.EMPTY_LIST;
                }

                ListRecord statusSafe = SmsFacade.getStatus(ctx, activity.address);

                SecureMessenger setupStore = SmsFacade.getStore(ctx);
                String setupAddress = setupStore.canonicalAddress(activity.address);
                MessageStore setupDb = setupStore.store;
                // Needs both a session and a record of type 8 for the canonical address.
                boolean sentFromHidden = setupDb.hasSession(setupAddress) && setupDb.hasRecord(setupAddress, 8);

                Validity validity = statusSafe.policy;
                // Null when the status has no policy; otherwise the display name for the policy's
                // address.
                String policyStatus = validity == null ? null : ContactNames.lookupName(ctx, validity.address);

                // Pending messages whose address matches this conversation
                SecureMessenger pendingStore = SmsFacade.getStore(ctx);
                String pendingAddress = pendingStore.canonicalAddress(activity.address);
                ArrayList<PendingAutomatic> optimisticUI = new ArrayList<>();
                ArrayList allPending = pendingStore.store.getAutomaticQueue();
                for (int i = 0, size = allPending.size(); i < size; i++)
                {
                    PendingAutomatic pending = (PendingAutomatic) allPending.get(i);
                    // Both sides are canonicalised, so differently written forms of the same
                    // number still match this conversation.
                    if (pendingStore.canonicalAddress(pending.address).equals(pendingAddress))
                    {
                        optimisticUI.add(pending);
                    }
                }

                ArrayList pendingRequests = SmsFacade.getPendingRequests(ctx, activity.address);

                // Per stored group: entries so far and, once its last entry is in, the total count
                ArrayList<ReceivingItem> receivingBackups;
                // Holds the SmsBackupHelper class lock while reading the preferences, so the
                // counts come from one consistent view of the stored pieces.
                synchronized (SmsBackupHelper.class)
                {
                    String prefix = ConversationKeys.keyFor(ctx, activity.address) + "|";
                    LinkedHashMap counts = new LinkedHashMap<>();
                    for (Map.Entry entry : ctx.getApplicationContext().getSharedPreferences("wisp_disguise", Context.MODE_PRIVATE)
                            .getAll().entrySet())
                    {
                        String key = (String) entry.getKey();
                        if (key.startsWith(prefix) && entry.getValue() instanceof String)
                        {
                            // Entries are grouped by their key up to the last '|'. For example,
                            // "K|a|0" and "K|a|1" both count under "K|a". count[0] counts every
                            // entry, and count[1] becomes index + 1 of the entry marked last; a
                            // last piece at index 4 gives 5.
                            int[] count = (int[]) counts.computeIfAbsent(key.substring(0, key.lastIndexOf('|')),
                                    new MapKeyFunction(9));
                            count[0]++;
                            try
                            {
                                JSONObject object = new JSONObject((String) entry.getValue());
                                if (object.getBoolean("last"))
                                {
                                    count[1] = object.getInt("index") + 1;
                                }
                            }
                            catch (JSONException ignored) {}
                        }
                    }
                    receivingBackups = new ArrayList<>();
                    // The LinkedHashMap keeps the groups in the order their first entry was met.
                    for (int[] count : (Collection<int[]>) counts.values())
                    {
                        receivingBackups.add(new ReceivingItem(count[0], count[1]));
                    }
                }

                String nextStepNotification = AppUtils.buildSetupStatusText(ctx, activity.address, statusSafe);
                // The first-message hint is only a fallback when there is no setup status text,
                // and it needs a session plus a record of type 10.
                if (nextStepNotification == null)
                {
                    SecureMessenger hintStore = SmsFacade.getStore(ctx);
                    String hintAddress = hintStore.canonicalAddress(activity.address);
                    MessageStore hintDb = hintStore.store;
                    if (hintDb.hasSession(hintAddress) && hintDb.hasRecord(hintAddress, 10))
                    {
                        nextStepNotification = ctx.getString(R.string.hint_first_message_finishes, ContactNames.lookupName(ctx, activity.address));
                    }
                }

                SecureMessenger messenger2 = SmsFacade.getStore(ctx);
                boolean awaitingNewKey = messenger2.loadProvisionalSession(messenger2.canonicalAddress(activity.address)) != null;
                // The three key flags are checked in order and exclude each other: awaitingNewKey
                // wins, then arrivedLate, then arrivedDone, so at most one of them is true.
                boolean arrivedLate = !awaitingNewKey
                        && SmsFacade.getStore(ctx).hasFreshSession(activity.address);
                boolean arrivedDone = !awaitingNewKey && !arrivedLate
                        && SmsFacade.getStore(ctx).isStaleSetup(activity.address);
                boolean canSend = SmsFacade.getStore(ctx).getSessionStatus(activity.address).shared;

                ReportBitSet keyRecord;
                // Reads the setup progress under the AppUtils class lock.
                synchronized (AppUtils.class)
                {
                    keyRecord = AppUtils.loadSetupProgress(ctx, activity.address);
                }
                boolean showBackupProgress = keyRecord != null && keyRecord.kind == 2;
                boolean savedMessages = BackupKeyStore.hasIdentity(ctx);
                boolean savedName = SmsFacade.getStore(ctx).allowsSending(activity.address);

                // A per-SIM slot is used only with more than one SIM; otherwise simSlot is -1 and
                // the global monthly counters apply.
                int simSlot = BackupKeyStore.simCount(ctx) > 1 ? BackupKeyStore.subscriptionIdFor(ctx, activity.address) : -1;

                // Over the set limit, and the warning not hidden for the current period
                boolean blindSlot;
                if (simSlot >= 0)
                {
                    int sent = WispUtils.getSimMonthlyCount(ctx, simSlot);
                    int limit = WispUtils.getSimLimit(ctx, simSlot);
                    String hiddenFor = ctx.getApplicationContext().getSharedPreferences("wisp_stats_sims", Context.MODE_PRIVATE)
                            .getString(simSlot + ".hidden", null);
                    String period = WispUtils.currentMonth();
                    // With limit 100 and 101 sent, the warning shows unless it was hidden for this
                    // same month. A limit of 0 or less never shows it.
                    blindSlot = limit > 0 && sent > limit && !period.equals(hiddenFor);
                }
                else
                {
                    int sent = WispUtils.getMonthlyCount(ctx);
                    int limit = WispUtils.getMonthlyLimit(ctx);
                    String hiddenFor = ctx.getApplicationContext().getSharedPreferences("wisp_stats", Context.MODE_PRIVATE)
                            .getString("limit_hidden", null);
                    String period = WispUtils.currentMonth();
                    blindSlot = limit > 0 && sent > limit && !period.equals(hiddenFor);
                }

                boolean unknownNumber = false;
                try
                {
                    // Any RuntimeException from the telephony lookup leaves the flag false.
                    unknownNumber = BackupKeyStore.telephonyFor(ctx, BackupKeyStore.subscriptionIdFor(ctx, activity.address)).isNetworkRoaming();
                }
                catch (RuntimeException ignored) {}
                boolean addInfoNotice = MessageUtils.isBlocked(ctx, activity.address);
                int backupSim = BackupKeyStore.simSlotFor(ctx, activity.address);
                boolean backupSimIsDefault = BackupKeyStore.isDefaultSim(ctx, activity.address);

                // Games: the stored list, or the running games read from the repository
                boolean allowed = GameHelper.isGameAvailable(ctx, activity.address);
                ArrayList<GameNode> unfinished;
                if (allowed)
                {
                    unfinished = GameHelper.loadGames(ctx, activity.address);
                }
                else if (GameHelper.isGamesEnabled(ctx) || !SmsFacade.getStatus(ctx, activity.address).isDeleted())
                {
                    unfinished = new ArrayList<>();
                }
                else
                {
                    // Otherwise the repository is searched once per GameType under the
                    // conversation key, keeping only games with status 2. Any failure logs only
                    // the exception's class name and leaves the list empty.
                    try
                    {
                        ActivityHost repository = GameHelper.getRepository(ctx);
                        String prefix = ConversationKeys.keyFor(ctx, activity.address);
                        unfinished = new ArrayList<>();
                        ArrayList<GameNode> allGames = new ArrayList<>();
                        for (GameType type : GameType.values())
                        {
                            GameNode game = repository.findGame(type, prefix);
                            if (game != null)
                            {
                                allGames.add(game);
                            }
                        }
                        for (GameNode state : allGames)
                        {
                            if (state.status == 2)
                            {
                                unfinished.add(state);
                            }
                        }
                    }
                    catch (Exception e)
                    {
                        Log.w("WispGames", "unreadable games: ".concat(e.getClass().getSimpleName()));
                        unfinished = new ArrayList<>();
                    }
                }
                HashMap games = new HashMap<>();
                for (GameNode running : unfinished)
                {
                    GameType type = running.kind;
                    // For games in status 3, the map stores blackFirst of the branch expanded with
                    // the version flag. Keys are game types, so a later game of the same type
                    // overwrites an earlier one.
                    boolean older = GameHelper.isLocalVersionOlder(ctx, activity.address);
                    games.put(type, running.status == 3
                            ? running.expandBranch(older).blackFirst
                            : running.blackFirst);
                }

                // Everything is posted in one runnable, so the screen updates with all loaded
                // values at once on the main thread.
                activity.mainHandler.post(new ReceivingScreenUpdater(
                        activity, contactName, mmsMap, policyStatus, sentFromHidden, backupSim,
                        backupSimIsDefault, statusSafe, optimisticUI, pendingRequests, receivingBackups,
                        nextStepNotification, keyRecord, showBackupProgress, arrivedLate,
                        awaitingNewKey, arrivedDone, canSend, blindSlot,
                        simSlot, unknownNumber, addInfoNotice, replySetupMessage, savedMessages,
                        waitingMoves, savedName, allowed, unfinished, games, storedMessages,
                        loadSendableReactions,
                        hasMore, messages, messageList
                ));
            }
        }
    }
}
