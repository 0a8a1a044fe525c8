/*
 * Builds one Android audio-focus request per instance and tracks whether that request currently
 * holds focus, so that abandon only releases focus actually granted. The factory methods choose
 * the gain: exclusive transient for recording and plain transient for playback, both with media
 * usage. Callers call request before starting audio and abandon when finished. When the system
 * reports a loss, the supplied callback runs on the main looper.
 */
package nl.norlavo.wisp.voice;

import android.content.Context;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.os.Handler;
import android.os.Looper;

import app.voice.AudioFocusListener;

/**
 * Thin wrapper around {@link AudioFocusRequest}. Recording takes exclusive
 * transient focus; playback takes plain transient focus. Any focus loss runs
 * the callback.
 */
public final class AudioFocus {

    private final AudioManager audio;
    private final AudioFocusRequest request;
    /**
     * Set only from the result of the latest request, so abandon does nothing unless focus was
     * granted.
     */
    private boolean held;

    private AudioFocus(Context ctx, int gain, int usage, Runnable onLost) {
        // This can be null, and the checks in request and abandon cover that case.
        audio = ctx.getSystemService(AudioManager.class);
        request = new AudioFocusRequest.Builder(gain)
                .setAudioAttributes(new AudioAttributes.Builder()
                        .setUsage(usage)
                        .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                        .build())
                .setOnAudioFocusChangeListener(change -> {
                    // Only the three loss kinds run the callback, and a loss that allows ducking
                    // counts as a full loss. A focus gain is ignored, so callers must call request
                    // again rather than wait for a resume signal.
                    if (change == AudioManager.AUDIOFOCUS_LOSS
                            || change == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT
                            || change == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK) {
                        onLost.run();
                    }
                }, new Handler(Looper.getMainLooper()))
                .build();
    }

    public static AudioFocus forRecording(Context ctx, Runnable onLost) {
        // Exclusive transient focus asks other apps to stay silent while the microphone is open.
        return new AudioFocus(ctx, AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_EXCLUSIVE,
                AudioAttributes.USAGE_MEDIA, onLost);
    }

    public static AudioFocus forPlayback(Context ctx, Runnable onLost) {
        return new AudioFocus(ctx, AudioManager.AUDIOFOCUS_GAIN_TRANSIENT,
                AudioAttributes.USAGE_MEDIA, onLost);
    }

    /** @return true if focus was granted. */
    public boolean request() {
        if (audio == null) return false;
        // Any result other than granted leaves held false.
        held = audio.requestAudioFocus(request) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
        return held;
    }

    public void abandon() {
        if (held && audio != null) {
            audio.abandonAudioFocusRequest(request);
            // Clearing the flag makes a second abandon a no-op.
            held = false;
        }
    }

    /**
     * Focus of the given gain (an AudioManager.AUDIOFOCUS_GAIN value) for media of the given
     * content type and attribute flags; any loss runs onLost on the main thread.
     */
    public AudioFocus(Context ctx, int gain, int contentType, Runnable onLost, int flags) {
        audio = ctx.getSystemService(AudioManager.class);
        // The caller chooses the content type and flags while usage stays media. Focus changes go
        // to an AudioFocusListener built from onLost, on the main looper.
        request = new AudioFocusRequest.Builder(gain)
                .setAudioAttributes(new AudioAttributes.Builder()
                        .setUsage(AudioAttributes.USAGE_MEDIA)
                        .setContentType(contentType)
                        .setFlags(flags)
                        .build())
                .setOnAudioFocusChangeListener(new AudioFocusListener(onLost), new Handler(Looper.getMainLooper()))
                .build();
    }
}
