package nl.norlavo.wisp.ui;

/** A label with the action that runs when it is chosen. */
public final class ActionItem {
  public final String label;
  public final Runnable action;

  /**
   * Neither value is checked; null is stored as given.
   */
  public ActionItem(String label, Runnable action) {
    this.label = label;
    this.action = action;
  }
}
