/*
 * Long-click listener whose variant picks the host activity: 0 expects a CombinedChatActivity and
 * shares its messages, and any other value expects a ThreadActivity and starts a thread action.
 * The work itself runs on the activity's backgroundExecutor.
 */
package nl.norlavo.wisp.ui;

import android.content.pm.PackageManager;
import android.view.View;

import app.math.WispUtils;
import androidx.appcompat.app.AppCompatActivity;

import java.util.List;

public final class LongClickHandler implements View.OnLongClickListener {
    public final int variant;
    public final AppCompatActivity activity;

    public LongClickHandler(AppCompatActivity baseActivity, int i) {
        this.variant = i;
        this.activity = baseActivity;
    }

    @Override // android.view.View.OnLongClickListener
    public final boolean onLongClick(View view) {
        switch (this.variant) {
            case 0:
                CombinedChatActivity combinedChatActivity = (CombinedChatActivity) this.activity;
                List list = combinedChatActivity.messages;
                String str = combinedChatActivity.ownAddress;
                // Needs at least two messages and a known own address; otherwise nothing is
                // shared, yet the long click is still consumed.
                if (list.size() >= 2 && str != null) {
                    combinedChatActivity.backgroundExecutor.execute(new ShareTask(combinedChatActivity, list, str, 0));
                }
                return true;
            default:
                ThreadActivity threadActivity = (ThreadActivity) this.activity;
                // Without the SMS role it returns false, leaving the long click unconsumed.
                if (!WispUtils.isSmsRoleHeld(threadActivity)) {
                    return false;
                }
                // With READ_PHONE_STATE granted, ThreadActionTask variant 1 runs for this thread's
                // address; otherwise only the permission request is launched and the action is not
                // run here.
                if (threadActivity.checkSelfPermission("android.permission.READ_PHONE_STATE") == PackageManager.PERMISSION_GRANTED) {
                    String str2 = threadActivity.address;
                    threadActivity.backgroundExecutor.execute(new ThreadActionTask(threadActivity, str2, 1));
                } else {
                    threadActivity.permissionLauncher.launch("android.permission.READ_PHONE_STATE");
                }
                return true;
        }
    }
}
