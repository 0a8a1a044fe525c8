package app.media;

import app.delegate.TaskDispatcher;

/// A [TaskDispatcher] paired with a gain value.
public final class VoiceGain {
    public final TaskDispatcher voice;
    /**
     * Stored as given; no range is enforced here.
     */
    public final float gain;

    public VoiceGain(TaskDispatcher voice, float gain) {
        this.voice = voice;
        this.gain = gain;
    }
}
