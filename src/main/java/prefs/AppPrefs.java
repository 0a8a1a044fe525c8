package prefs;

import android.content.Context;

import nl.norlavo.wisp.widget.HomeWidget;

/**
 * A listener the application registers with SmsFacade, built with the application context. Kind
 * 4 refreshes the home widget whenever the app reports a change to its texts or settings, as
 * ChangeObserver does for changes in the SMS store.
 */
public final class AppPrefs implements Runnable {
    public final Context context;
    public final int kind;

    public AppPrefs(Context context, int kind) {
        this.context = context;
        this.kind = kind;
    }

    @Override
    public void run() {
        switch (kind) {
            case 4:
                HomeWidget.scheduleUpdate(context);
                return;
            default:
                throw new IllegalArgumentException("AppPrefs kind " + kind);
        }
    }
}
