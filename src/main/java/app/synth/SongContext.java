package app.synth;

/** Mutable state for building a song out of {@link SectionType} sections. */
public final class SongContext extends androidx.emoji2.text.f_2 {
    public SectionKey style;
    public int[][] chordSets;
    public int stepsPerBar;
    public int[] barSteps;
    public int[][] leadPattern, bassPattern;
    public int[] pitchOffsets;
    public int barIndex;
    public SectionType[] sectionTypes;

    public SongContext(long seed) {
        super(seed);
    }

    public static int sectionBars(SectionType section) {
        // INTRO, BREAK and OUTRO get 4 bars, while VERSE and CHORUS get 8.
        return section == SectionType.INTRO || section == SectionType.BREAK || section == SectionType.OUTRO ? 4 : 8;
    }
}
