/*
 * Gathers a peer's setup state for a bottom-sheet row and hands it to the given handler. Mode 0
 * fills a ChatSummary with the peer's status, a saved record of kind 2 and a pending request of
 * type 2, then posts a RowUpdateTask. Every other mode reads the status and a saved record of kind
 * 3, then posts a SetupTask. Both modes read the saved record under the AppUtils class lock. The
 * posted tasks carry the activity, dialog, view, peer id and label unchanged.
 */
package nl.norlavo.wisp.ui;

import android.app.Activity;
import android.os.Handler;
import android.view.View;

import common.ChatSummary;
import app.core.AppUtils;
import app.features.SetupTask;
import app.features.SmsFacade;
import app.session.Header;
import app.session.ListRecord;
import app.setup.ReportBitSet;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import app.tasks.RowUpdateTask;

public final class LoadStateRunnable implements Runnable {

    public final int mode;

    public final Activity activity;

    public final String peerId;

    public final Handler handler;

    public final BottomSheetDialog resultCallback;

    public final View view;

    public final String label;

    public LoadStateRunnable(Activity activity, String peerId, Handler handler, BottomSheetDialog resultCallback, View view,
                      String label, int mode) {
        this.mode = mode;
        this.activity = activity;
        this.peerId = peerId;
        this.handler = handler;
        this.resultCallback = resultCallback;
        this.view = view;
        this.label = label;
    }

    @Override
    public void run() {
        switch (this.mode) {
            case 0: {
                Activity activity = this.activity;
                String peerId = this.peerId;
                Handler handler = this.handler;
                BottomSheetDialog resultCallback = this.resultCallback;
                View view = this.view;
                String label = this.label;
                ChatSummary summary = new ChatSummary(19);
                summary.status = SmsFacade.getStatus(activity, peerId);
                ReportBitSet loadedKey;
                // The load holds the AppUtils class lock, so it cannot interleave with other code
                // synchronized on that class.
                synchronized (AppUtils.class) {
                    loadedKey = AppUtils.loadSetupProgress(activity, peerId);
                }
                // only a record of kind 2 (our request) is used here
                summary.key = loadedKey == null || loadedKey.kind != 2 ? null : loadedKey;
                for (Object o : SmsFacade.getPendingRequests(activity, peerId)) {
                    Header item = (Header) o;
                    // Later matches overwrite earlier ones, so the last type-2 header wins; with
                    // none, pinned keeps whatever ChatSummary's constructor gave it.
                    if (item.type == 2) summary.pinned = item;
                }
                // The result reaches the row only through this post, so the handler's thread
                // decides where the update runs.
                handler.post(new RowUpdateTask(activity, resultCallback, view, summary, peerId, label, 2));
                break;
            }
            default: {
                Activity activity = this.activity;
                String peerId = this.peerId;
                Handler handler = this.handler;
                BottomSheetDialog resultCallback = this.resultCallback;
                View view = this.view;
                String label = this.label;
                ListRecord profile = SmsFacade.getStatus(activity, peerId);
                ReportBitSet loadedKey;
                synchronized (AppUtils.class) {
                    loadedKey = AppUtils.loadSetupProgress(activity, peerId);
                }
                // only a record of kind 3 (our answer) is used here
                ReportBitSet setupKey = loadedKey == null || loadedKey.kind != 3 ? null : loadedKey;
                // Here the status goes to SetupTask as its own argument, not inside a ChatSummary,
                // and the key is null when no kind-3 record exists.
                handler.post(new SetupTask(activity, resultCallback, view, profile, setupKey, peerId, label));
                break;
            }
        }
    }
}
