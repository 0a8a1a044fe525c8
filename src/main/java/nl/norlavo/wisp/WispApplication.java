package nl.norlavo.wisp;

import android.app.Application;
import android.content.Context;
import android.provider.Telephony;
import android.util.Log;

import prefs.AppPrefs;

import java.util.concurrent.ScheduledExecutorService;

import app.features.SmsFacade;

import nl.norlavo.wisp.ui.AppLockCallbacks;
import nl.norlavo.wisp.ui.ChangeObserver;
import nl.norlavo.wisp.widget.HomeWidget;

import support.DateFiller;

/**
 * The app object.
 * <p>
 * It registers the activity callbacks (see {@link AppLockCallbacks}), loads the widget support
 * (see {@link HomeWidget}), watches the SMS store for changes and starts filling in dates in the
 * background.
 */
public class WispApplication extends Application {
    public static final int ZERO = 0;
    @Override
    public final void onCreate() {
        super.onCreate();
        // Registered before any activity starts, so the callbacks see every activity of the
        // process.
        registerActivityLifecycleCallbacks(new AppLockCallbacks());
        // Reading the field loads HomeWidget and its executor.
        ScheduledExecutorService executor = HomeWidget.SCHEDULER;
        Context applicationContext = getApplicationContext();
        // Registered before the SMS observer, which is set up next.
        SmsFacade.register(new AppPrefs(applicationContext, 4));
        // Without SMS read permission registering throws; the warning is logged and startup goes
        // on without the observer.
        try {
            applicationContext.getContentResolver()
                    .registerContentObserver(Telephony.Sms.CONTENT_URI, true, new ChangeObserver(applicationContext));
        } catch (SecurityException e) {
            Log.w("HomeWidget", "No SMS read access yet", e);
        }
        // Fill in the dates in the background.
        new Thread(new DateFiller(3, this), "fill-dates").start();
    }
}
