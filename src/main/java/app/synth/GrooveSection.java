package app.synth;

// Pattern writer whose sections each take a chord from a shared pool.
public final class GrooveSection extends PipelineStage {
    public ScaleKey[] instruments;
    public int[] notes;
    public int[] steps;
    public int[] lengths;
    public int[] velocities;
    public int[] offsets;
    public int[][] voicings;
    public int[][] phrases;
    public Section[] sections;
    public int[] sectionOrder;

    public GrooveSection(long seed) {
        super(seed);
    }

    /**
     * Verses and choruses take 8, every other section type 4.
     */
    public static int beatsPerSection(Section type) {
        return type == Section.VERSE || type == Section.CHORUS ? 8 : 4;
    }

    // Chord of the section that contains the given step.
    public final ScaleKey instrumentAt(int step) {
        // One section per 16 steps; steps past the end reuse the last section. The order value
        // wraps over the chord pool.
        int index = Math.min(sections.length - 1, step / 16);
        return instruments[sectionOrder[index] % instruments.length];
    }
}
