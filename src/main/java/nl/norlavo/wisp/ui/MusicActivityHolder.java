package nl.norlavo.wisp.ui;

/**
 * Holds one MusicActivity reference, fixed at construction.
 */
public final class MusicActivityHolder {

    public final MusicActivity activity;

    public MusicActivityHolder(MusicActivity activity) {
        this.activity = activity;
    }
}
