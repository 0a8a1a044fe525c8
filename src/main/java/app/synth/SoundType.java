package app.synth;

/** A sound for the song that will be piped to the synth. */
public enum SoundType {
    /**
     * Renaming or reordering constants changes ordinal() and the string order that Song uses to
     * sort events.
     */
    KICK, SNARE, RIM, HAT, OPEN_HAT, SHAKER, BASS, KEYS, PAD, VIBES, FLUTE, GUITAR, RIDE, SUB, REESE, WOBBLE, STAB, PUNCH_KICK, CRACK,
    RISER, CRASH, POWER_CHORD, PALM_MUTE, LEAD_GUITAR, ROCK_BASS, ACCORDION, VIOLIN, CHIP_LEAD, CHIP_ARP, CHIP_BASS, CHIP_KICK, CHIP_SNARE,
    CHIP_HAT, SYNTH_BASS, SAW_PAD, SYNTH_LEAD, SYNTH_PLUCK, BIG_SNARE, GUIRO, CONGA, EIGHT_OH_EIGHT, CLAP,
}
