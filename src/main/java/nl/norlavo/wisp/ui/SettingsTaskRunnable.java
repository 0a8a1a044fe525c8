/*
 * Small SettingsActivity jobs chosen by mode. Mode 0 only queues mode 2 on the UI thread, where
 * the SMS stats are refreshed. Mode 1 posts MultiTaskRunnable 5 with whether a blocked-numbers
 * screen can be opened. Mode 3 resolves each not-spam number to a name and posts both lists as
 * DispatchTask 13, while the default hides the not-spam view when that list is empty.
 */
package nl.norlavo.wisp.ui;

import android.telecom.TelecomManager;

import java.util.ArrayList;

import camera.WispSupport;
import app.messaging.ContactNames;
import app.messaging.MessageUtils;
import app.runner.MultiTaskRunnable;
import nl.norlavo.wisp.R;

// SettingsActivity jobs, picked by mode.
public final class SettingsTaskRunnable implements Runnable {
    public final int mode;
    public final SettingsActivity activity;

    @Override // java.lang.Runnable
    public final void run() {
        // i serves three purposes: a 0/1 flag in mode 1, a loop index in mode 3 and a visibility
        // value in the default.
        int i = 0;
        switch (this.mode) {
            case 1:
                if (MessageUtils.canBlockNumbers(this.activity)) {
                    TelecomManager telecomManager = this.activity.getSystemService(TelecomManager.class);
                    // Needs both a TelecomManager and a non-null manage intent; a missing service
                    // counts as unavailable.
                    if ((telecomManager == null ? null : telecomManager.createManageBlockedNumbersIntent()) != null) {
                        i = 1;
                    }
                }
                this.activity.postToMain(new MultiTaskRunnable(5, this.activity, i != 0));
                return;
            case 0:
                this.activity.runOnUiThread(new SettingsTaskRunnable(this.activity, 2));
                return;
            case 2:
                this.activity.updateSmsStats();
                return;
            case 3:
                ArrayList arrayList = new ArrayList(WispSupport.notSpamNumbers(this.activity));
                // The names array matches arrayList index by index, and both are passed on
                // together.
                String[] strArr = new String[arrayList.size()];
                while (i < arrayList.size()) {
                    strArr[i] = ContactNames.lookupName(this.activity, (String) arrayList.get(i));
                    i++;
                }
                this.activity.postToMain(new DispatchTask(this.activity, strArr, arrayList, 13));
                return;
            default:
                if (WispSupport.notSpamNumbers(this.activity).isEmpty()) {
                    // 8 is View.GONE, and the starting 0 is View.VISIBLE.
                    i = 8;
                }
                this.activity.findViewById(R.id.not_spam).setVisibility(i);
                return;
        }
    }

    public SettingsTaskRunnable(SettingsActivity settingsActivity, int i) {
        this.mode = i;
        this.activity = settingsActivity;
    }
}
