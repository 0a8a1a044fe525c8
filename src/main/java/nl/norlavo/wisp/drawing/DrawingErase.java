package nl.norlavo.wisp.drawing;

import java.util.ArrayList;
import java.util.List;

/**
 * Stroke eraser hit-testing, on the smoothed polylines the renderer draws,
 * so what is erased matches what is on screen.
 */
public final class DrawingErase {
    /** In grid cells. */
    public static final float RADIUS = 3.5f;

    private DrawingErase() {}

    /**
     * Indices of the strokes within {@code radius} grid cells of the point,
     * in stroke order, widened by the stroke's own thickness. An empty list
     * for a null drawing.
     */
    public static List<Integer> hits(Drawing drawing, float x, float y, float radius) {
        List<Integer> found = new ArrayList<>();
        if (drawing == null) return found;
        for (int i = 0; i < drawing.strokes.size(); i++) {
            Drawing.Stroke stroke = drawing.strokes.get(i);
            // Thick strokes reach 1.2 cells further and thin ones 0.5.
            float reach = radius + (stroke.thick ? 1.2f : 0.5f);
            if (near(Drawing.smooth(stroke), x, y, reach)) found.add(i);
        }
        return found;
    }

    private static boolean near(float[] curve, float x, float y, float reach) {
        // A single-point stroke comes back as one x,y pair and is tested as a dot.
        if (curve.length == 2) return Math.hypot(curve[0] - x, curve[1] - y) <= reach;
        // Each neighbouring pair of points in the curve is tested as one segment.
        for (int i = 0; i + 3 < curve.length; i += 2) {
            if (distance(x, y, curve[i], curve[i + 1], curve[i + 2], curve[i + 3]) <= reach) {
                return true;
            }
        }
        return false;
    }

    private static double distance(double px, double py, double ax, double ay, double bx, double by) {
        double dx = bx - ax;
        double dy = by - ay;
        double lenSq = dx * dx + dy * dy;
        double t = 0;
        // For a zero-length segment t stays 0, which gives the distance to its start point.
        if (lenSq != 0) t = Math.max(0, Math.min(1, ((px - ax) * dx + (py - ay) * dy) / lenSq));
        double nx = ax + t * dx - px;
        double ny = ay + t * dy - py;
        return Math.sqrt(nx * nx + ny * ny);
    }
}
