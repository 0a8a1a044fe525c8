package app.synth;

/** A section of a song. */
public enum SectionType {
    /**
     * SongContext.sectionBars gives INTRO, BREAK and OUTRO 4 bars, and the rest 8.
     */
    INTRO, VERSE, CHORUS, BREAK, OUTRO
}
