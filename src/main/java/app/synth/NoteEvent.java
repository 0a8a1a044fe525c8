package app.synth;

/** One scheduled note: when it starts, how long it lasts, which sound-type, which pitch & velocity. */
public final class NoteEvent {
    public final int start, length, pitch, velocity;
    public final SoundType sound;

    public NoteEvent(int start, int length, SoundType sound, int pitch, int velocity) {
        this.start = start;
        // Zero or negative lengths become 1.
        this.length = Math.max(1, length);
        this.sound = sound;
        this.pitch = pitch;
        // Velocity is clamped to 1–127, so 0 becomes 1 and 140 becomes 127.
        this.velocity = Math.max(1, Math.min(127, velocity));
    }

    @Override
    public final String toString() {
        return sound + "@" + start + "+" + length + " p" + pitch + " v" + velocity;
    }
}
