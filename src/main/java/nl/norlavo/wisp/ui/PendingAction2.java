package nl.norlavo.wisp.ui;

/** A button the game screen shows under the board: its label and what it does. */
public final class PendingAction2 {
    public final String label;
    public final Runnable action;

    public PendingAction2(String label, Runnable action) {
        this.label = label;
        this.action = action;
    }
}
