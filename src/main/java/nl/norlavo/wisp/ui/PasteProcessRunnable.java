/*
 * Serves ThreadActivity. It either turns shared text into outgoing messages or imports pasted
 * lines into a conversation, then hands a result to the UI thread. Mode 0 builds the messages
 * through SmsFacade and passes them to a DispatchTask. Other modes split the text into lines,
 * store them for the address and post a ResultUpdateRunnable with a status from 1 to 4. Lines that
 * all pass TagFilter(3) are fed as text frames; otherwise every line must decode with
 * DisguiseCodec before any of them is saved.
 */
package nl.norlavo.wisp.ui;

import android.util.Log;

import java.util.ArrayList;

import app.core.DecodedPart;
import app.core.SmsBackupHelper;
import app.features.SmsFacade;
import app.session.SecretPiece;
import app.session.SecureMessenger;
import app.session.TagFilter;
import nl.norlavo.wisp.engine.DisguiseCodec;

// Mode 0 builds messages from a shared text; any other mode stores pasted lines and reports the result.
public final class PasteProcessRunnable implements Runnable {
    public final int mode;
    public final ThreadActivity activity;
    public final String address;
    public final String text;
    public final boolean flag;

    @Override // java.lang.Runnable
    public final void run() {
        int i = 0;
        switch (this.mode) {
            case 0:
                ThreadActivity threadActivity = this.activity;
                String str = this.address;
                String str2 = this.text;
                boolean z = this.flag;
                // The messages are built on the thread running this job; only DispatchTask variant
                // 20 goes to the UI thread.
                final ArrayList messages = SmsFacade.buildMessages(threadActivity, str, str2, z);
                threadActivity.runOnUiThread(new DispatchTask(threadActivity, messages, str2, 20));
                return;
            default:
                ThreadActivity threadActivity2 = this.activity;
                String str3 = this.address;
                String str4 = this.text;
                boolean z2 = this.flag;
                SecureMessenger secureMessenger = SmsFacade.store;
                ArrayList arrayList = new ArrayList();
                // \R matches any line break, including CR LF. Blank lines are dropped and the rest
                // are trimmed, so the lines "a", "" and " b " leave a and b.
                String[] split = str4.split("\\R");
                for (int i4 = 0; i4 < split.length; i4++) {
                    if (!split[i4].trim().isEmpty()) {
                        arrayList.add(split[i4].trim());
                    }
                }
                // Status 4 stays when every line is blank; in that case nothing is stored and
                // listeners are not notified.
                int i5 = 4;
                if (!arrayList.isEmpty()) {
                    try {
                        if (arrayList.stream().allMatch(new TagFilter(3))) {
                            int size = arrayList.size();
                            boolean z3 = false;
                            boolean failed = false;
                            while (i < size) {
                                // Frames are sent one at a time. A result of 3 stops the loop at
                                // once, and a single 1 marks the whole paste as 1.
                                int handleTextFrame = SmsFacade.getStore(threadActivity2).handleTextFrame(str3, (String) arrayList.get(i));
                                if (handleTextFrame == 3) {
                                    failed = true;
                                    break;
                                }
                                z3 |= handleTextFrame == 1;
                                i++;
                            }
                            // Gives 3 when a frame stopped the loop, otherwise 1 if any frame
                            // returned 1, otherwise 2. For example, results 2, 1, 2 give 1, and
                            // results 1, 3 give 3.
                            i5 = failed ? 3 : (z3 ? 1 : 2);
                        } else {
                            ArrayList arrayList2 = new ArrayList();
                            int size2 = arrayList.size();
                            while (true) {
                                if (i < size2) {
                                    SecretPiece decode = DisguiseCodec.decode((String) arrayList.get(i));
                                    // One line that fails to decode ends the loop before anything
                                    // is saved, so the status stays 4.
                                    if (decode == null) {
                                        break;
                                    }
                                    arrayList2.add(decode);
                                    i++;
                                } else {
                                    // Every piece is saved with the same timestamp, taken after
                                    // all lines decoded.
                                    long currentTimeMillis = System.currentTimeMillis();
                                    i5 = 2;
                                    // Pieces pair with raw lines by index, which holds because
                                    // both lists were filled in the same order with no gaps. The
                                    // status starts at 2 and each saved piece overwrites it, so
                                    // the last saved piece decides: saves returning true and then
                                    // false give 3.
                                    for (int i6 = 0; i6 < arrayList2.size(); i6++) {
                                        DecodedPart saveDisguisedPiece = SmsBackupHelper.saveDisguisedPiece(threadActivity2, str3, (SecretPiece) arrayList2.get(i6), (String) arrayList.get(i6), currentTimeMillis);
                                        if (saveDisguisedPiece != null) {
                                            i5 = SmsFacade.getStore(threadActivity2).receiveDisguised(str3, saveDisguisedPiece.content, saveDisguisedPiece.time, true, 0) ? 1 : 3;
                                        }
                                    }
                                    break;
                                }
                            }
                        }
                    } catch (Exception e) {
                        // Any exception sets the status to 3. The finally block notifies listeners
                        // on success and on failure alike, but only for non-empty pastes.
                        Log.w("SecureMessaging", "A paste couldn't be opened or stored", e);
                        i5 = 3;
                    } finally {
                        SmsFacade.notifyListeners();
                    }
                }
                // Posted in every case, including empty pastes. The original text goes along so
                // that the UI side can append it to the input field.
                threadActivity2.runOnUiThread(new ResultUpdateRunnable(i5, str3, str4, threadActivity2, z2));
                return;
        }
    }

    public PasteProcessRunnable(int i, String str, String str2, ThreadActivity threadActivity, boolean z) {
        this.mode = i;
        this.activity = threadActivity;
        this.address = str;
        this.text = str2;
        this.flag = z;
    }
}
