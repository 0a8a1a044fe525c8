/*
 * Decides when to put LockActivity in front of the app. The start and stop callbacks count started
 * activities and, once none is left while locked is true, store the stop time in backgroundedAt.
 * onActivityResumed reads both statics to choose between starting LockActivity and clearing the
 * timestamp. The app_lock setting is read from preferences on each create and resume, so a change
 * takes effect without re-registering.
 */
package nl.norlavo.wisp.ui;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.SystemClock;

public final class AppLockCallbacks implements Application.ActivityLifecycleCallbacks {
    /**
     * Static and volatile, so all activities and threads share it; false makes the next qualifying
     * resume start LockActivity.
     */
    public static volatile boolean locked = false;
    public static volatile long backgroundedAt = 0;
    public int startedCount = 0;

    @Override // android.app.Application.ActivityLifecycleCallbacks
    public final void onActivityStarted(Activity activity) {
        this.startedCount++;
    }

    @Override // android.app.Application.ActivityLifecycleCallbacks
    public final void onActivityStopped(Activity activity) {
        int i = this.startedCount - 1;
        this.startedCount = i;
        if (i <= 0 && locked) {
            backgroundedAt = SystemClock.elapsedRealtime();
        }
    }

    @Override // android.app.Application.ActivityLifecycleCallbacks
    public final void onActivityResumed(Activity activity) {
        if (!(activity instanceof LockActivity) && isAppLockEnabled(activity)) {
            boolean z = locked;
            long j = backgroundedAt;
            long elapsedRealtime = SystemClock.elapsedRealtime();
            // Example: backgroundedAt 100000 and now 125000 gives 25000 ms, within 30000, so no
            // lock; at 140000 it locks. A clock earlier than the stored time also locks, and a
            // zero timestamp never does.
            if (!z || (j > 0 && (elapsedRealtime < j || elapsedRealtime - j > 30000))) {
                locked = false;
                activity.startActivity(new Intent(activity, (Class<?>) LockActivity.class).addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION));
                activity.overridePendingTransition(0, 0);
            } else {
                // Clearing it stops a later switch between activities from being measured against
                // an old background time.
                backgroundedAt = 0;
            }
        }
    }

    public static boolean isAppLockEnabled(Context context) {
        // An unset preference reads as disabled.
        return context.getSharedPreferences("wisp_settings", Context.MODE_PRIVATE).getBoolean("app_lock", false);
    }

    @Override // android.app.Application.ActivityLifecycleCallbacks
    public final void onActivityPaused(Activity activity) {
    }

    @Override // android.app.Application.ActivityLifecycleCallbacks
    public final void onActivityCreated(Activity activity, Bundle bundle) {
        if (isAppLockEnabled(activity)) {
            activity.getWindow().setFlags(8192, 8192);
        }
    }

    @Override // android.app.Application.ActivityLifecycleCallbacks
    public final void onActivitySaveInstanceState(Activity activity, Bundle bundle) {
    }

    @Override // android.app.Application.ActivityLifecycleCallbacks
    public final void onActivityDestroyed(Activity activity) {
    }
}
