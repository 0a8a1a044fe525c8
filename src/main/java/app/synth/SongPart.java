package app.synth;

/**The role of a section in a song.
 * Ordinals run 0 to 4 in declared order; reordering changes any ordinal-based lookup.
 */
public enum SongPart {INTRO, VERSE, CHORUS, BREAK, OUTRO}
