/*
 * Holds the mutable per-song state that a section-based builder fills in, seeded through
 * PipelineStage.
 */
package app.synth;

/** Mutable state for building a song out of {@link SectionType} sections. */
public final class SongContext extends PipelineStage {
    public SectionKey style;
    public int[][] drumPattern;
    public int sectionIndex;
    public int[] barInSection;
    public int[][] leadPattern, bassPattern;
    public int[] pitchOffsets;
    public int barIndex;
    public SectionType[] sectionTypes;

    public SongContext(long seed) {
        super(seed);
    }

    /**
     * INTRO, BREAK and OUTRO last 4 bars; VERSE and CHORUS last 8.
     */
    public static int sectionBars(SectionType section) {
        return section == SectionType.INTRO || section == SectionType.BREAK || section == SectionType.OUTRO ? 4 : 8;
    }
}
