/*
 * Runs the main screen's startup and refresh jobs, chosen by the mode given at construction. Mode
 * 0 runs maintenance on the message store. Mode 2 decides whether to ask for a donation and, if
 * so, posts mode 1 to the UI thread, where mode 1 builds and shows the dialog. Mode 3 builds the
 * conversation list and posts it to the main handler. Any other mode refreshes the header.
 */
package nl.norlavo.wisp.ui;

import app.core.ConversationKeys;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.InsetDrawable;
import android.util.Log;
import android.view.View;
import android.view.Window;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;

import app.listeners.ClickDispatcher;
import app.features.SmsFacade;
import app.features.ChatUtils;
import app.features.DraftLoader;
import app.features.SmsRepository;
import app.messaging.ContactNames;
import app.messaging.MessageUtils;
import app.messaging.NotificationHelper;
import app.chat.ChatInfo;
import nl.norlavo.wisp.R;
import app.session.SecureMessenger;
import app.common.SortComparator;
import app.core.WispUtils;

public final class MainStartupRunnable implements Runnable {
    public final MainActivity activity;
    public final int mode;

    public MainStartupRunnable(MainActivity activity, int mode) {
        this.mode = mode;
        this.activity = activity;
    }
    @Override
    public final void run() {
        switch (mode){
            case 0: {
                Context applicationContext = this.activity.getApplicationContext();
                // Stuck outgoing messages are failed before maintenance runs, and listeners are
                // notified only after both steps.
                SmsRepository.failStuckOutgoing(applicationContext.getApplicationContext());
                SmsFacade.getStore(applicationContext).runMaintenance();
                SmsFacade.notifyListeners();
                NotificationHelper.maybeShowBackupReminder(applicationContext.getApplicationContext());
            }
            break;
            case 1:{
                MainActivity mainActivity = this.activity;
                // The activity may have closed while mode 2 was checking, so the dialog is not
                // built for a finishing or destroyed activity.
                if (mainActivity.isFinishing() || mainActivity.isDestroyed()) {
                    return;
                }
                View inflate = mainActivity.getLayoutInflater().inflate(R.layout.dialog_donate, null);
                Dialog dialog = new Dialog(mainActivity);
                dialog.setContentView(inflate);
                Window window = dialog.getWindow();
                if (window != null) {
                    // Gives the window a transparent background inset by 24 dp on each side, for
                    // example 72 px at density 3. The values -1 and -2 are MATCH_PARENT width and
                    // WRAP_CONTENT height.
                    window.setBackgroundDrawable(new InsetDrawable(new ColorDrawable(0), (int) (mainActivity.getResources().getDisplayMetrics().density * 24.0f)));
                    window.setLayout(-1, -2);
                }
                inflate.findViewById(R.id.donate).setOnClickListener(new ClickDispatcher(mainActivity, 12, dialog));
                inflate.findViewById(R.id.no_thanks).setOnClickListener(new DialogDismissListener2(dialog, 0));
                dialog.show();
            }
            break;
            case 2:{
                MainActivity mainActivity2 = this.activity;
                Context applicationContext2 = mainActivity2.getApplicationContext();
                // Locking on NotificationHelper.class makes the check and the setting of "asked"
                // one step for all code that locks the same class, so two runs cannot both pass.
                synchronized (NotificationHelper.class) {
                    SharedPreferences sharedPreferences = applicationContext2.getApplicationContext().getSharedPreferences("wisp_donate", Context.MODE_PRIVATE);
                    if (sharedPreferences.getBoolean("off", false)) {
                        return;
                    }
                    long firstInstallTime;
                    // If the package info cannot be read, this run returns without prompting.
                    try {
                        firstInstallTime = applicationContext2.getPackageManager().getPackageInfo(applicationContext2.getPackageName(), 0).firstInstallTime;
                    } catch (Exception e) {
                        return;
                    }
                    long sentEncrypted = applicationContext2.getApplicationContext().getSharedPreferences("wisp_stats", Context.MODE_PRIVATE).getLong("sent_encrypted", 0L);
                    long currentTimeMillis = System.currentTimeMillis();
                    // All conditions must hold before asking: not asked before, a known install
                    // time, at least 30 days since install (2,592,000,000 ms = 30 × 86,400,000),
                    // and at least 100 encrypted messages sent. For example, 29 days with 500
                    // messages still returns.
                    if (sharedPreferences.getBoolean("asked", false) || firstInstallTime <= 0 || currentTimeMillis - firstInstallTime < 2592000000L || sentEncrypted < 100) {
                        return;
                    }
                    // "asked" is set before the dialog is posted, so the prompt is offered at most
                    // once, even if the activity closes before the dialog shows.
                    sharedPreferences.edit().putBoolean("asked", true).apply();
                }
                mainActivity2.runOnUiThread(new MainStartupRunnable(mainActivity2, 1));
            }
            break;
            case 3: {
                MainActivity mainActivity3 = this.activity;
                SecureMessenger store = SmsFacade.getStore(mainActivity3);
                // Expired messages are deleted under the store's timer lock before the
                // conversations are read.
                synchronized (store.timerLock) {
                    store.deleteExpiredMessages();
                }
                ArrayList conversations = SmsRepository.getConversations(mainActivity3);
                ExecutorService executor = ChatUtils.executor;
                Context applicationContext3 = mainActivity3.getApplicationContext();
                Map drafts;
                try {
                    // Drafts load on the shared ChatUtils executor while this thread blocks on
                    // get(). Any failure logs only the exception's class name and falls back to an
                    // empty map.
                    drafts = (Map) ChatUtils.executor.submit(new DraftLoader(applicationContext3)).get();
                } catch (Exception e) {
                    Log.w("WispDrafts", "reading drafts failed: ".concat(e.getClass().getSimpleName()));
                    drafts = Collections.EMPTY_MAP;
                }
                HashSet<String> pinnedChats = NotificationHelper.getPinnedChats(mainActivity3);
                int size = conversations.size();
                int i6 = 0;
                while (i6 < size) {
                    ChatInfo chatInfo = (ChatInfo) conversations.get(i6);
                    i6++;
                    ChatInfo chatInfo2 = chatInfo;
                    String str = chatInfo2.address;
                    // Each conversation is updated in place with its contact name, draft, pin,
                    // mute and setup state. Drafts and pins are matched by the conversation key
                    // for the address, not by the raw address.
                    chatInfo2.contactName = ContactNames.lookupName(mainActivity3, str);
                    if (!drafts.isEmpty()) {
                        chatInfo2.draft = (String) drafts.get(ConversationKeys.keyFor(mainActivity3, str));
                    }
                    chatInfo2.pinned = !pinnedChats.isEmpty() && pinnedChats.contains(ConversationKeys.keyFor(mainActivity3, str));
                    chatInfo2.muted = NotificationHelper.isMuted(mainActivity3, str);
                    // The setup state falls back to 1 when the lookup throws.
                    int i7 = 1;
                    try {
                        i7 = SmsFacade.getSetupState(mainActivity3, str);
                    } catch (RuntimeException ignored) {
                    }
                    chatInfo2.setupState = i7;
                }
                // Combined entries are built only when the combined feature is enabled and at
                // least one combined number exists. Otherwise the list stays as loaded.
                if (mainActivity3.getApplicationContext().getSharedPreferences("wisp_combined", Context.MODE_PRIVATE).getBoolean("enabled", false)) {
                    HashSet<String> combinedNumbers = MessageUtils.getCombinedNumbers(mainActivity3);
                    if (!combinedNumbers.isEmpty()) {
                        // When true, member conversations are removed and only the combined entry
                        // is listed; otherwise both are listed.
                        boolean z = MessageUtils.getCombinedPrefs(mainActivity3).getBoolean("enabled", false) && mainActivity3.getApplicationContext().getSharedPreferences("wisp_combined", Context.MODE_PRIVATE).getBoolean("only", false);
                        ArrayList arrayList = new ArrayList(conversations);
                        HashMap hashMap = new HashMap();
                        int size2 = conversations.size();
                        int i8 = 0;
                        while (i8 < size2) {
                            ChatInfo chatInfo3 = (ChatInfo) conversations.get(i8);
                            i8++;
                            ChatInfo chatInfo4 = chatInfo3;
                            // Indexes conversations by key. putIfAbsent keeps the first
                            // conversation when two addresses give the same key.
                            hashMap.putIfAbsent(ConversationKeys.keyFor(mainActivity3, chatInfo4.address), chatInfo4);
                        }
                        Iterator<String> it = combinedNumbers.iterator();
                        while (it.hasNext()) {
                            String next = it.next();
                            List contacts;
                            try {
                                // A number whose contacts cannot be read is skipped.
                                contacts = SmsFacade.getContacts(mainActivity3, next);
                            } catch (RuntimeException ignored) {
                                continue;
                            }
                            if (MessageUtils.isReadableGroup(mainActivity3, contacts)) {
                                ArrayList arrayList2 = new ArrayList();
                                Iterator it2 = contacts.iterator();
                                while (it2.hasNext()) {
                                    String str2 = (String) it2.next();
                                    ChatInfo chatInfo5 = (ChatInfo) hashMap.get(ConversationKeys.keyFor(mainActivity3, str2));
                                    // When the key lookup misses, the code falls back to a linear
                                    // scan that compares phone numbers.
                                    if (chatInfo5 == null) {
                                        Iterator it4 = conversations.iterator();
                                        while (it4.hasNext()) {
                                            ChatInfo chatInfo6 = (ChatInfo) it4.next();
                                            if (WispUtils.isSamePhoneNumber(chatInfo6.address, str2)) {
                                                chatInfo5 = chatInfo6;
                                                break;
                                            }
                                        }
                                    }
                                    // Each member conversation is added only once, even if two
                                    // contacts resolve to it.
                                    if (chatInfo5 != null && !arrayList2.contains(chatInfo5)) {
                                        arrayList2.add(chatInfo5);
                                    }
                                }
                                if (!arrayList2.isEmpty()) {
                                    // The combined entry takes its preview, time, type, encrypted
                                    // flag and setup state from the newest member. It sums the
                                    // unread counts and is muted only when every member is muted.
                                    // For example, members with 2 and 3 unread, one of them muted,
                                    // give 5 unread and not muted.
                                    ChatInfo chatInfo7 = (ChatInfo) arrayList2.get(0);
                                    Iterator it6 = arrayList2.iterator();
                                    boolean z2 = true;
                                    int i9 = 0;
                                    while (it6.hasNext()) {
                                        ChatInfo chatInfo8 = (ChatInfo) it6.next();
                                        if (chatInfo8.timestamp > chatInfo7.timestamp) {
                                            chatInfo7 = chatInfo8;
                                        }
                                        i9 += chatInfo8.unreadCount;
                                        z2 &= chatInfo8.muted;
                                    }
                                    String firstAddress = (String) contacts.get(0);
                                    // The id is -1 minus the first contact's hashCode masked to 31
                                    // bits, so it is always between -1 and -2^31. For example, a
                                    // hash of 5 gives -6.
                                    ChatInfo chatInfo10 = new ChatInfo(-1L - (firstAddress.hashCode() & 0x7fffffffL), firstAddress, chatInfo7.preview, chatInfo7.timestamp, chatInfo7.type);
                                    chatInfo10.encryptedPrivate = chatInfo7.encryptedPrivate;
                                    chatInfo10.unreadCount = i9;
                                    chatInfo10.setupState = chatInfo7.setupState;
                                    chatInfo10.count = contacts.size();
                                    chatInfo10.contactName = MessageUtils.firstKnownName(mainActivity3, contacts);
                                    chatInfo10.muted = z2;
                                    chatInfo10.pinned = NotificationHelper.getPinnedChats(mainActivity3).contains(ConversationKeys.keyFor(mainActivity3, firstAddress));
                                    // The combined draft is looked up under the combined address,
                                    // not the plain conversation key.
                                    chatInfo10.draft = (String) drafts.get(ChatUtils.combinedAddress(mainActivity3, firstAddress));
                                    if (z) {
                                        arrayList.removeAll(arrayList2);
                                    }
                                    arrayList.add(chatInfo10);
                                }
                            }
                        }
                        // The list is sorted again because combined entries were appended at the
                        // end.
                        Collections.sort(arrayList, new SortComparator(5));
                        conversations = arrayList;
                    }
                }
                // Splits the list so pinned conversations come first, then the rest, and each
                // group keeps the order it had above.
                ArrayList arrayList5 = new ArrayList(conversations.size());
                Iterator it7 = conversations.iterator();
                while (it7.hasNext()) {
                    Object next2 = it7.next();
                    if (((ChatInfo) next2).pinned) {
                        arrayList5.add(next2);
                    }
                }
                Iterator it8 = conversations.iterator();
                while (it8.hasNext()) {
                    Object next3 = it8.next();
                    if (!((ChatInfo) next3).pinned) {
                        arrayList5.add(next3);
                    }
                }
                // The finished list goes to the UI through the main handler as UiTask action 8.
                mainActivity3.mainHandler.post(new UiTask(mainActivity3, 8, arrayList5));
            }
            break;
            default:{
                MainActivity mainActivity4 = this.activity;
                mainActivity4.updateHeader();
            }
            break;
        }

    }
}
