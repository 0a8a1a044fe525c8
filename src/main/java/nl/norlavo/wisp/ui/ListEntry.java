/*
 * Holds one menu entry: an id, a label, whether it is enabled, and the action to run.
 */
package nl.norlavo.wisp.ui;

public final class ListEntry {
    public final int id;

    public final String label;

    public final boolean enabled;

    public final Runnable action;

    public ListEntry(int id, String label, boolean enabled, Runnable action) {
      this.id = id;
      this.label = label;
      this.enabled = enabled;
      this.action = action;
    }
  }
