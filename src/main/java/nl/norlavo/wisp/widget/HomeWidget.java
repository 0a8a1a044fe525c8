package nl.norlavo.wisp.widget;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.provider.Telephony;
import android.view.View;
import android.widget.RemoteViews;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import app.features.NamedThreadFactory;

import nl.norlavo.wisp.R;
import nl.norlavo.wisp.ui.MainActivity;

/**
 * The home screen widget: the app's name and, unless the "show_number" setting (file
 * "wisp_widget") is off, the number of unread texts. A tap opens the conversation list. Changes
 * in the SMS store, in the app and in the setting call {@link #scheduleUpdate}.
 */
public class HomeWidget extends AppWidgetProvider {

    /** Runs the widget updates off the main thread, on the daemon thread "widget". */
    public static final ScheduledExecutorService SCHEDULER =
            Executors.newSingleThreadScheduledExecutor(new NamedThreadFactory(3));

    /** Set while an update waits to run, so a burst of changes gives one update. */
    private static final AtomicBoolean queued = new AtomicBoolean();

    /** Updates the widgets half a second from now; later calls until then join that update. */
    public static void scheduleUpdate(Context context) {
        Context app = context.getApplicationContext();
        if (queued.compareAndSet(false, true)) {
            SCHEDULER.schedule(() -> {
                queued.set(false);
                update(app);
            }, 500, TimeUnit.MILLISECONDS);
        }
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager manager, int[] appWidgetIds) {
        manager.updateAppWidget(appWidgetIds, views(context));
    }

    public static void update(Context context) {
        AppWidgetManager manager = AppWidgetManager.getInstance(context);
        if (manager == null) {
            return;
        }
        int[] ids = manager.getAppWidgetIds(new ComponentName(context, HomeWidget.class));
        if (ids != null && ids.length > 0) {
            manager.updateAppWidget(ids, views(context));
        }
    }

    public static RemoteViews views(Context context) {
        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget_home);
        views.setOnClickPendingIntent(R.id.widget_root, PendingIntent.getActivity(context, 0,
                new Intent(context, MainActivity.class),
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT));
        int unread = context.getApplicationContext().getSharedPreferences("wisp_widget", Context.MODE_PRIVATE)
                .getBoolean("show_number", true) ? unreadCount(context) : 0;
        if (unread > 0) {
            views.setTextViewText(R.id.widget_count, String.valueOf(unread));
            views.setContentDescription(R.id.widget_count,
                    context.getResources().getQuantityString(R.plurals.cd_unread, unread, unread));
            views.setViewVisibility(R.id.widget_count, View.VISIBLE);
        } else {
            views.setViewVisibility(R.id.widget_count, View.GONE);
        }
        return views;
    }

    /** Received texts not read yet; 0 without SMS read access. */
    public static int unreadCount(Context context) {
        try (Cursor c = context.getContentResolver().query(Telephony.Sms.CONTENT_URI,
                new String[]{Telephony.Sms._ID},
                Telephony.Sms.TYPE + " = ? AND " + Telephony.Sms.READ + " = ?",
                new String[]{String.valueOf(Telephony.Sms.MESSAGE_TYPE_INBOX), "0"}, null)) {
            return c == null ? 0 : c.getCount();
        } catch (RuntimeException e) {
            return 0;
        }
    }
}
