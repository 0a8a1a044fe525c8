package nl.norlavo.wisp.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.Toast;

import androidx.core.app.NotificationManagerCompat;

import nl.norlavo.wisp.R;

/**
 * The backup reminder that NotificationHelper.maybeShowBackupReminder posts, and the receiver of
 * its stop action.
 */
public final class BackupReminder {

    private BackupReminder() {}

/**
 * Turns off the backup reminder and dismisses its notification.
 */
public static final class StopReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context ctx, Intent i) {
        ctx.getApplicationContext().getSharedPreferences("wisp_backup",
            Context.MODE_PRIVATE).edit().putBoolean("remind", false).apply();
        // This cancels with a null tag and id 47808, so only a notification posted with that same
        // tag and id is removed.
        NotificationManagerCompat.from(ctx).cancel(null, 47808);
        Toast.makeText(ctx, R.string.backup_reminder_off, Toast.LENGTH_LONG).show();
    }
}
}
