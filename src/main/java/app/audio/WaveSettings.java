package app.audio;

/**
 * What a sound pairing run needs of its screen: the pairing screen and the application context
 * that outlives it. The kind tells which screen started the run.
 */
public final class WaveSettings {
    public final Object activity;
    public final int kind;
    public final Object context;

    public WaveSettings(Object activity, int kind, Object context) {
        this.activity = activity;
        this.kind = kind;
        this.context = context;
    }
}
