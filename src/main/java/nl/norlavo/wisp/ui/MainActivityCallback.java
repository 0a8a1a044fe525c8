/*
 * Receives activity results for the main screen: kind 0 handles the return from the default SMS
 * app request, and any other kind handles a runtime permission result map.
 */
package nl.norlavo.wisp.ui;

import java.util.Map;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import app.messaging.ContactNames;
import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import app.math.WispUtils;
import nl.norlavo.wisp.R;

public final class MainActivityCallback implements ActivityResultCallback {
    public final int kind;
    public final MainActivity activity;

    public MainActivityCallback(MainActivity activity, int kind) {
        this.kind = kind;
        this.activity = activity;
    }

    @Override
    public void onActivityResult(Object result) {
        switch (kind) {
            case 0 -> {
                ActivityResult r = (ActivityResult) result;
                MainActivity a = activity;
                if (WispUtils.isSmsRoleHeld(a)) {
                    // Identity setup is launched directly only when no further runtime permissions
                    // need requesting.
                    if (!a.requestRuntimePermissions()) a.launchIdentitySetupIfNeeded();
                }
                a.updateHeader();

                // The role is checked again after the header update; if it is still not held, a
                // dialog offers to show the settings through ActionClickListener2 code 5.
                if (!WispUtils.isSmsRoleHeld(a)) {
                    MaterialAlertDialogBuilder d = new MaterialAlertDialogBuilder(a);
                    d.setTitle(R.string.set_default_failed_title);
                    d.setMessage(R.string.set_default_failed_body);
                    d.setNegativeButton(R.string.set_default_failed_later, null);
                    d.setPositiveButton(R.string.set_default_failed_show,
                            new ActionClickListener2(5, a));
                    d.show();
                }
            }
            default -> {
                Map<String, Boolean> res = (Map<String, Boolean>) result;
                MainActivity self = activity;
                // The request flag is cleared, and cached contact names are dropped so names are
                // looked up again.
                self.permissionRequested = false;

                ContactNames.nameCache.clear();
                self.updateHeader();

                self.launchIdentitySetupIfNeeded();
            }
        }
    }
}
