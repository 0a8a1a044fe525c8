/*
 * Names five song parts; each ordinal follows its declared position.
 */
package app.synth;

public enum TrackPart { INTRO, VERSE, CHORUS, BRIDGE, END }
