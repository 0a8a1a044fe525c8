/*
 * Carries a deferred action as a kind code, a target object and an int argument, and runs it on
 * demand. run casts target to the type each kind expects and uses argument as a count, id, error
 * code, level or index. Kinds other than 1 through 7 do nothing.
 */
package app.color;

import android.content.Context;

import app.core.WispUtils;
import app.features.ListStore;

import java.util.concurrent.ExecutorService;

import m.HostTask;

import nl.norlavo.wisp.R;
import nl.norlavo.wisp.ui.ListActivity;
import nl.norlavo.wisp.ui.PhoneGameHelper;
import nl.norlavo.wisp.ui.QrExchangeActivity;
import nl.norlavo.wisp.ui.SoundPairingActivity;
import nl.norlavo.wisp.ui.SoundPillController;
import nl.norlavo.wisp.ui.ThreadActivity;

import util.views.ChessRegistry;

public final class DispatchRunnable implements Runnable {
    public final int kind;
    public final Object target;
    public final int argument;

    /**
     * Parameters come in the order target, argument, kind, which differs from the field order.
     */
    public DispatchRunnable(Object obj, int a, int kind) {
        this.kind = kind;
        this.target = obj;
        this.argument = a;
    }

    // kind selects which deferred action runs on target with argument.
    @Override
    public final void run() {
        switch (this.kind) {
            case 1:
                // The argument is both the quantity that picks the plural form and the number
                // formatted into the step text.
                ChessRegistry helper = (ChessRegistry) this.target;
                int count = this.argument;
                helper.owner.updateStep(1, true, helper.owner.getResources().getQuantityString(R.plurals.restore_step_contacts_done, count, new Object[] { Integer.valueOf(count)}), null, -1);
                return;
            case 2:
                ListActivity listActivity = (ListActivity) this.target;
                int currentId = this.argument;
                // Acts only while a selection is pending and the activity is not finishing;
                // selectedIds is cleared first, so a repeated run does nothing.
                if (listActivity.selectedIds != null && !listActivity.isFinishing()) {
                    listActivity.selectedIds = null;
                    // Address and list id are read before listId is overwritten, so the task
                    // submitted to loadExecutor gets the previous list; after that, the view state
                    // is reset for currentId.
                    String str = listActivity.address;
                    int i = listActivity.listId;
                    ExecutorService executorService = ListStore.loadExecutor;
                    Context applicationContext = listActivity.getApplicationContext();
                    ListStore.loadExecutor.execute(new androidx.activity.l_2(applicationContext, str, i, 4));
                    listActivity.listId = currentId;
                    listActivity.listModel = null;
                    listActivity.itemOrder.ids = null;
                    listActivity.titleField.setText("");
                    listActivity.titleNeedsRefresh = true;
                    listActivity.persistSelectionAndNote();
                    return;
                }
                return;
            case 3:
                // The argument is an error code, mapped to a message resource by
                // PhoneGameHelper.errorMessageRes.
                QrExchangeActivity qrActivity = (QrExchangeActivity) this.target;
                int code = this.argument;
                qrActivity.showErrorText(qrActivity.getString(PhoneGameHelper.errorMessageRes(code)));
                return;
            case 4:
                // Shows the same error text as kind 3, but reaches the activity through the
                // holder's host.
                HostTask qrHolder = (HostTask) this.target;
                int errorCode = this.argument;
                QrExchangeActivity holderActivity = (QrExchangeActivity) qrHolder.host;
                String errorText = holderActivity.getString(PhoneGameHelper.errorMessageRes(errorCode));
                holderActivity.showErrorText(errorText);
                return;
            case 5:
                HostTask pillHolder = (HostTask) this.target;
                int level = this.argument;
                SoundPillController soundPillController = (SoundPillController) pillHolder.host;
                // The UI is refreshed only when the looked-up value differs from the stored one.
                int attempts = soundPillController.sessionCounter.lookup(level);
                if (soundPillController.attempts != attempts) {
                    soundPillController.attempts = attempts;
                    soundPillController.refreshUi();
                }
                return;
            case 6:
                HostTask pairingHolder = (HostTask) this.target;
                int signal = this.argument;
                SoundPairingActivity soundPairingActivity = (SoundPairingActivity) pairingHolder.host;
                // Unlike kind 5, this updates the pill on every run.
                soundPairingActivity.signalLevel = soundPairingActivity.pairingLock.lookup(signal);
                soundPairingActivity.updatePill();
                return;
            case 7:
                ThreadActivity threadActivity = (ThreadActivity) this.target;
                int i2 = this.argument;
                // A non-negative argument is used as a key prefix, so 2 writes "2.hidden" in the
                // SIM stats preferences; a negative one writes "limit_hidden" in the general stats
                // preferences. Both store the current month, and apply saves asynchronously while
                // the messages reload.
                if (i2 >= 0) {
                    WispUtils.getSimStatsPrefs(threadActivity).edit().putString(i2 + ".hidden", WispUtils.currentMonth()).apply();
                } else {
                    WispUtils.getStatsPrefs(threadActivity).edit().putString("limit_hidden", WispUtils.currentMonth()).apply();
                }
                threadActivity.loadMessages();
                return;
        }
    }
}
