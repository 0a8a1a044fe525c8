/*
 * Stores at most one phrase request in preferences as an elapsed-realtime stamp plus a boot count,
 * and lets PhraseDelay decide whether it is waiting, ready or expired. request stamps the present
 * moment, sets a wake-up alarm for the end of the wait and puts up a notice naming when that is.
 * current re-reads the stamp and, after a reboot, restarts the wait, saves it and sets the alarm
 * again; once the showing window has passed it clears everything. ReadyReceiver, fired by the
 * alarm, checks the state again before swapping in the "ready" notice, and clear removes
 * preferences, alarm and notice together.
 */
package nl.norlavo.wisp.ui;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.SystemClock;
import android.provider.Settings;
import android.text.format.DateUtils;

import nl.norlavo.wisp.R;
import nl.norlavo.wisp.util.Notifications;

/**
 * The one pending phrase request, and when it may be shown; see {@link PhraseDelay}.
 *
 * <p>The `ready' notice comes from an alarm set for the end of the wait.</p>
 */
final class PhraseRequests {

    /** Identity of the phrase notice, shared by the request and the receiver. */
    private static final int NOTICE_ID = 24301;

    private static final String PREFS = "wisp_phrase";

    private PhraseRequests() {}

    /** The pending request, corrected for reboots; null when there is none. */
    static synchronized PhraseDelay.Request current(Context context) {
        SharedPreferences prefs = prefs(context);
        // The "elapsed" key is written only by save, so its absence means no request is pending.
        if (!prefs.contains("elapsed")) {
            return null;
        }
        // The boot defaults to -1, the same fallback boot() uses when the count is unavailable.
        PhraseDelay.Request request = new PhraseDelay.Request(prefs.getLong("elapsed", 0),
                prefs.getInt("boot", -1));
        // PhraseDelay.current returns a new object only when the wait restarts, so the identity
        // check below tells whether anything changed.
        PhraseDelay.Request corrected =
                PhraseDelay.current(request, SystemClock.elapsedRealtime(), boot(context));
        if (corrected != request) {
            save(context, corrected);
            // The old alarm was set for the previous boot's elapsed clock, so it is replaced with
            // one for the restarted wait.
            scheduleReady(context, corrected);
        }
        // Past WAIT_MS + SHOWABLE_MS the state is NONE, and the request, alarm and notice are all
        // removed.
        if (PhraseDelay.state(corrected, SystemClock.elapsedRealtime()) == PhraseDelay.State.NONE) {
            clear(context);
            return null;
        }
        return corrected;
    }

    static PhraseDelay.State state(Context context) {
        // Going through current means asking for the state can itself restart the wait or clear
        // the request.
        return PhraseDelay.state(current(context), SystemClock.elapsedRealtime());
    }

    /** Starts the wait and puts the notice up that says so. */
    static synchronized void request(Context context) {
        // A new request replaces any pending one and starts the full wait from now.
        PhraseDelay.Request request = new PhraseDelay.Request(SystemClock.elapsedRealtime(),
                boot(context));
        save(context, request);
        scheduleReady(context, request);
        Notifications.showSecurityNotice(context, NOTICE_ID,
                context.getString(R.string.notify_phrase_requested_title),
                context.getString(R.string.notify_phrase_requested_body, availableAt(context, request)),
                new Intent(context, IdentityActivity.class));
    }

    static synchronized void clear(Context context) {
        // Clears the whole preferences file, which holds only this request's two keys.
        prefs(context).edit().clear().apply();
        AlarmManager alarms = context.getSystemService(AlarmManager.class);
        if (alarms != null) {
            // readyIntent builds the same PendingIntent that scheduleReady set, which is what lets
            // cancel find the alarm.
            alarms.cancel(readyIntent(context));
        }
        Notifications.cancelSecurityNotice(context, NOTICE_ID);
    }

    /** When the wait ends, as weekday and time. */
    static String availableAt(Context context, PhraseDelay.Request request) {
        // Turns the elapsed-time wait into wall-clock time by adding what is left to now; example:
        // 2 hours left at 14:00 gives 16:00.
        long at = System.currentTimeMillis()
                + PhraseDelay.remaining(request, SystemClock.elapsedRealtime());
        return DateUtils.formatDateTime(context, at,
                DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_WEEKDAY | DateUtils.FORMAT_ABBREV_WEEKDAY);
    }

    /** Until when the ready phrase can still be shown. */
    static String showableUntil(Context context, PhraseDelay.Request request) {
        // Same conversion, measured to the end of the showing window instead of the end of the
        // wait.
        long at = System.currentTimeMillis()
                + PhraseDelay.showableFor(request, SystemClock.elapsedRealtime());
        return DateUtils.formatDateTime(context, at,
                DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_WEEKDAY | DateUtils.FORMAT_ABBREV_WEEKDAY);
    }

    private static void scheduleReady(Context context, PhraseDelay.Request request) {
        AlarmManager alarms = context.getSystemService(AlarmManager.class);
        if (alarms == null) {
            return;
        }
        // Example: a request stamped at elapsed 1,000 ms gets its alarm at 86,401,000 ms, one day
        // later on the elapsed clock.
        long at = request.elapsed + PhraseDelay.WAIT_MS;
        // The elapsed clock ignores wall-clock changes, and AllowWhileIdle lets the alarm go off
        // even while the device idles.
        alarms.setAndAllowWhileIdle(AlarmManager.ELAPSED_REALTIME_WAKEUP, at, readyIntent(context));
    }

    private static PendingIntent readyIntent(Context context) {
        // A fixed request code and intent make each call return the same PendingIntent, so setting
        // again replaces the earlier alarm.
        return PendingIntent.getBroadcast(context, 0, new Intent(context, ReadyReceiver.class),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    private static int boot(Context context) {
        // When the count is unavailable both stored and present boots read -1, and only the
        // elapsed clock running backwards reveals a reboot.
        return Settings.Global.getInt(context.getContentResolver(), Settings.Global.BOOT_COUNT, -1);
    }

    private static void save(Context context, PhraseDelay.Request request) {
        // apply writes asynchronously; the in-memory preferences already hold the new values.
        prefs(context).edit()
                .putLong("elapsed", request.elapsed)
                .putInt("boot", request.boot)
                .apply();
    }

    private static SharedPreferences prefs(Context context) {
        return context.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /** The alarm's destination: says it is ready, when the window is actually open. */
    public static final class ReadyReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // current may have restarted or cleared the request, so the alarm only leads to a
            // notice when the window is really open.
            PhraseDelay.Request request = current(context);
            if (request != null
                    && PhraseDelay.state(request, SystemClock.elapsedRealtime())
                    == PhraseDelay.State.READY) {
                Notifications.showSecurityNotice(context, NOTICE_ID,
                        context.getString(R.string.notify_phrase_ready_title),
                        context.getString(R.string.notify_phrase_ready_body, showableUntil(context, request)),
                        new Intent(context, IdentityActivity.class));
            }
        }
    }
}
