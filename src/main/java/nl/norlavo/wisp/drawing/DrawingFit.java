package nl.norlavo.wisp.drawing;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import nl.norlavo.wisp.engine.Attachment;

/**
 * Fits a sketch to the SMS budget instead of cropping it: vertices are
 * simplified (Ramer-Douglas-Peucker) with growing tolerance until the
 * encoded drawing fits {@link #MAX_TEXTS}. Measured in encoded bytes.
 */
public final class DrawingFit {
    /** The most texts a fitted drawing may take. */
    public static final int MAX_TEXTS = 10;

    /** Simplification tolerances in grid cells, finest first. */
    private static final double[] TOLERANCES = {0.75, 1.0, 1.5, 2.0, 3.0, 4.0, 6.0};

    /** The number of tolerance levels. */
    public static final int LEVELS = TOLERANCES.length;

    private DrawingFit() {}

    /**
     * One stroke of raw input in grid coordinates, the first {@code n}
     * points of the given arrays. {@code n >= 1}.
     */
    public static final class RawStroke {
        public final int colour;
        public final boolean thick;
        /** Grid points in input order; a single point is an isolated dot. */
        final float[] xs, ys;
        final int n;

        public RawStroke(int colour, boolean thick, float[] xs, float[] ys, int n) {
            if (n < 1) throw new IllegalArgumentException("empty stroke");
            this.colour = colour;
            this.thick = thick;
            // Copies only the first n points, so longer input arrays are truncated.
            this.xs = Arrays.copyOf(xs, n);
            this.ys = Arrays.copyOf(ys, n);
            this.n = n;
        }
    }

    public static final class Result {
        public final Drawing drawing;
        public final int texts;
        /** True when the level used is above the requested starting level. */
        public final boolean simplified;
        /** The tolerance level this drawing was built at. */
        public final int level;

        Result(Drawing drawing, int texts, boolean simplified, int level) {
            this.drawing = drawing;
            this.texts = texts;
            this.simplified = simplified;
            this.level = level;
        }
    }

    /**
     * The finest level that fits, starting from the finest. Null when even
     * the coarsest level doesn't fit.
     */
    public static Result fit(List<RawStroke> strokes, String caption) {
        return fit(strokes, caption, 0);
    }

    /**
     * Like {@link #fit(List, String)}, starting at level {@code floor}. The
     * result's {@code simplified} says whether a coarser level than the floor
     * had to be used.
     */
    public static Result fit(List<RawStroke> strokes, String caption, int floor) {
        // Every level rebuilds from the raw strokes, not from the previous level's result.
        for (int level = Math.max(0, floor); level < TOLERANCES.length; level++) {
            Drawing drawing = build(strokes, caption, TOLERANCES[level]);
            int texts = texts(drawing);
            if (texts <= MAX_TEXTS) return new Result(drawing, texts, level > Math.max(0, floor), level);
        }
        return null;
    }

    /**
     * The first coarser level that takes fewer texts than {@code current}.
     * Null when there is none, or when {@code current} is null or already a
     * single text.
     */
    public static Result smaller(List<RawStroke> strokes, String caption, Result current) {
        if (current == null || current.texts <= 1) return null;
        for (int level = current.level + 1; level < TOLERANCES.length; level++) {
            Drawing drawing = build(strokes, caption, TOLERANCES[level]);
            int texts = texts(drawing);
            // The result found here has simplified set to false.
            if (texts < current.texts) return new Result(drawing, texts, false, level);
        }
        return null;
    }

    static Drawing build(List<RawStroke> strokes, String caption, double tolerance) {
        List<Drawing.Stroke> out = new ArrayList<>();
        for (RawStroke s : strokes) {
            out.add(simplify(s, tolerance));
        }
        return new Drawing(out, caption);
    }

    /** Simplifies, then snaps to the grid and drops repeated points. */
    static Drawing.Stroke simplify(RawStroke s, double tolerance) {
        boolean[] keep = new boolean[s.n];
        // Both end points are always kept. With n = 1 they are the same point.
        keep[0] = true;
        keep[s.n - 1] = true;
        rdp(s.xs, s.ys, 0, s.n - 1, tolerance, keep);

        int[] ox = new int[s.n];
        int[] oy = new int[s.n];
        int m = 0;
        for (int i = 0; i < s.n; i++) {
            if (!keep[i]) continue;
            int x = clamp(Math.round(s.xs[i]));
            int y = clamp(Math.round(s.ys[i]));
            // Snapping can merge neighbouring points, and repeats are dropped. Index 0 is always
            // kept, so at least one point remains for Stroke.
            if (m > 0 && ox[m - 1] == x && oy[m - 1] == y) continue;
            ox[m] = x;
            oy[m] = y;
            m++;
        }
        return new Drawing.Stroke(s.colour, s.thick, Arrays.copyOf(ox, m), Arrays.copyOf(oy, m));
    }

    /** Iterative Ramer-Douglas-Peucker, so long strokes don't need deep recursion. */
    private static void rdp(float[] xs, float[] ys, int first, int last, double tol, boolean[] keep) {
        ArrayDeque<int[]> work = new ArrayDeque<>();
        work.push(new int[]{first, last});
        while (!work.isEmpty()) {
            int[] range = work.pop();
            int a = range[0], b = range[1];
            // A range with no interior point has nothing to drop.
            if (b - a < 2) continue;
            // Starting below zero means the first interior point is always the initial candidate.
            double worst = -1;
            int at = -1;
            for (int i = a + 1; i < b; i++) {
                double d = distance(xs[i], ys[i], xs[a], ys[a], xs[b], ys[b]);
                if (d > worst) {
                    worst = d;
                    at = i;
                }
            }
            // The split is at the farthest point. Both halves share it as an end point.
            if (worst > tol) {
                keep[at] = true;
                work.push(new int[]{a, at});
                work.push(new int[]{at, b});
            }
        }
    }

    private static int clamp(int v) {
        return Math.max(0, Math.min(Drawing.GRID - 1, v));
    }

    /** How many texts this drawing goes out as. */
    public static int texts(Drawing drawing) {
        // The count is taken from the encoded bytes, caption included.
        return Attachment.smsCount(drawing.serialize().length);
    }

    private static double distance(double px, double py, double ax, double ay, double bx, double by) {
        double dx = bx - ax;
        double dy = by - ay;
        double lenSq = dx * dx + dy * dy;
        double t = 0;
        if (lenSq != 0) {
            t = Math.max(0, Math.min(1, ((px - ax) * dx + (py - ay) * dy) / lenSq));
        }
        double nx = ax + t * dx - px, ny = ay + t * dy - py;
        return Math.sqrt(nx * nx + ny * ny);
    }
}
