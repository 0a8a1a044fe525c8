package nl.norlavo.wisp.ui;

/** The undo entry of a "make smaller" step: the simplification index it replaced. */
public final class CountEntry {
    public final int count;

    public CountEntry(int count) {
        this.count = count;
    }
}
