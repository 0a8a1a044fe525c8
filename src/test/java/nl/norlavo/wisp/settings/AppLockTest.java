/*
 * Drives the app-lock switch in settings and the lock screen it starts, under Robolectric with a
 * shadowed keyguard, shortcut service and clock. The first test checks that the switch refuses to
 * turn on without a device screen lock. With a screen lock, each direction waits for the biometric
 * prompt to succeed, and turning the lock on also clears dynamic shortcuts. The second test seeds
 * preferences so the main screen starts locked, unlocks through LockActivity, then moves the
 * shadow clock to show which absences bring the lock back. Screens.close after each test tears
 * down the activities that were started.
 */
package nl.norlavo.wisp.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.KeyguardManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.SystemClock;
import android.view.WindowManager;
import android.widget.CompoundButton;

import androidx.biometric.BiometricPrompt;

import java.time.Duration;

import nl.norlavo.wisp.R;
import nl.norlavo.wisp.host.Host;
import nl.norlavo.wisp.host.Screens;
import nl.norlavo.wisp.host.SmsRole;
import nl.norlavo.wisp.ui.AppLockCallbacks;
import nl.norlavo.wisp.ui.LockActivity;
import nl.norlavo.wisp.ui.MainActivity;
import nl.norlavo.wisp.ui.SettingsActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowSystemClock;

/** The app lock: turning it on and off in settings, and the lock screen it brings. */
@RunWith(RobolectricTestRunner.class)
public class AppLockTest {

    /**
     * Marks the shadow keyguard as having a screen lock; without it the settings switch stays off
     * and shows the no-screen-lock alert.
     */
    static void secureDevice(Application app) {
        shadowOf(app.getSystemService(KeyguardManager.class)).setIsDeviceSecure(true);
    }

    @After
    public void close() {
        Screens.close();
    }

    /**
     * The click alone never flips the switch: it only asks, and the checked state and the stored
     * flag change once the prompt reports success.
     */
    @Test
    public void appLockNeedsAScreenLockAndConfirmationBothWays() throws Exception {
        Application app = Host.start();
        SettingsActivity settings = SettingsTest.open();
        CompoundButton lock = settings.findViewById(R.id.app_lock);
        lock.performClick();
        assertFalse(lock.isChecked());
        assertTrue(nl.norlavo.wisp.main.Ui.texts(SettingsTest.lastAlert().getWindow().getDecorView())
                .contains(app.getString(R.string.settings_app_lock_no_screen_lock)));
        assertFalse(AppLockCallbacks.isAppLockEnabled(app));

        secureDevice(app);
        // A dynamic shortcut is added before the lock goes on, so the test can see that turning
        // the lock on removes it.
        android.content.pm.ShortcutManager shortcuts = app.getSystemService(android.content.pm.ShortcutManager.class);
        shortcuts.addDynamicShortcuts(java.util.List.of(new android.content.pm.ShortcutInfo.Builder(app, "chat:+31612345678")
                .setShortLabel("Anna").setIntent(new Intent(Intent.ACTION_VIEW)).build()));
        lock.performClick();
        // Still unchecked right after the click, because the prompt has not answered yet.
        assertFalse(lock.isChecked());
        BiometricPrompt.showing().succeed();
        Host.until(lock::isChecked);
        assertTrue(AppLockCallbacks.isAppLockEnabled(app));
        // Shortcuts would show chats outside the lock.
        Host.until(() -> shortcuts.getDynamicShortcuts().isEmpty());

        // Turning the lock off goes through the same prompt; the switch stays checked until the
        // prompt succeeds.
        lock.performClick();
        assertTrue(lock.isChecked());
        BiometricPrompt.showing().succeed();
        Host.until(() -> !lock.isChecked());
        assertFalse(AppLockCallbacks.isAppLockEnabled(app));
    }

    @Test
    public void theLockScreenGuardsTheAppAfterStartAndAfterHalfAMinuteAway() throws Exception {
        Application app = Host.start();
        SmsRole.hold(app);
        secureDevice(app);
        // Marks the intro as seen and the lock as on directly in preferences, so MainActivity
        // starts in the locked state without going through settings.
        app.getSharedPreferences("intro", 0).edit().putBoolean("seen", true).commit();
        app.getSharedPreferences("wisp_settings", 0).edit().putBoolean("app_lock", true).commit();

        ActivityController<MainActivity> main = Screens.start(MainActivity.class);
        // Both the main screen and the lock screen set FLAG_SECURE on their window, which keeps
        // their content out of screenshots and the recent-apps preview.
        assertTrue((main.get().getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_SECURE) != 0);
        Intent lockIntent = null;
        // Drains every started intent and keeps the last one aimed at LockActivity, skipping
        // intents for other activities.
        for (Intent next; (next = shadowOf(main.get()).getNextStartedActivity()) != null; ) {
            if (next.getComponent() != null && LockActivity.class.getName().equals(next.getComponent().getClassName())) {
                lockIntent = next;
            }
        }
        assertTrue(lockIntent != null);

        // LockActivity is started with the exact intent MainActivity sent, so any extras it
        // carries reach the lock screen.
        ActivityController<LockActivity> screen = Screens.start(LockActivity.class, lockIntent);
        LockActivity lock = screen.get();
        assertTrue((lock.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_SECURE) != 0);
        // A cancelled prompt leaves the lock screen open. The unlock button brings the prompt
        // back, and the screen finishes only when that prompt succeeds.
        BiometricPrompt.showing().cancel();
        assertFalse(lock.isFinishing());
        lock.findViewById(R.id.unlock).performClick();
        BiometricPrompt.showing().succeed();
        Host.until(lock::isFinishing);
        screen.pause().stop().destroy();

        // Stopped for 10 seconds: no lock on return.
        main.pause().stop();
        ShadowSystemClock.advanceBy(Duration.ofSeconds(10));
        main.restart().resume();
        assertNull(lockedNext(main.get()));
        // Only paused, not stopped, for 31 seconds: still no lock, so time spent merely paused
        // does not count as being away.
        main.pause();
        ShadowSystemClock.advanceBy(Duration.ofSeconds(31));
        main.resume();
        assertNull(lockedNext(main.get()));

        // Stopped for 31 seconds: the lock screen is started again, so the limit lies between 10
        // and 31 seconds of being stopped.
        main.pause().stop();
        ShadowSystemClock.advanceBy(Duration.ofSeconds(31));
        main.restart().resume();
        assertEquals(LockActivity.class.getName(), lockedNext(main.get()));
    }

    /**
     * Pulls started intents off the shadow queue until one targets LockActivity and returns its
     * class name, or null when the queue runs out. Non-matching intents ahead of the match are
     * discarded; any after it stay queued.
     */
    static String lockedNext(MainActivity main) {
        for (Intent next; (next = shadowOf(main).getNextStartedActivity()) != null; ) {
            if (next.getComponent() != null && LockActivity.class.getName().equals(next.getComponent().getClassName())) {
                return next.getComponent().getClassName();
            }
        }
        return null;
    }
}
