package app.synth;

/**The role of a section in a song.*/
public enum SongPart {INTRO, VERSE, CHORUS, BRIDGE, OUTRO}
