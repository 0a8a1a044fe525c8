package nl.norlavo.wisp.drawing;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Deque;
import java.util.List;

/**
 * Traces a photo into a {@link Drawing}: Canny edges linked into chains, each chain
 * coloured from the photograph beside it.
 *
 * <p>Edges come from a blur, Sobel gradients, non-maximum suppression and hysteresis.
 * When the edges gather in part of the frame, the photograph is cropped to that subject
 * and traced again. The chains are then mapped onto the canvas and kept, strongest first,
 * as far as they fit the text budget set by {@code amount}; {@link DrawingFit#fit} builds
 * the final drawing.
 */
public final class PhotoTrace {

    private PhotoTrace() {
    }

    /** Longest side of the work image the photograph is scaled down to. */
    static final int WORK_SIZE = 256;

    /**
     * The shortest chain kept at full detail. Lower detail raises this by up to 14.
     */
    private static final int MIN_LENGTH = 10;

    /**
     * Traces a photograph into a drawing that fits the drawable area.
     *
     * @param argb   the photograph's pixels, row by row
     * @param amount detail, 0 to 1 (clamped)
     * @return the fitted drawing, or an empty one when nothing fits
     */
    public static Drawing trace(int[] argb, int width, int height, double amount) {
        double a = Math.max(0, Math.min(1, amount));

        // 1. Lines of the whole frame, so the subject can be found in them.
        Image work = Image.scaled(argb, width, height, 0, 0, width, height, WORK_SIZE);
        List<Line> framed = lines(work, a);

        // 2. Crop to the subject found in the strictest lines and trace again inside it.
        int[] window = subject(a == 1 ? framed : lines(work, 1), work.width, work.height);
        if (window != null) {
            // The window is in work-image pixels and these map it back to the photograph. Starts
            // round down and ends round up, so the crop covers the window. For example, at scale 4
            // the window {40, 20, 120, 100} becomes [160, 480) x [80, 400).
            double scale = (double) width / work.width;
            double scaleY = (double) height / work.height;
            work = Image.scaled(argb, width, height,
                    (int) (window[0] * scale), (int) (window[1] * scaleY),
                    Math.min(width, (int) Math.ceil(window[2] * scale)),
                    Math.min(height, (int) Math.ceil(window[3] * scaleY)),
                    WORK_SIZE);
            // The cropped image is traced again at the requested detail.
            framed = lines(work, a);
        }

        // Scale and centre the work image onto the 127-unit canvas.
        double extent = 127.0;
        // For a 256 x 192 work image s is about 0.496, so the image spans 127 x 95.25 and offsetY
        // is about 15.9.
        double s = extent / Math.max(work.width, work.height);
        double offsetX = (extent - work.width * s) / 2;
        double offsetY = (extent - work.height * s) / 2;

        // Map each line into canvas coordinates as a stroke.
        List<DrawingFit.RawStroke> base = new ArrayList<>(framed.size());
        for (Line line : framed) {
            float[] x = new float[line.size()], y = new float[line.size()];
            for (int k = 0; k < line.size(); k++) {
                x[k] = (float) (line.x(k) * s + offsetX);
                y[k] = (float) (line.y(k) * s + offsetY);
            }
            base.add(new DrawingFit.RawStroke(colour(work, line), false, x, y, line.size()));
        }

        // Text budget at this amount: 2 to 10.
        int texts = (int) Math.round(2 + a * 8);

        // 3. Binary search for the longest prefix of strokes whose built drawing stays
        //    within the text budget.
        int low = 0, high = base.size();
        while (low < high) {
            // The upper middle keeps the loop moving when low is set to count. The search assumes
            // the text count never falls as strokes are added. When even one stroke is over
            // budget, low stays 0 and the drawing is empty.
            int count = (low + high + 1) / 2;
            if (DrawingFit.texts(DrawingFit.build(base.subList(0, count), "", 1))
                    <= texts) {
                low = count;
            } else {
                high = count - 1;
            }
        }

        // A copy, since subList is only a view of base.
        DrawingFit.Result result = DrawingFit.fit(new ArrayList<>(base.subList(0, low)),
                "");
        return result != null ? result.drawing : new Drawing(new ArrayList<>(), "");
    }

