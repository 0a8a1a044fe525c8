package nl.norlavo.wisp.songs;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.os.IBinder;

import androidx.core.app.NotificationCompat;

import androidx.core.content.ContextCompat;

import app.synth.Song2;
import app.synth.Genre;

import app.media.OnFinishListener;
import app.media.SongPlayer2;

import nl.norlavo.wisp.R;
import nl.norlavo.wisp.ui.MusicActivity;

/**
 * Keeps the song playing when the music screen goes away, by staying in the foreground for as long
 * as {@link SongPlayer2} has a song. The playback itself belongs to the player; this service only
 * holds the foreground state and shows a notification from which the user can stop the song.
 *
 * <p>It listens for {@link SongPlayer2} to report that it has finished ({@link OnFinishListener})
 * and leaves the foreground once there is no song any more.
 */
public final class SongService extends Service implements OnFinishListener {

    /**
     * One ID for both startForeground and the refresh in onFinished, so a refresh replaces the
     * shown notification instead of adding a second one.
     */
    private static final int NOTIFICATION_ID = 7301;

    /**
     * Action on the intent behind the notification's stop button; onStartCommand checks for it
     * before anything else.
     */
    private static final String ACTION_STOP = "nl.norlavo.wisp.songs.STOP";

    @Override
    public IBinder onBind(final Intent intent) {
        // Binding is not offered; the service is only ever started.
        return null;
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        // The stop action from the notification is delivered to this service.
        if (intent != null && ACTION_STOP.equals(intent.getAction())) {
            SongPlayer2.INSTANCE.stop();
            return START_NOT_STICKY;
        }
        final Song2 song = SongPlayer2.INSTANCE.getStream();
        // This runs before the null check, so with no song the service enters the foreground with
        // the default title and then leaves it at once.
        startForeground(NOTIFICATION_ID, buildNotification(song), ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK);
        // addIfAbsent keeps repeated start commands from registering this service twice.
        SongPlayer2.INSTANCE.listeners.addIfAbsent(this);

        // Nothing is playing: leave the foreground right away.
        if (song == null) {
            SongPlayer2.INSTANCE.listeners.remove(this);
            stopForeground(STOP_FOREGROUND_REMOVE);
            stopSelf();
        }

        // START_NOT_STICKY: the system does not recreate the service after its process is killed.
        return START_NOT_STICKY;
    }

    /**
     * song may be null: the title falls back to music_title and the subtitle is left empty.
     */
    public Notification buildNotification(final Song2 song) {
        // The channel must exist before the notification is posted.
        final NotificationManager manager = getSystemService(NotificationManager.class);
        // The channel is created only the first time; later calls find it and reuse it.
        if (manager.getNotificationChannel("music") == null) {
            final NotificationChannel channel = new NotificationChannel(
                    "music", getString(R.string.music_channel),
                    NotificationManager.IMPORTANCE_LOW);
            channel.setShowBadge(false);
            manager.createNotificationChannel(channel);
        }

        final Intent open = new Intent(this, MusicActivity.class);
        // FLAG_UPDATE_CURRENT refreshes an existing pending intent with request code 0 rather than
        // keeping an old one.
        final PendingIntent tap = PendingIntent.getActivity(this, 0, open,
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);

        final Intent stop = new Intent(this, SongService.class).setAction(ACTION_STOP);
        final PendingIntent stopIntent = PendingIntent.getService(this, 1, stop,
                PendingIntent.FLAG_IMMUTABLE);

        // No song means no genre; the subtitle below handles a null style.
        final var style = song == null ? null : Genre.fromCode(song.style);

        final NotificationCompat.Builder builder = new NotificationCompat.Builder(this, "music");
        builder.mNotification.icon = R.drawable.ic_notification;
        builder.setColor(ContextCompat.getColor(this, R.color.seal));
        builder.setContentTitle(song != null ? song.generateName() : getString(R.string.music_title));
        builder.setContentText(style != null ? style.label : null);
        builder.setContentIntent(tap);
        builder.addAction(R.drawable.ic_stop, getString(R.string.music_stop), stopIntent);
        builder.setOngoing(true);
        builder.setSilent(true);
        builder.setCategory("transport");
        builder.setVisibility(1);
        return builder.build();
    }

    /**
     * Called by the player when a song ends; a null stream means nothing is left to play.
     */
    @Override
    public void onFinished() {
        final Song2 song = SongPlayer2.INSTANCE.getStream();
        if (song == null) {
            // The listener is removed before stopping so no further callbacks reach a stopping
            // service.
            SongPlayer2.INSTANCE.listeners.remove(this);
            stopForeground(STOP_FOREGROUND_REMOVE);
            stopSelf();
        } else {
            // Still playing: refresh the notification for the current song.
            getSystemService(NotificationManager.class).notify(NOTIFICATION_ID, buildNotification(song));
        }
    }

    @Override
    public void onDestroy() {
        // The player outlives the service, so the listener has to be removed here.
        SongPlayer2.INSTANCE.listeners.remove(this);
        super.onDestroy();
    }

    /** Read by MusicActivity before it starts the service. */
    public static final int UNUSED_CODE = 0;

    /** Starts this service in the foreground for the song that is playing. */
    public static void start(android.content.Context context) {
        androidx.core.content.ContextCompat.startForegroundService(context,
                new android.content.Intent(context, SongService.class));
    }
}
