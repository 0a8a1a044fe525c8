/*
 * Three difficulty levels, declared from easiest to hardest.
 */
package app.game;

public enum Difficulty {

    EASY,

    NORMAL,

    HARD

}
