package nl.norlavo.wisp.ui;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.WindowManager;

import nl.norlavo.wisp.util.Conversations;

/**
 * App-wide lock: when enabled, every resumed activity other than
 * {@link LockActivity} is covered by the lock screen until unlocked.
 *
 * <ul>
 *   <li>{@link #markUnlocked} is called after a successful unlock.</li>
 *   <li>When the last activity stops, {@link #onActivityStopped} records the
 *       time; after {@link AppLockPolicy#GRACE_MS} in the background the app
 *       locks again.</li>
 *   <li>Whenever lock mode turns on, existing conversations are removed.</li>
 * </ul>
 */
public final class AppLock implements Application.ActivityLifecycleCallbacks {

    private static final String PREFS = "wisp_settings";
    private static final String KEY = "app_lock";

    /** Set by {@link #markUnlocked} after a successful unlock. */
    private static volatile boolean unlocked;

    /** elapsedRealtime when the last activity stopped; 0 after unlocking. */
    private static volatile long backgroundSince;

    /**
     * Started minus stopped activities. Lifecycle callbacks arrive on the main thread only.
     */
    private int started;

    /** Call once from {@link android.app.Application#onCreate}. */
    public static void install(Application application) {
        application.registerActivityLifecycleCallbacks(new AppLock());
    }

    public static boolean enabled(Context context) {
        return context.getApplicationContext()
                .getSharedPreferences(PREFS, Context.MODE_PRIVATE).getBoolean(KEY, false);
    }

    static void setEnabled(Context context, boolean on) {
        context.getApplicationContext()
                .getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putBoolean(KEY, on).apply();
        if (on) {
            // The user who just enabled the lock counts as unlocked.
            markUnlocked();
        }
        if (on) {
            // Enabling the lock removes existing conversations.
            Context app = context.getApplicationContext();
            // Runs off the main thread and is not awaited. setEnabled returns before removal
            // finishes.
            new Thread(() -> Conversations.removeAll(app)).start();
        }
    }

    /** Called after a successful unlock. */
    static void markUnlocked() {
        unlocked = true;
        backgroundSince = 0L;
    }

    static boolean needsUnlock(Context context) {
        return AppLockPolicy.shouldLock(enabled(context), unlocked,
                backgroundSince, SystemClock.elapsedRealtime());
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle state) {
        // Keep the window out of screenshots and the app switcher.
        if (enabled(activity)) {
            // Applied only at creation. Activities created before the lock was enabled keep
            // capturable windows until recreated.
            activity.getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE,
                    WindowManager.LayoutParams.FLAG_SECURE);
        }
    }

    @Override
    public void onActivityStarted(Activity activity) {
        started++;
    }

    @Override
    public void onActivityResumed(Activity activity) {
        // Skipping the lock screen itself keeps it from relaunching itself on every resume.
        if (activity instanceof LockActivity) {
            return;
        }
        if (needsUnlock(activity)) {
            // Keeps the app locked even if backgroundSince later changes, until markUnlocked runs.
            unlocked = false;
            Intent lock = new Intent(activity, LockActivity.class)
                    .addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
            activity.startActivity(lock);
            // Show the lock screen without a transition animation.
            activity.overridePendingTransition(0, 0);
        } else {
            backgroundSince = 0L;
        }
    }

    @Override
    public void onActivityPaused(Activity activity) {
    }

    @Override
    public void onActivityStopped(Activity activity) {
        // The time is stamped only when the last activity stops while unlocked. A locked app needs
        // no timer.
        if (--started <= 0 && unlocked) {
            backgroundSince = SystemClock.elapsedRealtime();
        }
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle state) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
    }
}
