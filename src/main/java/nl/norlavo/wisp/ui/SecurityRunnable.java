/*
 * Carries out the contact-security screen's actions against the activity, chosen by the action
 * code. Actions 0, 1, 4, 6 and the default change or reread state and then call loadSafetyNumber.
 * Actions 2, 3 and 5 only show a toast or an alert. Action 1 posts action 2, and action 4 posts
 * action 5 when nothing was sent. Action 7 gathers all the data for the security card and hands it
 * to the main thread as one SecurityCardUpdater.
 */
package nl.norlavo.wisp.ui;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import android.content.Context;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import app.core.AppUtils;
import app.core.ConversationKeys;
import app.features.MessageStore;
import app.features.SmsFacade;
import app.math.BackupKeyStore;
import app.messaging.ContactNames;
import app.messaging.MessageUtils;
import app.session.ChunkHeader;
import app.session.ContactCheckTask;
import app.session.Header;
import app.session.ListRecord;
import app.session.RetryState;
import app.session.SecureMessenger;
import app.session.Validity;
import nl.norlavo.wisp.R;

public final class SecurityRunnable implements Runnable {
    public final int action;
    public final ContactSecurityActivity activity;

    public SecurityRunnable(ContactSecurityActivity activity, int action) {
        this.action = action;
        this.activity = activity;
    }

