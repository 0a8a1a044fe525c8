package app.synth;

/**
 * The song's sections and chord progression, read per step.
 */
public final class StepPattern extends PipelineStage {
    public boolean minor;
    public int[] pitchTable;
    public int[] offsets;
    public int[][] chordTable;
    public int[][] scaleTable;
    public Stage[] stages;
    public int[] stageOffsets;
    public int[] extraOffsets;
    public int stepCount;

    /** Returns 4 for the first section kind, 2 for the fifth and 8 for the rest. */
    public static int stageSpan(Stage section) {
        int ordinal = section.ordinal();
        if (ordinal != 0) {
            if (ordinal != 4) {
                return 8;
            }
            return 2;
        }
        return 4;
    }

    /** The chord at a step; each section spans 16 steps. */
    public final ScaleKey stateAt(int step) {
        // Steps past the last section stay on it: with three sections, step 40 and step 100 both
        // read section 2.
        int section = Math.min(stages.length - 1, step / 16);
        int root;
        // END sections always sit on root 0, whatever the progression holds.
        if (stages[section] == Stage.END) {
            root = 0;
        } else {
            // The modulo lets a section's start index run past the progression and wrap; with four
            // chords, start 6 reads chord 2.
            root = pitchTable[stageOffsets[section] % pitchTable.length];
        }
        // Minor mode: i and iv are minor; major mode: ii, iii and vi are minor.
        int[] pitches = (minor ? root != 0 && root != 5 : root != 2 && root != 4 && root != 9)
            ? PatternTables2.MAJOR : PatternTables2.MINOR;
        return new ScaleKey(pitches, root);
    }

    public StepPattern(long seed) {
        super(seed);
    }
}
