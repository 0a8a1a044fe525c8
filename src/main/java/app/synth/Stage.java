package app.synth;

/**
 * The parts of a chiptune song. StepPattern.stageSpan goes by ordinal: INTRO 4 bars, END 2, the
 * others 8.
 */
public enum Stage { INTRO, A, B, BRIDGE, END }
