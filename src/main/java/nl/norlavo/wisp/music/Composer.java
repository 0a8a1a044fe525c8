package nl.norlavo.wisp.music;

/**
 * Composes background-music tracks by style, generator version and seed.
 */
public final class Composer {

    /** The first generator version. */
    public static final int GENERATOR_1 = 1;

    /** Target track length in seconds. */
    static final double LONG_ENOUGH_SECONDS = 140.0;

    private Composer() {
    }

    /** The newest generator version for a style. */
    public static int latest(Style style) {
        // Every style has only the first version.
        return GENERATOR_1;
    }

    /** Whether the given generator version exists for a style. */
    public static boolean knows(Style style, int generator) {
        // A null style counts as unknown, so compose rejects it before the switch.
        return style != null && generator == GENERATOR_1;
    }

    /** Composes the style's track for a generator and seed. */
    public static Score compose(Style style, int generator, long seed) {
        if (!knows(style, generator)) {
            throw new IllegalArgumentException("Unknown generator " + style + " " + generator);
        }
        // There is no default branch, so a new Style constant without a case stops this switch
        // from compiling.
        return switch (style) {
            case LOUNGE -> Lounge.compose(seed);
            case CHIPTUNE -> Chiptune.compose(seed);
            case SYNTHWAVE -> Synthwave.compose(seed);
            case DRUM_AND_BASS -> DrumAndBass.compose(seed);
            case DUBSTEP -> Dubstep.compose(seed);
            case PUNK_ROCK -> PunkRock.compose(seed);
            case JAZZ -> Jazz.compose(seed);
            case LOFI_HIP_HOP -> LofiHipHop.compose(seed);
            case GYPSY_PUNK -> GypsyPunk.compose(seed);
            case CUMBIA -> Cumbia.compose(seed);
            case REGGAETON -> Reggaeton.compose(seed);
            case DISCO -> Disco.compose(seed);
        };
    }

    /** Duration in seconds of the given number of bars (16 steps each) at the given tempo. */
    static double seconds(int bars, int bpm) {
        // A step is a sixteenth note, lasting 15/bpm seconds; 8 bars at 120 bpm last 16 s.
        return bars * 16 * 15.0 / bpm;
    }
}
