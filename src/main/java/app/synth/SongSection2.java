/*
 * Lists five section kinds; SectionPattern.ticksFor assigns tick counts to them.
 */
package app.synth;

public enum SongSection2 { INTRO, VERSE, CHORUS, BREAK, OUTRO }
