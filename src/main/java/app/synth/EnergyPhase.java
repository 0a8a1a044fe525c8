package app.synth;

/** Where a song section sits in the song's energy arc. */
public enum EnergyPhase {
    /**
     * RhythmWeight maps every value to 8, so ordering does not affect it.
     */
    INTRO, BUILD, DROP, BREAK, OUTRO
}
