package app.core;

/**
 * A disguised message still arriving in pieces: how many pieces are in, and how many it has in
 * all (0 while the last piece, which tells the total, has not come).
 */
public final class ReceivingItem {
    public final int count;
    public final int total;

    public ReceivingItem(int count, int total) {
        this.count = count;
        this.total = total;
    }
}
