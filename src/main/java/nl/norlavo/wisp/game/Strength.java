package nl.norlavo.wisp.game;

/** How strong the computer opponent plays. */
public enum Strength {
  /**
   * Declaration order fixes ordinal(): EASY is 0, NORMAL is 1.
   */
  EASY, NORMAL
}
