package app.synth;

import app.game.Rng;

public final class MelodyGenerator extends PipelineStage {
    public ScaleKey[] chords;
    public int[] offsets;
    public int[] steps;
    public int[] scaleDegrees;
    public int[] lengths;
    public int[] velocities;
    public int[] starts;
    public PlanSection[] parts;
    public int[] pitches;

    public MelodyGenerator(long seed) {
        super(seed);
    }

    /**The number of steps in a section: 8 for verses and choruses, 4 for the rest.*/
    public static int stepsPerSection(PlanSection part) {
        // Verses and choruses get 8 steps; intro, bridge and outro get 4.
        return part == PlanSection.VERSE || part == PlanSection.CHORUS ? 8 : 4;
    }

    /**Eight interval steps, each picked at random from the first nine entries of the table.*/
    public final int[] randomPattern() {
        int[] sway = new int[8];
        // The inherited b is used as the Rng. The table must hold at least nine entries.
        for (int i = 0; i < 8; i++) sway[i] = PatternTables4.CHORD_OFFSETS[rng.nextInt(9)];
        return sway;
    }

}
