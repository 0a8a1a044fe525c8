/*
 * Immutable record of a named action, a silent flag and the callback to run for it.
 */
package nl.norlavo.wisp.ui;

public final class PendingAction {
    public final String name;
    public final boolean silent;
    public final Runnable callback;

    public PendingAction(String name, boolean silent, Runnable callback) {
        this.name = name;
        this.silent = silent;
        this.callback = callback;
    }
}