    @Override
    public final void run() {
        switch (action) {
          case 0: {
            ContactSecurityActivity a = activity;
            SmsFacade.cancelSetup(a, a.contactAddress);
            a.loadSafetyNumber();
            return;
          }
          case 1: {
            ContactSecurityActivity a = activity;
            SmsFacade.resetEncryption(a, a.contactAddress);
            // The "start over" toast is handed to postToMain as action 2 rather than shown here,
            // and the safety number is reloaded at once.
            a.postToMain(new SecurityRunnable(a, 2));
            a.loadSafetyNumber();
            return;
          }
          case 2: {
            ContactSecurityActivity a = activity;
            Toast.makeText(a, R.string.start_over_done, Toast.LENGTH_SHORT).show();
            return;
          }
          case 3: {
            ContactSecurityActivity a = activity;
            MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(a);
            builder.setTitle(R.string.verify_changed_title);
            String body = a.getString(R.string.verify_changed_body, a.safetyNumberText);
            // The message is written straight into the builder's params, with the current
            // safetyNumberText filled into the format string.
            builder.P.mMessage = body;
            builder.setPositiveButton(android.R.string.ok, null);
            builder.show();
            return;
          }
          case 4: {
            ContactSecurityActivity a = activity;
            String address = a.contactAddress;
            SecureMessenger s = SmsFacade.getStore(a);
            String canon = s.canonicalAddress(address);
            RetryState session;
            synchronized (s.lock) {
                // The lock is held only while reading the latest settled request, and the send
                // below happens outside it.
                session = SecureMessenger.latestSettled(
                        s.store.getRequests(canon, 0));
            }
            boolean sent = false;
            if (session != null) {
                // sent stays false when no settled request exists or when sendTimerSetup returns
                // false. Either case leads to the action 5 alert.
                sent = s.sendTimerSetup(address, canon,
                        new ChunkHeader(3, session.kind, 0L),
                        "⏱ You withdrew your request.",
                        new ContactCheckTask(s, canon, session, 1));
            }
            // Listeners are told of the change whether or not anything was sent.
            SmsFacade.notifyListeners();
            if (!sent) a.postToMain(new SecurityRunnable(a, 5));
            a.loadSafetyNumber();
            return;
          }
          case 5: {
            Context a = activity;
            String body = a.getString(R.string.disappearing_not_sent);
            MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(a);
            builder.P.mMessage = body;
            builder.setPositiveButton(android.R.string.ok, null);
            builder.show();
            return;
          }
          case 6: {
            ContactSecurityActivity a = activity;
            Toast.makeText(a, R.string.combined_split_done, Toast.LENGTH_SHORT).show();
            a.loadSafetyNumber();
            return;
          }
          case 7: {
            ContactSecurityActivity a = activity;
            String name = ContactNames.lookupName(a, a.contactAddress);
            String address = a.contactAddress;
            // The contact counts as unchecked only when its address has no letters and no contact
            // entry matches it.
            boolean unchecked = SecureMessenger.isWithoutLetters(address)
                    && !ContactNames.hasContact(a, address);

            ListRecord status = SmsFacade.getStatus(a, a.contactAddress);
            String address2 = a.contactAddress;
            SecureMessenger s2 = SmsFacade.getStore(a);
            String c2 = s2.canonicalAddress(address2);
            // The thread is hidden only when a session exists and a record of type 8 is also
            // present.
            boolean hidden = s2.store.hasSession(c2)
                    && s2.store.hasRecord(c2, 8);
            String address3 = a.contactAddress;
            SecureMessenger s3 = SmsFacade.getStore(a);
            String canonical = s3.canonicalAddress(address3);
            // anything still in progress with this contact during the last 15 minutes
            long since = System.currentTimeMillis() - 900000L;
            MessageStore store3 = s3.store;
            // Only the blob and greeting checks are limited to the last 15 minutes. The record
            // types 0, 1, 3, 4 and 5, a provisional session or any accepted setup count at any
            // age.
            boolean midSession = store3.getBlobSince(0, since, canonical) != null
                            || store3.getBlobSince(2, since, canonical) != null
                            || !store3.getGreetings(since, canonical).isEmpty()
                            || store3.hasRecord(canonical, 0)
                            || store3.hasRecord(canonical, 1)
                            || store3.hasRecord(canonical, 3)
                            || store3.hasRecord(canonical, 4)
                            || store3.hasRecord(canonical, 5)
                            || s3.loadProvisionalSession(canonical) != null
                            || !s3.findAcceptedSetups(canonical).isEmpty();
            boolean hasIdentity = BackupKeyStore.hasIdentity(a);

            // Own setup status, followed by the first incoming setup still in progress.
            StringBuilder setups = new StringBuilder();
            String hint = AppUtils.buildSetupStatusText(a, a.contactAddress,
                    status);
            if (hint != null) setups.append(hint);
            ArrayList<Header> pending2 = SmsFacade.getPendingRequests(a, a.contactAddress);
            // Only the first pending request of type 2 is added, after the own status line. With a
            // hint "H", the result is "H\n" followed by the receiving text.
            for (Header p : pending2) {
                if (p.type != 2) continue;
                if (setups.length() > 0) setups.append('\n');
                setups.append(a.getString(R.string.receiving_setup,
                        p.flags, p.size));
                break;
            }
            // receiving is null when there is neither an own status hint nor a pending type 2
            // request.
            String receiving = setups.length() > 0 ? setups.toString() : null;
            // stored messages of this thread
            String address5 = a.contactAddress;
            SecureMessenger s5 = SmsFacade.getStore(a);
            MessageStore ms = s5.store;
            String historyAddress = s5.canonicalAddress(address5);
            ArrayList history;
            // This read locks the MessageStore itself, while action 4 locks s.lock.
            synchronized (ms) {
                history = ms.findSessions(
                        "contact = ?",
                        historyAddress);
            }

            Validity disc = status.policy;
            String discName = disc == null ? null : ContactNames.lookupName(a, disc.address);

            // combined threads: all numbers joined into this conversation
            List<String> combinedNumbers =
                    a.getApplicationContext().getSharedPreferences(
                            "wisp_combined", Context.MODE_PRIVATE).getBoolean(
                                    "enabled", false)
                            ? SmsFacade.getContacts(a, a.contactAddress)
                            : Collections.<String>emptyList();
            // The combined list is empty unless the wisp_combined "enabled" option is on. joined
            // also needs more than one number and needs the first number's conversation key to be
            // among the combined numbers.
            boolean joined = combinedNumbers.size() > 1 && MessageUtils
                    .getCombinedNumbers(a)
                    .contains(ConversationKeys.keyFor(a,
                            combinedNumbers.get(0)));
            // Because && stops early, getStatus runs only when joined is true, so
            // combinedNumbers.get(0) is only reached when the list has entries.
            boolean canCreate = joined && !SmsFacade.getStatus(
                    a, combinedNumbers.get(0)).isDeleted();
            // Merged threads take the first known name among their numbers, and single threads
            // keep the contact's own name.
            String mergedTitle = combinedNumbers.size() > 1
                    ? MessageUtils.firstKnownName(a, combinedNumbers)
                    : name;

            // All the values are computed here first, then passed together in one
            // SecurityCardUpdater through postToMain.
            a.postToMain(new SecurityCardUpdater(a,
                    combinedNumbers, joined, canCreate, mergedTitle, unchecked,
                    name, status, hasIdentity, hidden, midSession, history,
                    discName, receiving));
            return;
          }
          default: {
            ContactSecurityActivity a = activity;
            a.loadSafetyNumber();
            return;
          }
        }
    }
}
