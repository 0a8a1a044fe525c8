package nl.norlavo.wisp.ui;

import java.util.function.DoubleSupplier;

import app.media.SongPlayer2;

/**
 * Supplies the current progress of the shared song player.
 */
public final class LevelSupplier implements DoubleSupplier {
    @Override
    public final double getAsDouble() {
        // Reads the shared instance on every call; nothing is cached.
        return SongPlayer2.INSTANCE.getProgress();
    }
}
