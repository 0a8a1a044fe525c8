/*
 * Lists five song sections in declared order, from intro through two tune sections to outro.
 */
package app.synth;

public enum Section2 {INTRO, BEAT, TUNE, TUNE_AGAIN, OUTRO}
