package app.synth;

import java.util.function.ToIntFunction;

/** Gives every {@link EnergyPhase} the same rhythm weight. */
public final class RhythmWeight implements ToIntFunction<EnergyPhase> {
    public final SongBuilder3 songBuilder;

    public RhythmWeight(SongBuilder3 songBuilder) {
        this.songBuilder = songBuilder;
    }

    @Override
    public final int applyAsInt(EnergyPhase phase) {
        // Returns 8 for every phase, including null, and never reads songBuilder.
        return 8;
    }
}
