/*
 * A Runnable that does one of three jobs, chosen by which constructor built it: marking one SMS
 * part as sent in the stored setup progress, reporting a failed send, or applying a loaded list to
 * a ListActivity. The first two constructors keep a broadcast PendingResult in payload and finish
 * it in a finally block, so the broadcast is released even if the work throws. The third keeps a
 * ListStore in payload and reuses text, slot and partIndex as list name, pending text count and
 * maximum note length. run() casts payload according to mode.
 */
package app.core;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.view.View;

import app.features.SmsFacade;
import app.list.codec.ListStore;
import app.setup.ReportBitSet;

import nl.norlavo.wisp.R;
import nl.norlavo.wisp.sms.SmsSentReceiver;
import nl.norlavo.wisp.ui.ListActivity;
import nl.norlavo.wisp.ui.UiTask;

public final class SmsTask implements Runnable {

    // Selects which task run() performs: 0 = part sent, 1 = send failed, 2 = list loaded
    public final int mode;

    public final String text;
    public final Context context;
    public final int slot;
    public final int partIndex;
    /**
     * Holds a BroadcastReceiver.PendingResult in modes 0 and 1 and a ListStore in mode 2; run()
     * casts it by mode.
     */
    public final Object payload;

    /**
     * Mode 0; only the (String, Context) parameter order tells this overload apart from the mode 1
     * constructor's (Context, String).
     */
    public SmsTask(String text, Context context, int slot, int partIndex, BroadcastReceiver.PendingResult pendingResult) {
        this.mode = 0;
        this.text = text;
        this.context = context;
        this.slot = slot;
        this.partIndex = partIndex;
        this.payload = pendingResult;
    }

    public SmsTask(Context context, String text, int i, int partIndex, BroadcastReceiver.PendingResult pendingResult) {
        this.mode = 1;
        this.context = context;
        this.text = text;
        this.slot = i;
        this.partIndex = partIndex;
        this.payload = pendingResult;
    }

    /**
     * Mode 2: slot carries the pending text count and partIndex the maximum note length.
     */
    public SmsTask(ListActivity activity, ListStore store, String text, int slot, int partIndex) {
        this.mode = 2;
        this.context = activity;
        this.payload = store;
        this.text = text;
        this.slot = slot;
        this.partIndex = partIndex;
    }

    @Override
    public final void run() {
        switch (this.mode) {
            case 0: {
                String text = this.text;
                Context context = this.context;
                int slot = this.slot;
                int partIndex = this.partIndex;
                BroadcastReceiver.PendingResult pendingResult = (BroadcastReceiver.PendingResult) this.payload;
                int receiverCode = SmsSentReceiver.defaultCode;
                try {
                    if (text != null) {
                        // Load, update and save run under the AppUtils class lock, so callers
                        // using that lock cannot interleave and lose each other's sent bits.
                        synchronized (AppUtils.class) {
                            ReportBitSet record = AppUtils.loadSetupProgress(context, text);
                            // A missing record, or one for a different setup id, is left untouched
                            // and not saved.
                            if (record != null && record.setupId == slot) {
                                // Mark this part as sent if it lies within the message
                                if (partIndex >= 0 && partIndex < record.pieceCount) {
                                    // For example, with pieceCount 3, partIndex 2 sets bit 2,
                                    // while partIndex 3 sets nothing but the record is still
                                    // saved.
                                    record.sent.set(partIndex);
                                }
                                AppUtils.saveSetupProgress(context, text, record);
                            }
                        }
                    }
                    // Listeners are notified even when text was null or no record matched.
                    SmsFacade.notifyListeners();
                } finally {
                    pendingResult.finish();
                }
                return;
            }
            case 1:
                String text = this.text;
                Context context = this.context;
                int i = this.slot;
                int partIndex = this.partIndex;
                BroadcastReceiver.PendingResult pendingResult = (BroadcastReceiver.PendingResult) this.payload;
                int receiverCode = SmsSentReceiver.defaultCode;
                try {
                    SmsFacade.notifySendFailed(context, text, i, partIndex);
                    return;
                } finally {
                    // Unlike mode 0, a null PendingResult is tolerated here.
                    if (pendingResult != null)
                        pendingResult.finish();
                }
            // Handles mode 2 and any other mode value.
            default:
                ListActivity listsActivity = (ListActivity) this.context;
                ListStore prepareWrite = (ListStore) this.payload;
                String listName = this.text;
                int pendingTextCount = this.slot;
                int maxNoteLength = this.partIndex;
                if (listsActivity.isFinishing()) {
                    return;
                }
                // A null store closes the activity instead of showing an empty list.
                if (prepareWrite == null) {
                    listsActivity.finish();
                    return;
                }
                // Captured before assigning the new model, so only the first delivery counts as
                // the first load.
                boolean firstLoad = listsActivity.listModel == null;
                listsActivity.listModel = prepareWrite;
                listsActivity.listName = listName;
                listsActivity.pendingTextCount = pendingTextCount;
                // A positive length picks the formatted hint: 140 gives list_note_hint_free with
                // 140, while 0 or less gives the plain hint.
                listsActivity.noteField.setHint(maxNoteLength > 0 ? listsActivity.getString(R.string.list_note_hint_free, Integer.valueOf(maxNoteLength)) : listsActivity.getString(R.string.list_note_hint));
                listsActivity.refreshViews();
                if (firstLoad && prepareWrite.buildList().isEmpty()) {
                    // An empty first load focuses the title field only when nothing is pending and
                    // the name is still "List"; otherwise it focuses the add field.
                    View view = (!prepareWrite.hasPending() && prepareWrite.getDisplayName().equals("List")) ? listsActivity.titleField : listsActivity.addField;
                    view.requestFocus();
                    // Posted to the view's queue so it runs after the focus change has been
                    // processed.
                    view.post(new UiTask(listsActivity, 7, view));
                    return;
                }
                return;
        }
    }
}