    /**
     * The photograph's edge chains, highest score first.
     *
     * <p>Short chains are dropped, and below full detail so are chains whose score is
     * small next to the strongest one.
     */
    private static List<Line> lines(Image work, double a) {
        float[] gray = blur(work.luminance(), work.width, work.height);
        // Below half detail a second blur smooths fine texture further.
        if (a < 0.5) {
            gray = blur(gray, work.width, work.height);
        }
        float[] magnitude = new float[work.width * work.height];
        float[] angle = new float[magnitude.length];
        sobel(gray, work.width, work.height, magnitude, angle);

        boolean[] edges = canny(magnitude, angle, work.width, work.height, a);
        List<Line> lines = link(edges, magnitude, work.width, work.height);

        // Shorter chains are allowed as detail rises.
        int minLength = (int) Math.round(MIN_LENGTH + (1 - a) * 14);
        lines.removeIf(l -> l.size() < minLength);
        // Highest score first matters because trace keeps only a prefix of this list.
        lines.sort((l, r) -> Double.compare(r.score, l.score));
        if (!lines.isEmpty()) {
            // The floor is 5% of the top score at amount 0, 1.25% at 0.5, and 0 at full detail,
            // where nothing is dropped.
            double floor = lines.get(0).score * 0.05 * (1 - a) * (1 - a);
            lines.removeIf(l -> l.score < floor);
        }
        return lines;
    }

    /**
     * The subject window {x0, y0, x1, y1}, or {@code null} when there is none.
     *
     * <p>The window is the padded bounds of the 16-pixel cells holding at least 40% of
     * the busiest cell's edge pixels. It is {@code null} when there are no edge pixels
     * or when it would span 70% or more of the frame in either direction.
     */
    private static int[] subject(List<Line> lines, int width, int height) {
        int side = 16;
        int cellsX = (width + side - 1) / side, cellsY = (height + side - 1) / side;
        int[] count = new int[cellsX * cellsY];
        int peak = 0;
        for (Line line : lines) {
            for (int k = 0; k < line.size(); k++) {
                int i = (line.y(k) / side) * cellsX + line.x(k) / side;
                peak = Math.max(peak, ++count[i]);
            }
        }
        if (peak == 0) {
            return null;
        }
        int x0 = width, y0 = height, x1 = 0, y1 = 0;
        for (int cy = 0; cy < cellsY; cy++) {
            for (int cx = 0; cx < cellsX; cx++) {
                // For example, with a peak of 50 edge pixels, cells with 20 or more count.
                if (count[cy * cellsX + cx] < peak * 0.4) {
                    continue;
                }
                x0 = Math.min(x0, cx * side);
                y0 = Math.min(y0, cy * side);
                // Cells in the last row and column may be partial, hence the clamp.
                x1 = Math.max(x1, Math.min(width, (cx + 1) * side));
                y1 = Math.max(y1, Math.min(height, (cy + 1) * side));
            }
        }
        double margin = 0.1, keep = 0.7;
        // The padding is 10% of the span and at least 4 pixels. An 80-pixel span gets 8.
        int padX = (int) Math.max(4, (x1 - x0) * margin);
        int padY = (int) Math.max(4, (y1 - y0) * margin);
        x0 = Math.max(0, x0 - padX);
        y0 = Math.max(0, y0 - padY);
        x1 = Math.min(width, x1 + padX + 1);
        y1 = Math.min(height, y1 + padY + 1);
        // For example, a 256-wide frame rejects a window 180 or more pixels wide.
        if (Math.max((double) (x1 - x0) / width, (double) (y1 - y0) / height) >= keep) {
            return null;
        }
        return new int[]{x0, y0, x1, y1};
    }

