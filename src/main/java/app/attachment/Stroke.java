package app.attachment;

/**
 * One line of a drawing: a colour from 0 to 3, an open-or-closed flag, and one or more
 * points, each coordinate on the 128 by 128 grid.
 */
public final class Stroke {
    public final int colour;
    public final boolean closed;
    public final int[] xs;
    public final int[] ys;

    /**
     * Coordinates run from 0 to 127, with at least one point and as many ys as xs; everything is
     * checked before anything is stored.
     */
    public Stroke(int colour, boolean closed, int[] xs, int[] ys) {
        if (colour < 0 || colour > 3) throw new IllegalArgumentException("colour " + colour);
        if (xs.length != ys.length || xs.length == 0) throw new IllegalArgumentException("points");
        for (int i = 0; i < xs.length; ++i) {
            if (xs[i] < 0 || xs[i] >= 128 || ys[i] < 0 || ys[i] >= 128) throw new IllegalArgumentException("Point off the grid");
        }
        this.colour = colour;
        this.closed = closed;
        // Copied so that later changes to the caller's arrays don't move the points.
        this.xs = xs.clone();
        this.ys = ys.clone();
    }
}
