package app.synth;

/**
 * The sections of a house song. MelodyGenerator.stepsPerSection gives verses and choruses 8 bars
 * and intro, bridge and outro 4.
 */
public enum PlanSection { INTRO, VERSE, CHORUS, BRIDGE, OUTRO }
