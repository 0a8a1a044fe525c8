package app.voice;

/**
 * How a voice recording is prepared before it is encoded: a high-pass filter against rumble,
 * trimming of the silence around the speech, and normalizing the level. Each is on unless the
 * settings turn it off.
 */
public final class ConversationEvent {
    public static final ConversationEvent DEFAULT = new ConversationEvent(true, true, true);

    public final boolean highPass;
    public final boolean trim;
    public final boolean normalize;

    public ConversationEvent(boolean highPass, boolean trim, boolean normalize) {
        this.highPass = highPass;
        this.trim = trim;
        this.normalize = normalize;
    }
}