    /** A separable 5-tap blur, just enough to keep texture from becoming edges. */
    static float[] blur(float[] in, int width, int height) {
        // The weights sum to 16. Samples past the edge repeat the border pixel.
        float[] kernel = {1, 4, 6, 4, 1};
        float[] tmp = new float[in.length], out = new float[in.length];
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                float sum = 0;
                for (int k = -2; k <= 2; k++) {
                    sum += kernel[k + 2] * in[y * width + clamp(x + k, width)];
                }
                tmp[y * width + x] = sum / 16;
            }
        }
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                float sum = 0;
                for (int k = -2; k <= 2; k++) {
                    sum += kernel[k + 2] * tmp[clamp(y + k, height) * width + x];
                }
                out[y * width + x] = sum / 16;
            }
        }
        return out;
    }

    /** Sobel gradient magnitude and angle. */
    private static void sobel(float[] g, int width, int height,
            float[] magnitude, float[] angle) {
        // The one-pixel border keeps magnitude 0, so it never becomes an edge.
        for (int y = 1; y < height - 1; y++) {
            for (int x = 1; x < width - 1; x++) {
                int i = y * width + x;
                float gx = -g[i - width - 1] - 2 * g[i - 1] - g[i + width - 1]
                        + g[i - width + 1] + 2 * g[i + 1] + g[i + width + 1];
                float gy = -g[i - width - 1] - 2 * g[i - width] - g[i - width + 1]
                        + g[i + width - 1] + 2 * g[i + width] + g[i + width + 1];
                magnitude[i] = (float) Math.hypot(gx, gy);
                angle[i] = (float) Math.atan2(gy, gx);
            }
        }
    }

    /** Canny: non-maximum suppression, then hysteresis. */
    private static boolean[] canny(float[] magnitude, float[] angle,
            int width, int height, double a) {
        // Non-maximum suppression: keep a pixel only where it is at least as strong as
        //    both its neighbours across the gradient.
        float[] thin = new float[magnitude.length];
        for (int y = 1; y < height - 1; y++) {
            for (int x = 1; x < width - 1; x++) {
                int i = y * width + x;
                float m = magnitude[i];
                // Zero magnitude can never pass the high threshold, so the direction test is
                // skipped.
                if (m == 0) {
                    continue;
                }
                double theta = angle[i];
                // Rounding cos and sin picks one of the 8 neighbours. The step is horizontal
                // within 60 degrees of the x axis, vertical within 60 degrees of the y axis, and
                // diagonal between 30 and 60 degrees. The loops above stay inside the border, so i
                // ± (dy + dx) is always in range.
                int dx = (int) Math.round(Math.cos(theta));
                int dy = (int) Math.round(Math.sin(theta)) * width;
                // With >=, equal neighbours along a ridge are both kept.
                if (m >= magnitude[i + dy + dx] && m >= magnitude[i - dy - dx]) {
                    thin[i] = m;
                }
            }
        }

        // High threshold: the strongest 10% to 35% of the remaining edge pixels, by
        //    detail, never below 20; the low threshold is 45% of it.
        float[] sorted = thin.clone();
        Arrays.sort(sorted);
        int edges = 0;
        for (float v : sorted) {
            edges += v > 0 ? 1 : 0;
        }
        if (edges == 0) {
            return new boolean[thin.length];
        }
        double strong = 0.1 + 0.25 * a;
        // Sorted is ascending and its nonzero values sit at the top. Since edges * strong is
        // always below edges, the index lands on a nonzero value. For example, with 1000 edge
        // pixels at amount 0 it picks the 101st strongest.
        float high = Math.max(sorted[sorted.length - 1 - (int) (edges * strong)], 20);
        // For example, a high threshold of 40 grows edges through pixels of 18 or more.
        return traced(thin, width, height, high, high * 0.45f);
    }

    /**
     * Hysteresis: grows edges from pixels at or above {@code from} through 8-connected
     * neighbours at or above {@code into}.
     */
    private static boolean[] traced(float[] gradient, int width, int height,
            float from, float into) {
        boolean[] edges = new boolean[gradient.length];
        Deque<Integer> pending = new ArrayDeque<>();
        for (int i = 0; i < edges.length; i++) {
            // Pixels already reached from an earlier seed are not traced twice.
            if (gradient[i] < from || edges[i]) {
                continue;
            }
            edges[i] = true;
            pending.push(i);
            while (!pending.isEmpty()) {
                int p = pending.pop(), px = p % width, py = p / width;
                // The loops skip the border, where the gradient is always 0.
                for (int y = Math.max(1, py - 1); y <= Math.min(height - 2, py + 1); y++) {
                    for (int x = Math.max(1, px - 1); x <= Math.min(width - 2, px + 1); x++) {
                        int n = y * width + x;
                        if (!edges[n] && gradient[n] >= into) {
                            edges[n] = true;
                            pending.push(n);
                        }
                    }
                }
            }
        }
        return edges;
    }

    /**
     * Edge pixels into ordered chains.
     *
     * <p>The first pass starts chains only at pixels with exactly one unvisited edge
     * neighbour, the ends of chains; the second pass takes whatever is left, such as
     * closed curves. Each step goes to the unvisited neighbour that best continues the
     * last step's direction, or at the start to the nearest one.
     */
    private static List<Line> link(boolean[] edges, float[] magnitude,
            int width, int height) {
        boolean[] visited = new boolean[edges.length];
        List<Line> lines = new ArrayList<>();
        for (int pass = 0; pass < 2; pass++) {
            for (int seed = 0; seed < edges.length; seed++) {
                if (!edges[seed] || visited[seed]
                        || pass == 0 && neighbours(edges, visited, seed, width, height) != 1) {
                    continue;
                }
                List<Integer> run = new ArrayList<>();
                int dx = 0, dy = 0;
                // The chain ends when no unvisited edge neighbour remains. A lone pixel makes a
                // one-point chain, which lines drops by length.
                for (int current = seed; current >= 0; ) {
                    visited[current] = true;
                    run.add(current);
                    int cx = current % width, cy = current / width, next = -1;
                    double known = Double.MAX_VALUE;
                    for (int y = Math.max(0, cy - 1); y <= Math.min(height - 1, cy + 1); y++) {
                        for (int x = Math.max(0, cx - 1); x <= Math.min(width - 1, cx + 1); x++) {
                            int neighbour = y * width + x;
                            if (neighbour == current || !edges[neighbour] || visited[neighbour]) {
                                continue;
                            }
                            int sx = x - cx, sy = y - cy;
                            // The first step prefers a side neighbour (cost 1) over a diagonal one
                            // (cost 2). Later steps minimise the negated dot product with the last
                            // step, so the straightest continuation wins. Ties go to the first
                            // neighbour in scan order.
                            double bearing = run.size() < 2
                                    ? Math.abs(sx) + Math.abs(sy)
                                    : -(sx * dx + sy * dy);
                            if (bearing < known) {
                                known = bearing;
                                next = neighbour;
                            }
                        }
                    }
                    if (next >= 0) {
                        dx = next % width - cx;
                        dy = next / width - cy;
                    }
                    current = next;
                }
                lines.add(new Line(run, width, magnitude));
            }
        }
        return lines;
    }

    private static int neighbours(boolean[] edges, boolean[] visited, int p,
            int width, int height) {
        int n = 0, px = p % width, py = p / width;
        for (int y = Math.max(0, py - 1); y <= Math.min(height - 1, py + 1); y++) {
            for (int x = Math.max(0, px - 1); x <= Math.min(width - 1, px + 1); x++) {
                int i = y * width + x;
                if (i != p && edges[i] && !visited[i]) {
                    n++;
                }
            }
        }
        return n;
    }

    /**
     * The colour role of a line, see {@link #role}.
     *
     * <p>Sampled 2 pixels to either side of every other chain point rather than on it,
     * since the chain's own pixels lie on the edge itself. Of the two sides the coloured
     * one wins, and of two coloured sides the more saturated one.
     */
    static int colour(Image work, Line line) {
        double[] metal = new double[3], beyond = new double[3];
        int samples = 0;
        for (int k = 0; k < line.size(); k += 2) {
            int x = line.x(k), y = line.y(k);
            // The chain direction at k is taken from the points two before and two after, clamped
            // at the ends.
            int a = Math.max(0, k - 2), b = Math.min(line.size() - 1, k + 2);
            double dx = line.x(b) - line.x(a), dy = line.y(b) - line.y(a);
            double length = Math.hypot(dx, dy);
            // Zero only when both ends are the same point, as in a one-point chain.
            if (length == 0) {
                continue;
            }
            // The normal has length 2. For a direction of (4, 0) it is (0, 2).
            int nx = (int) Math.round(-dy / length * 2);
            int ny = (int) Math.round(dx / length * 2);
            add(work, x + nx, y + ny, metal);
            add(work, x - nx, y - ny, beyond);
            samples++;
        }
        if (samples == 0) {
            // Role 0 when no point could be sampled.
            return 0;
        }
        int front = role(metal[0] / samples, metal[1] / samples, metal[2] / samples);
        int behind = role(beyond[0] / samples, beyond[1] / samples, beyond[2] / samples);
        // Role 0 is unsaturated or dark, so the coloured side wins.
        if (behind == 0) {
            return front;
        }
        if (front == 0) {
            return behind;
        }
        // On equal saturation the metal side wins.
        return saturation(metal, samples) >= saturation(beyond, samples) ? front : behind;
    }

    private static void add(Image image, int x, int y, double[] into) {
        x = clamp(x, image.width);
        y = clamp(y, image.height);
        int i = y * image.width + x;
        into[0] += image.r[i];
        into[1] += image.g[i];
        into[2] += image.b[i];
    }

    private static double saturation(double[] s, int samples) {
        double r = s[0] / samples, g = s[1] / samples, b = s[2] / samples;
        double high = Math.max(r, Math.max(g, b)), low = Math.min(r, Math.min(g, b));
        return high == 0 ? 0 : (high - low) / high;
    }

    /**
     * The colour role of a shade: 0 when it is unsaturated or dark, otherwise by hue
     * 3 below 20 degrees or from 300, 2 from 20 to 70, and 1 in between.
     */
    static int role(double r, double g, double b) {
        double high = Math.max(r, Math.max(g, b)), low = Math.min(r, Math.min(g, b));
        double saturation = high == 0 ? 0 : (high - low) / high;
        // High / 255 < 0.25 means the brightest channel is below about 64.
        if (saturation < 0.3 || high / 255 < 0.25) {
            return 0;
        }
        // This is the HSV hue. When red ties for the maximum the red branch is taken. For example,
        // (255, 255, 0) gives 60 degrees, role 2, and (200, 50, 50) gives 0 degrees, role 3.
        // Negative results are wrapped below.
        double hue = high == r ? ((g - b) / (high - low)) % 6
                : high == g ? (b - r) / (high - low) + 2 : (r - g) / (high - low) + 4;
        hue *= 60;
        if (hue < 0) {
            hue += 360;
        }
        if (hue < 20 || hue >= 300) {
            return 3;
        }
        if (hue < 70) {
            return 2;
        }
        return 1;
    }

    private static int clamp(int v, int limit) {
        return Math.max(0, Math.min(limit - 1, v));
    }

    /** A work image, the photograph flattened onto white so a hole reads as paper. */
    private static final class Image {

        final int width;
        final int height;
        final float[] r;
        final float[] g;
        final float[] b;

        Image(int width, int height) {
            this.width = width;
            this.height = height;
            int n = width * height;
            this.r = new float[n];
            this.g = new float[n];
            this.b = new float[n];
        }

        /**
         * Box-scales the region [x0, x1) x [y0, y1) of the photograph down so its longest
         * side is at most {@code cap}, flattening transparency onto white.
         */
        static Image scaled(int[] argb, int width, int height, int x0, int y0, int x1, int y1,
                int cap) {
            int w = x1 - x0, h = y1 - y0;
            // s is at most 1, so the region is never scaled up. Each side is at least one pixel.
            double s = Math.min(1, (double) cap / Math.max(w, h));
            int ww = Math.max(1, (int) Math.round(w * s));
            int wh = Math.max(1, (int) Math.round(h * s));
            Image work = new Image(ww, wh);
            for (int y = 0; y < wh; y++) {
                // Each work row averages source rows [from, to), at least one. For example, 768
                // source rows onto 192 gives 4 rows each.
                int from = y0 + y * h / wh;
                int to = Math.max(from + 1, y0 + (y + 1) * h / wh);
                for (int x = 0; x < ww; x++) {
                    int left = x0 + x * w / ww;
                    int right = Math.max(left + 1, x0 + (x + 1) * w / ww);
                    double red = 0, green = 0, blue = 0;
                    int hits = 0;
                    for (int yy = from; yy < to; yy++) {
                        for (int xx = left; xx < right; xx++) {
                            // The index uses the full photograph width, so the region must lie
                            // inside the photograph.
                            int p = argb[yy * width + xx];
                            // The >>> shift reads alpha unsigned. A fully transparent pixel
                            // averages in as 255, white.
                            double alpha = (p >>> 24) / 255.0;
                            red += ((p >> 16) & 0xff) * alpha + 255 * (1 - alpha);
                            green += ((p >> 8) & 0xff) * alpha + 255 * (1 - alpha);
                            blue += (p & 0xff) * alpha + 255 * (1 - alpha);
                            hits++;
                        }
                    }
                    int i = y * ww + x;
                    work.r[i] = (float) (red / hits);
                    work.g[i] = (float) (green / hits);
                    work.b[i] = (float) (blue / hits);
                }
            }
            return work;
        }

        float[] luminance() {
            float[] luminance = new float[width * height];
            for (int i = 0; i < luminance.length; i++) {
                // These are the Rec. 601 luma weights.
                luminance[i] = 0.299f * r[i] + 0.587f * g[i] + 0.114f * b[i];
            }
            return luminance;
        }
    }

    /** A chain of neighbouring edge pixels, scored by mean gradient and length. */
    private static final class Line {

        final int width;
        final int[] points;
        final double score;

        Line(List<Integer> points, int width, float[] magnitude) {
            this.width = width;
            this.points = new int[points.size()];
            double score = 0;
            for (int k = 0; k < this.points.length; k++) {
                this.points[k] = points.get(k);
                score += magnitude[this.points[k]];
            }
            // The score is mean gradient times length^1.4, so long chains outrank short ones of
            // equal strength. For example, 20 points with a mean of 50 score about 66.3 * 50,
            // about 3300.
            this.score = Math.pow(this.points.length, 1.4) * (score / Math.max(1, this.points.length));
        }

        int size() {
            return points.length;
        }

        int x(int k) {
            // Points hold flat indices y * width + x.
            return points[k] % width;
        }

        int y(int k) {
            return points[k] / width;
        }
    }
}
