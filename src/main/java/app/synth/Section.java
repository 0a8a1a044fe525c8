/*
 * Lists five song section kinds, from INTRO through OUTRO.
 */
package app.synth;

public enum Section {
    INTRO,
    VERSE,
    CHORUS,
    DUB,
    OUTRO
}
