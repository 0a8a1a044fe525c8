package app.synth;

/** A section of the song. */
public enum SongSection3 {
    /**
     * Declaration order fixes ordinal(), so reordering changes ordinal values.
     */
    INTRO, OOMPA, DRIVE, BREAK, FINAL, END
}
