package app.logging;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.concurrent.Executor;

/**
 * Logging with a tag and the two executors the media code hands callbacks to: one that runs a
 * task at once on the calling thread, one that posts it to the main thread.
 */
public final class Logger2 {
    private static final Executor DIRECT = Runnable::run;
    private static volatile Executor main;

    private Logger2() {
    }

    public static boolean isLoggable(String tag, int level) {
        return Log.isLoggable(tag, level);
    }

    public static void debug(String tag, String message) {
        Log.d(tag, message);
    }

    public static void warn(String tag, String message) {
        Log.w(tag, message);
    }

    public static void error(String tag, String message) {
        Log.e(tag, message);
    }

    public static void error(String tag, String message, Throwable error) {
        Log.e(tag, message, error);
    }

    public static void logError(String tag, String message, Throwable error) {
        Log.e(tag, message, error);
    }

    /** Runs each task at once, on the thread that hands it over. */
    public static Executor executor() {
        return DIRECT;
    }

    /** Posts each task to the main thread. */
    public static Executor mainExecutor() {
        Executor executor = main;
        if (executor == null) {
            Handler handler = new Handler(Looper.getMainLooper());
            executor = handler::post;
            main = executor;
        }
        return executor;
    }
}
