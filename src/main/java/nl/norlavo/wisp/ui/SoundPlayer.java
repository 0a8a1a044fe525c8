/*
 * Plays one clip at a time of 8 kHz mono 16-bit PCM, keyed by a log id. Each change of the playing
 * id goes to the ProgressListener as (previous, new), with -1 meaning none. play always calls stop
 * first, then takes audio focus through AudioFocus and starts only if focus is granted. stop
 * releases the track and the focus, and each play also posts a delayed UiTask on the main-thread
 * handler.
 */
package nl.norlavo.wisp.ui;

import android.media.AudioAttributes;
import android.media.AudioFormat;
import android.media.AudioTrack;
import android.os.Handler;
import android.os.Looper;

import app.media.SongPlayer2;
import nl.norlavo.wisp.voice.AudioFocus;

public final class SoundPlayer {
    public final ProgressListener listener;
    public final androidx.appcompat.app.AppCompatActivity host;
    public final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * -1 means nothing is playing.
     */
    public long currentId = -1;
    public AudioTrack track;
    public AudioFocus session;

    public SoundPlayer(androidx.appcompat.app.AppCompatActivity host, ProgressListener listener) {
        this.host = host;
        this.listener = listener;
    }

    public final void play(long logId, short[] samples) {
        // Clears the old track, focus and id first: playing id 5 and then id 7 reports (5, -1)
        // here and (-1, 7) below.
        stop();
        // Stop any other playback first.
        SongPlayer2.INSTANCE.stop();
        // The one-element array lets the focus callback refer to the AudioFocus object made in the
        // same statement.
        AudioFocus[] holder = new AudioFocus[1];
        holder[0] = new AudioFocus(host, 2, 1,
                new UiTask(this, 17, holder), 0);
        // Without focus nothing plays, and since stop already ran, currentId stays -1.
        if (!holder[0].request()) return;
        session = holder[0];
        // Static mode needs the whole buffer size up front: two bytes per 16-bit sample, and at
        // least 2 so an empty clip still builds.
        AudioTrack t = new AudioTrack.Builder()
                .setAudioAttributes(new AudioAttributes.Builder()
                        .setUsage(AudioAttributes.USAGE_MEDIA)
                        .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH).build())
                .setAudioFormat(new AudioFormat.Builder()
                        .setSampleRate(8000)
                        .setEncoding(AudioFormat.ENCODING_PCM_16BIT)
                        .setChannelMask(AudioFormat.CHANNEL_OUT_MONO).build())
                .setTransferMode(AudioTrack.MODE_STATIC)
                .setBufferSizeInBytes(Math.max(2, samples.length * 2))
                .build();
        // In static mode the data must be written before play is called.
        t.write(samples, 0, samples.length);
        t.play();
        track = t;
        long previous = currentId;
        currentId = logId;
        listener.onProgress(previous, logId);
        // Runs once, shortly after the clip should have ended.
        long duration = samples.length * 1000L / 8000L + 300L;
        // 16,000 samples at 8000 Hz last 2000 ms, so the task runs after 2300 ms and receives this
        // track.
        handler.postDelayed(new UiTask(this, 18, t), duration);
    }

    public final void stop() {
        // The listener hears only when something was playing, so repeated stop calls stay silent.
        if (currentId != -1) {
            long previous = currentId;
            currentId = -1;
            listener.onProgress(previous, -1);
        }
        if (track != null) {
            // AudioTrack.stop throws IllegalStateException if the track was never initialized; it
            // is ignored so release still runs.
            try { track.stop(); } catch (IllegalStateException ignored) {}
            track.release();
            track = null;
        }
        if (session != null) {
            session.abandon();
            session = null;
        }
    }
}
