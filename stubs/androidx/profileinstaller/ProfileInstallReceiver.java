// Stand-in for androidx.profileinstaller.ProfileInstallReceiver (androidx.profileinstaller, served
// only as an AAR): the receiver that installs ART profiles; no profile ships with this build, so it
// answers every request with the result code of a profile that was not found.
package androidx.profileinstaller;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class ProfileInstallReceiver extends BroadcastReceiver {
    public static final String ACTION_INSTALL_PROFILE = "androidx.profileinstaller.action.INSTALL_PROFILE";
    /** The result code ProfileInstaller reports when the app carries no baseline profile. */
    static final int RESULT_BASELINE_PROFILE_NOT_FOUND = 6;

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent != null && ACTION_INSTALL_PROFILE.equals(intent.getAction())) {
            setResultCode(RESULT_BASELINE_PROFILE_NOT_FOUND);
        }
    }
}
