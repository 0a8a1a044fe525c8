/*
 * Lists five section kinds, with ordinals running from 0 for INTRO to 4 for END.
 */
package app.synth;

public enum SongSection { INTRO, A, B, SOLO, END }
