/*
 * Background lookup that finds which existing chat a shared item belongs to and hands the answer
 * to the UI thread. Variant 0 treats the text as a setup bundle and tests each candidate address
 * against its handshake data; any other variant tries decrypting plain text with the shared chats.
 * Both branches end by posting a ShareTargetRunnable via runOnUiThread with the found address or
 * null, plus the original view and text, so a failure still produces a callback.
 */
package nl.norlavo.wisp.ui;

import android.content.Context;
import android.util.Log;
import android.view.View;

import app.features.MediaEngine;
import app.features.MessageStore;
import app.features.SmsFacade;
import app.handshake.ActivityHost;
import app.math.HandshakeException;
import app.math.WireFrames;
import app.math.WispHandshake;
import app.messaging.NotificationHelper;
import app.session.BundleParser;
import app.session.CallbackHandler;
import app.session.SecureMessenger;
import app.session.Settings2;

import java.io.IOException;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;

public final class SharedContentLookup implements Runnable {
    public final int variant;
    public final NewChatActivity activity;
    public final Context context;
    public final String text;
    public final View view;

    public SharedContentLookup(NewChatActivity newChatActivity, Context context, String str, View view, int i) {
        this.variant = i;
        this.activity = newChatActivity;
        this.context = context;
        this.text = str;
        this.view = view;
    }

    @Override
    public final void run() {
        switch (this.variant) {
            case 0:
                NewChatActivity newChatActivity = this.activity;
                Context context = this.context;
                String str = this.text;
                View view = this.view;
                SecureMessenger keyStore = SmsFacade.getStore(context);
                Settings2 spoolQueue = keyStore.context;
                MessageStore store = keyStore.store;
                String str2;
                lookup:
                {
                    try {
                        // Parsing uses the local identity's public key; a parse failure lands in
                        // the catch below and yields null.
                        BundleParser bundle = BundleParser.parseBundle(str, keyStore.getIdentity().getPublicKey());
                        CallbackHandler callbackHandler = spoolQueue.ninth;
                        // One hour ago
                        long currentTimeMillis = System.currentTimeMillis() - 3600000L;
                        // Candidates are every known address plus the chat active within the last
                        // hour; the LinkedHashSet drops a duplicate and keeps insertion order, so
                        // known addresses are tried first.
                        LinkedHashSet linkedHashSet = new LinkedHashSet(store.getKnownAddresses());
                        String recent = store.findRecentChat(currentTimeMillis);
                        if (recent != null) {
                            linkedHashSet.add(recent);
                        }
                        Iterator it = linkedHashSet.iterator();
                        while (it.hasNext()) {
                            str2 = (String) it.next();
                            // A bundle with a first block is tested by answering its handshake
                            // against each address's stored record 0; addresses without that
                            // record are skipped, and a failed response moves on to the next
                            // address.
                            if (((byte[]) bundle.firstBlock) != null) {
                                byte[] peerKey = store.getRecord(str2, 0);
                                if (peerKey == null) {
                                    continue;
                                }
                                try {
                                    WispHandshake.respondToHandshake(keyStore.getIdentity(), ActivityHost.parse(peerKey), (byte[]) bundle.firstBlock);
                                    // Breaking out of the labelled block skips the null assignment
                                    // below, so str2 keeps the matching address.
                                    break lookup;
                                } catch (Exception unused) {
                                }
                            } else {
                                // Without a first block, the last block's codes are compared
                                // against the address's blobs of kinds 0 and 2 stored since the
                                // cutoff; a bundle with neither block matches nothing.
                                byte[] bArr = (byte[]) bundle.lastBlock;
                                if (bArr != null) {
                                    List list = WispHandshake.parseInit(bArr).codes;
                                    int[] iArr = {0, 2};
                                    for (int i2 = 0; i2 < 2; i2++) {
                                        byte[] digest = store.getBlobSince(iArr[i2], currentTimeMillis, str2);
                                        if (digest != null && SecureMessenger.containsDigest(list, digest)) {
                                            break lookup;
                                        }
                                    }
                                }
                            }
                        }
                    } catch (Exception e) {
                        MediaEngine mediaEngine = spoolQueue.eighth;
                        MediaEngine.logWarning("Couldn't look for the chat of a shared setup", e);
                    }
                    // Reached when the loop finds no match or an exception was logged.
                    str2 = null;
                }
                newChatActivity.runOnUiThread(new ShareTargetRunnable(newChatActivity, str2, view, str, 1));
                return;
            default:
                NewChatActivity newChatActivity2 = this.activity;
                Context context2 = this.context;
                String str3 = this.text;
                View view2 = this.view;
                SecureMessenger secureMessenger = SmsFacade.store;
                List sharedChats = NotificationHelper.getSharedChats(context2);
                String str4 = null;
                // With no shared chats the result stays null and no decryption is tried.
                if (!sharedChats.isEmpty()) {
                    try {
                        str4 = SmsFacade.getStore(context2).decryptWithAnyKey(str3, sharedChats);
                        // Fallback for a single shared chat: if decryption gave nothing, the text
                        // goes to that chat only when it isn't blank and every non-blank line,
                        // split on any line break, parses as a wire frame. Example: two frame
                        // lines around an empty line match; whitespace alone does not.
                        if (str4 == null && sharedChats.size() <= 1) {
                            boolean z = true;
                            for (String str5 : str3.split("\\R")) {
                                if (!str5.trim().isEmpty() && WireFrames.parseFrame(str5.trim()) == null) {
                                    z = false;
                                    break;
                                }
                            }
                            if (!z || str3.trim().isEmpty()) {
                                str4 = null;
                            } else {
                                str4 = (String) sharedChats.get(0);
                            }
                        }
                    } catch (Exception e2) {
                        Log.w("SecureMessaging", "Couldn't look for the chat of a shared text", e2);
                        str4 = null;
                    }
                }
                newChatActivity2.runOnUiThread(new ShareTargetRunnable(newChatActivity2, str4, view2, str3, 0));
                return;
        }
    }
}
