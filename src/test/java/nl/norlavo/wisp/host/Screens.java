package nl.norlavo.wisp.host;

import android.app.Activity;
import android.content.Intent;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import nl.norlavo.wisp.ui.BaseWispActivity;
import nl.norlavo.wisp.ui.GameActivity;
import nl.norlavo.wisp.ui.ThreadActivity;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/**
 * The screens a test opens. A test that opens one closes them all when it ends (close()), so none
 * of their work runs on into the next test.
 */
public final class Screens {
    private static final List<ActivityController<?>> OPEN = new ArrayList<>();

    private Screens() {
    }

    /** Starts an activity as the OS does; close() ends it after the test. */
    public static <T extends Activity> ActivityController<T> start(Class<T> type, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(type, intent);
        OPEN.add(controller);
        return controller.setup();
    }

    /** Starts an activity as the launcher does. */
    public static <T extends Activity> ActivityController<T> start(Class<T> type) {
        return start(type, null);
    }

    /** Whether a screen is open now. */
    public static boolean anyOpen() {
        return !OPEN.isEmpty();
    }

    /** Ends the screens a test left open, so that none of them hears the next test's app. */
    public static void close() {
        for (ActivityController<?> controller : OPEN) {
            try {
                if (!controller.get().isDestroyed()) {
                    controller.pause().stop().destroy();
                }
            } catch (RuntimeException e) {
                // A screen that finished by itself.
            }
        }
        // Work the screens left running ends before the next test, so none of it reaches that test's app.
        for (ExecutorService worker : workers()) {
            await(worker);
        }
        OPEN.clear();
        drain();
    }

    /** Waits until the app's shared workers have done what they were given. */
    public static void drain() {
        for (ExecutorService shared : new ExecutorService[] {
                nl.norlavo.wisp.sms.SmsDeliverReceiver.deliveryExecutor, app.features.ChatUtils.executor,
                app.features.ListStore.loadExecutor, app.features.ListStore.saveExecutor}) {
            try {
                shared.submit(() -> { }).get(10, TimeUnit.SECONDS);
            } catch (Exception e) {
                throw new AssertionError("the app's work did not end", e);
            }
        }
        // A widget update waits half a second before it runs; it runs before the phone changes.
        try {
            nl.norlavo.wisp.widget.HomeWidget.SCHEDULER.schedule(() -> { }, 600,
                    TimeUnit.MILLISECONDS).get(10, TimeUnit.SECONDS);
        } catch (Exception e) {
            throw new AssertionError("the widget update did not end", e);
        }
    }

    /** Waits until the work queued so far on the open screens' threads is done. */
    public static void settle() {
        for (ExecutorService worker : workers()) {
            idle(worker);
        }
    }

    /** The worker threads of the open screens. */
    private static List<ExecutorService> workers() {
        List<ExecutorService> workers = new ArrayList<>();
        for (ActivityController<?> controller : OPEN) {
            Activity activity = controller.get();
            if (activity instanceof ThreadActivity thread) {
                workers.add(thread.backgroundExecutor);
                workers.add(thread.chatExecutor);
            }
            if (activity instanceof GameActivity game) {
                workers.add(game.executor3);
            }
            if (activity instanceof BaseWispActivity screen) {
                workers.add(screen.executor);
            }
        }
        return workers;
    }

    private static void idle(ExecutorService executor) {
        if (!executor.isShutdown()) {
            Future<?> done = executor.submit(() -> { });
            Host.until(done::isDone);
        }
    }

    private static void await(ExecutorService executor) {
        try {
            executor.awaitTermination(10, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
