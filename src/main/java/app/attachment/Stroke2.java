/*
 * Holds one input stroke with float coordinates and pen settings. The constructor rejects a count
 * below one, which simplify relies on, and copies exactly pointCount values, so longer arrays are
 * truncated and shorter ones zero-padded.
 */
package app.attachment;

import java.util.Arrays;

public final class Stroke2 {
    public final int penType;
    public final boolean penDown;
    public final float[] xs;
    public final float[] ys;
    public final int pointCount;

    public Stroke2(int penType, boolean penDown, float[] xs, float[] ys, int pointCount) {
        if (pointCount < 1) {
            throw new IllegalArgumentException("empty stroke");
        }
        this.penType = penType;
        this.penDown = penDown;
        this.xs = Arrays.copyOf(xs, pointCount);
        this.ys = Arrays.copyOf(ys, pointCount);
        this.pointCount = pointCount;
    }
}
