package app.synth;

public abstract class PatternTables3 {
    /**
     * Chord pools of two or four chords.
     */
    public static final ScaleKey[][] kitLayouts = {
            {new ScaleKey(PatternTables2.MAJOR_TRIAD_ALT, 0), new ScaleKey(PatternTables2.MAJOR_TRIAD_ALT, 5)},
            {new ScaleKey(PatternTables2.MAJOR_TRIAD_ALT, 0), new ScaleKey(PatternTables2.MAJOR_TRIAD_ALT, 7), new ScaleKey(PatternTables2.MINOR_TRIAD_ALT, 9), new ScaleKey(PatternTables2.MAJOR_TRIAD_ALT, 5)},
            {new ScaleKey(PatternTables2.MINOR_7_CHORD, 0), new ScaleKey(PatternTables2.MAJOR_TRIAD_ALT, 10)},
            {new ScaleKey(PatternTables2.MINOR_TRIAD_ALT, 0), new ScaleKey(PatternTables2.MINOR_7_CHORD, 5)},
    };
    /**
     * Entries are {step, length, value}, with steps inside one 16-step bar.
     */
    public static final int[][][] hitPatterns = {
            {{2, 2, 0}, {4, 2, 0}, {6, 1, 7}, {8, 4, 12}, {12, 2, 10}, {14, 2, 7}},
            {{0, 3, 0}, {3, 1, 0}, {6, 2, 7}, {10, 2, 5}, {12, 4, 7}},
            {{2, 4, 0}, {8, 2, 3}, {10, 2, 5}, {12, 2, 7}, {14, 2, 5}},
    };
    /**
     * Hat and chord steps run up to 24, past one bar, so each pattern covers two bars.
     */
    public static final int[][] hatSteps = {{0, 4, 8, 12, 16, 20, 24}, {0, 2, 6, 8, 16, 18, 22}, {4, 6, 8, 12, 20, 22, 24}};
    public static final int[][] chordSteps = {{2, 6, 8, 12, 18, 22}, {0, 4, 6, 10, 16, 20}, {4, 8, 10, 14, 20, 24}};
    /**
     * Fills are {step, length} within steps 24..31 of the two-bar window.
     */
    public static final int[][][] fillPatterns = {{{26, 2}, {28, 3}}, {{24, 1}, {26, 1}, {28, 2}}, {{28, 2}, {30, 2}}};
    /**
     * Nine small offsets between -2 and 2.
     */
    public static final int[] pitchOffsets = {-1, 1, 1, -1, 2, -2, 0, 1, -1};

}
