package nl.norlavo.wisp.ui;

import android.app.Activity;
import android.os.Handler;
import android.view.View;

import common.ChatSummary;
import app.features.SmsFacade;
import data.ProfileViewTask;
import keydata.KeyRecord;
import keys.KeyStore2;
import model.MessageItem;
import model.ProfileInfo;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import tasks.RowUpdateTask;

/**
 * Mode 0 builds a ChatSummary for a row. Any other mode gathers profile data. Both post the result
 * through the handler instead of touching views here.
 */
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
                KeyRecord loadedKey;
                // The load holds the KeyStore2 class lock, so it cannot interleave with other code
                // synchronized on that class.
                synchronized (KeyStore2.class) {
                    loadedKey = KeyStore2.loadSetupProgress(activity, peerId);
                }
                // only a record of kind 1 is used here
                summary.key = loadedKey == null || loadedKey.kind != 1 ? null : loadedKey;
                // If more than one request has type 2, the last one iterated wins. With none,
                // pinned is not set here.
                for (MessageItem item : SmsFacade.getPendingRequests(activity, peerId)) {
                    if (item.type == 2) summary.pinned = item;
                }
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
                ProfileInfo profile = SmsFacade.getStatus(activity, peerId);
                KeyRecord loadedKey;
                synchronized (KeyStore2.class) {
                    loadedKey = KeyStore2.loadSetupProgress(activity, peerId);
                }
                // only a record of kind 2 is used here
                KeyRecord setupKey = loadedKey == null || loadedKey.kind != 2 ? null : loadedKey;
                handler.post(new ProfileViewTask(activity, resultCallback, view, profile, setupKey, peerId, label));
                break;
            }
        }
    }
}
