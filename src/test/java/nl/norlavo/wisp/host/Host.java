package nl.norlavo.wisp.host;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.function.BooleanSupplier;

import org.robolectric.RuntimeEnvironment;

/**
 * The host's part for a test. Robolectric gives each test a new application but keeps the classes
 * loaded, so the app's process-wide caches would outlive it; a new process on a phone starts
 * without them. start() clears them and installs the OS stand-ins. until() runs the main looper
 * while the app's own background threads finish their work.
 */
public final class Host {
    /** Static caches of the app that a new process starts without. */
    private static final String[][] PROCESS_STATE = {
        {"app.features.MessageStore", "instance"},
        {"app.features.SmsFacade", "store"},
        {"app.features.GameHelper", "repository"},
        {"app.features.LocalCrypto", "cachedKey"},
        {"app.math.BackupKeyStore", "cached"},
        {"app.media.SingingVoice", "instance"},
        {"app.messaging.MessageUtils", "appVersion"},
        {"nl.norlavo.wisp.songs.SongVoice", "instance"},
        {"nl.norlavo.wisp.ui.AppLock", "unlocked"},
        {"nl.norlavo.wisp.ui.AppLock", "backgroundSince"},
        {"nl.norlavo.wisp.ui.AppLockCallbacks", "locked"},
        {"nl.norlavo.wisp.ui.AppLockCallbacks", "backgroundedAt"},
        {"nl.norlavo.wisp.ui.PhoneGameHelper", "openChatAddress"},
        {"nl.norlavo.wisp.nfc.NfcExchange", "armed"},
        {"nl.norlavo.wisp.nfc.NfcExchange", "parked"},
        {"app.exchange.PendingQr", "current"},
        {"app.exchange.PendingQr", "previous"},
        {"app.messaging.ContactNames", "nameCache"},
        {"app.features.SmsFacade", "listeners"},
        {"nl.norlavo.wisp.util.ContactNames", "CACHE"},
        {"androidx.core.content.FileProvider", "CACHE"},
        {"nl.norlavo.wisp.widget.HomeWidget", "queued"},
    };

    /** Threads that the app still ran 5 s after their test ended. */
    private static final java.util.Set<Thread> LEFT_RUNNING =
            java.util.Collections.newSetFromMap(new java.util.WeakHashMap<>());

    private Host() {
    }

    /** A fresh process with the OS stand-ins installed; returns the application. */
    public static Application start() {
        clear();
        OsStores.register();
        return RuntimeEnvironment.getApplication();
    }

    /**
     * Before each test's application is created: the work that the app's threads still do for the
     * last test ends first (up to 5 s), then the caches go.
     */
    static void fresh() {
        long end = System.nanoTime() + 5_000_000_000L;
        while (busyThread() != null && System.nanoTime() < end) {
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                break;
            }
        }
        Thread busy = busyThread();
        if (busy != null) {
            // A thread that a test left running for good is not waited for again.
            LEFT_RUNNING.add(busy);
            System.err.println("Host: still busy from the last test: " + busy.getName() + " "
                    + java.util.Arrays.toString(busy.getStackTrace()));
        }
        clear();
    }

    /** Clears the app's process-wide caches. */
    private static void clear() {
        ClassLoader app = Thread.currentThread().getContextClassLoader();
        for (String[] entry : PROCESS_STATE) {
            try {
                Field field = Class.forName(entry[0], true, app).getDeclaredField(entry[1]);
                if (Modifier.isStatic(field.getModifiers())) {
                    field.setAccessible(true);
                    if (Modifier.isFinal(field.getModifiers())) {
                        // A final cache cannot be replaced; it is emptied.
                        Object kept = field.get(null);
                        if (kept instanceof java.util.Map<?, ?> map) {
                            map.clear();
                        } else if (kept instanceof java.util.concurrent.atomic.AtomicBoolean flag) {
                            // A widget update the last process had waiting is not this one's.
                            flag.set(false);
                        } else {
                            ((java.util.Collection<?>) kept).clear();
                        }
                        continue;
                    }
                    Class<?> type = field.getType();
                    Object none = null;
                    if (type == boolean.class) {
                        none = false;
                    } else if (type == long.class) {
                        none = 0L;
                    } else if (type == int.class) {
                        none = 0;
                    }
                    field.set(null, none);
                }
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(entry[0] + "." + entry[1], e);
            }
        }
    }

    /** A thread other than this one that runs the app's code now (one that waits for work is idle). */
    private static Thread busyThread() {
        for (java.util.Map.Entry<Thread, StackTraceElement[]> entry : Thread.getAllStackTraces().entrySet()) {
            Thread thread = entry.getKey();
            Thread.State state = thread.getState();
            if (thread == Thread.currentThread() || LEFT_RUNNING.contains(thread)
                    || state != Thread.State.RUNNABLE && state != Thread.State.BLOCKED) {
                continue;
            }
            for (StackTraceElement frame : entry.getValue()) {
                String name = frame.getClassName();
                if (name.startsWith("app.") || name.startsWith("nl.norlavo.wisp.") && !name.startsWith("nl.norlavo.wisp.media.Beside")) {
                    return thread;
                }
            }
        }
        return null;
    }

    /** Runs the main looper until the condition holds, letting background threads work; fails after 10 s. */
    public static void until(BooleanSupplier condition) {
        long end = System.nanoTime() + 10_000_000_000L;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.nanoTime() > end) {
                fail("timed out waiting for the app");
            }
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return;
            }
        }
    }
}
