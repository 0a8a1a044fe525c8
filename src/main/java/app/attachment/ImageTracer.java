/*
 * Turns float strokes and pixel grids into compact line art. simplify thins each Stroke2 with a
 * Douglas-Peucker split driven by a stack, snaps the kept points to the 0..127 grid and builds a
 * Sketch. encodeWithin reruns simplify with coarser tolerances from SCALES until the estimated
 * encoded size fits. findContours runs grayscale, blur, Sobel, non-maximum suppression and
 * hysteresis, then walks the strong pixels into IndexGroup chains and filters them. The colour
 * helpers work together: accumulatePixel sums pixel channels, then saturation and colorBucket
 * classify the averages.
 */
package app.attachment;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public abstract class ImageTracer {

    /**
     * Douglas-Peucker tolerances in grid units, finest first; encodeWithin walks them by index, so
     * the seven entries bound its loop.
     */
    public static final double[] SCALES = { .75, 1, 1.5, 2, 3, 4, 6 };

    /**
     * The first and last points of each stroke are kept. An inner point survives only if it lies
     * farther than epsilonIn from the chord of the range being split. A one-point stroke yields
     * its single point.
     */
    public static Sketch simplify(List<Stroke2> inStrokes, String title, double epsilonIn) {
        ArrayList<Stroke> out = new ArrayList<>();
        for (var strk: inStrokes) {
            var should = new boolean[strk.pointCount];
            should[0] = true;
            should[should.length - 1] = true;
            // An explicit stack of index ranges replaces recursion, so long strokes add no call
            // depth; the ranges are independent, so processing order does not change which points
            // are kept.
            var stack = new ArrayDeque<int[]>();
            stack.push(new int[]{ 0, should.length - 1 });
            var xs = strk.xs;
            var ys = strk.ys;
            while(!stack.isEmpty()) {
                int[] range = stack.pop();
                int s = range[0], eIndex = range[1];
                // A range with no interior point has nothing to split.
                if (eIndex - s < 2) continue;

                double maxDist = -1; int k = -1;
                for (int i = s + 1; i < eIndex; i++) {
                    double px = xs[i], py = ys[i];
                    double sx = xs[s], sy = ys[s];

                    double ex = xs[eIndex], ey = ys[eIndex];
                    double dx = ex - sx, dy = ey - sy;

                    double segLenSq = dx * dx + dy * dy;
                    // t projects p onto the chord and is clamped to [0,1], so the distance is to
                    // the segment, not the infinite line; a zero-length chord falls back to the
                    // distance from s. Example: s=(0,0), e=(10,0), p=(5,3) gives t=0.5 and
                    // distance 3.
                    double t = (segLenSq == 0) ? 0 :
                            Math.max(0.0, Math.min(1.0,
                            ((px - sx) * dx + (py - sy) * dy) / segLenSq));

                    double distSq = (sx + t * dx - px) * (sx + t * dx - px) +
                          (sy + t * dy - py) * (sy + t * dy - py);
                    double dist = Math.sqrt(distSq);
                    if (dist > maxDist) {
                        maxDist = dist;
                        k = i;
                    }
                }

                // With epsilon 2, the example point at distance 3 is kept and both halves are
                // split again; at or below epsilon the whole range collapses to its endpoints.
                if (maxDist > epsilonIn) {
                    should[k] = true;
                    stack.push(new int[]{ s, k });
                    stack.push(new int[]{ k, eIndex });
                }
            }

            int outCount = 0;
            var xstore = new int[should.length];
            var ystore = new int[should.length];
            for (int i = 0; i < should.length; i++) {
                if (!should[i]) continue;

                // Coordinates are rounded and clamped into 0..127, the 7-bit range Sketch.encode
                // writes for start points. A point that rounds onto the previous kept one is
                // dropped, so an output stroke can end up with a single point.
                int gx = Math.max(0, Math.min(127, Math.round(xs[i])));
                int gy = Math.max(0, Math.min(127, Math.round(ys[i])));
                if (outCount > 0 && xstore[outCount - 1] == gx && ystore[outCount- 1] == gy) continue;

                xstore[outCount] = gx;
                ystore[outCount] = gy;
                outCount++;
            }
            out.add(new Stroke(
                strk.penType,
                strk.penDown,
                Arrays.copyOf(xstore, outCount),
                Arrays.copyOf(ystore, outCount)
            ));
        }

        return new Sketch(out, title);
    }

    /**
     * Tries scales from index span (a negative span becomes 0) and returns the first result whose
     * estimated size is at most 10. The flag is true when a coarser scale than the first was
     * needed. Returns null when every remaining scale is too large, or when span is 7 or more.
     */
    public static PreviewConfig encodeWithin(int span, String title, ArrayList<Stroke2> strokes) {
        int init = Math.max(0, span);

        for (int i = init; i < 7; i++) {
            var simplified = simplify(strokes, title, SCALES[i]);

            var size = Attachment.estimateSize(simplified.encode().length);
            if (size > 10) continue;
            return new PreviewConfig(simplified, size, i > init, i);
        }
        return null;
    }

    /**
     * Higher sensitivity (used as 0..1) lowers the strong threshold, the minimum chain length and
     * the weak-chain cut, so more edges survive; below 0.5 the image is also blurred twice.
     */
    public static ArrayList<IndexGroup> findContours(
        PixelGrid grid,
        double sensitivity
    ) {
        int w = grid.width;
        int h = grid.height;
        int px = w * h;

        // Step 1: grayscale
        float[] gray = new float[px];
        // Standard Rec. 601 luma weights.
        for (int i = 0; i < px; i++)
            gray[i] = 0.299f * grid.red[i]
                    + 0.587f * grid.green[i]
                    + 0.114f * grid.blue[i];

        // Step 2: Gaussian blur, applied twice at low sensitivity
        float[] blurred = blur(w, h, gray);
        if (sensitivity < 0.5) blurred = blur(w, h, blurred);

        // Step 3: Sobel gradients
        float[] mag = new float[w * h];
        float[] angle = new float[w * h];
        // The 3x3 Sobel kernels need all eight neighbours, so the one-pixel border is skipped and
        // keeps magnitude 0.
        for (int y = 1; y < h - 1; y++) {
            for (int x = 1; x < w - 1; x++) {
                int c = y * w + x;
                float gx = -blurred[c - w - 1] - 2 * blurred[c - 1] - blurred[c + w - 1]
                          + blurred[c - w + 1] + 2 * blurred[c + 1] + blurred[c + w + 1];

                float gy = -blurred[c - w - 1] - 2 * blurred[c - w] - blurred[c - w + 1]
                          + blurred[c + w - 1] + 2 * blurred[c + w] + blurred[c + w + 1];

                mag[c] = (float) Math.hypot(gx, gy);
                angle[c] = (float) Math.atan2(gy, gx);
            }
        }

        // Step 4: non-maximum suppression
        float[] suppressed = new float[w * h];
        for (int y = 1; y < h - 1; y++) {
            for (int x = 1; x < w - 1; x++) {
                int c = y * w + x;
                if (mag[c] == 0) continue;
                double a = angle[c];
                // The gradient direction is rounded to the nearest of the eight neighbour offsets:
                // angle 0 gives off=1 (left/right), pi/2 gives off=w (up/down). A pixel survives
                // only if it is not smaller than both neighbours along that direction.
                int dx = (int) Math.round(Math.cos(a));
                int off = (int) Math.round(Math.sin(a)) * w + dx;
                if (mag[c] >= mag[c + off] && mag[c] >= mag[c - off])
                    suppressed[c] = mag[c];
            }
        }

        // Step 5: adaptive hysteresis
        float[] nonZero = Arrays.copyOf(suppressed, suppressed.length);
        // An ascending sort puts the zeros first, so the last nonZeroCount entries are the nonzero
        // magnitudes.
        Arrays.sort(nonZero);
        int nonZeroCount = 0;
        for (float v : nonZero) if (v > 0) nonZeroCount++;

        boolean[] strong;
        if (nonZeroCount == 0) {
            strong = new boolean[w * h];
        } else {
            // The strong threshold is the value ranked count*(0.1+0.25*sensitivity) from the top,
            // but at least 20. Example: 1000 nonzero values at sensitivity 0.4 give rank 200, so
            // about the top fifth become seeds; low is 45% of high.
            float high = Math.max(nonZero[nonZero.length - 1 - (int)(nonZeroCount * (0.1 + 0.25 * sensitivity))], 20);
            float low = 0.45f * high;

            strong = new boolean[w * h];
            ArrayDeque<Integer> queue = new ArrayDeque<>();
            // Each unmarked pixel at or above high seeds a depth-first fill that marks connected
            // pixels at or above low. Neighbours stay inside the interior, where all magnitudes
            // live.
            for (int i = 0; i < w * h; i++) {
                if (suppressed[i] < high || strong[i]) continue;
                strong[i] = true;
                queue.push(i);
                while (!queue.isEmpty()) {
                    int c = queue.pop();
                    int cx = c % w, cy = c / w;
                    for (int ny = Math.max(1, cy - 1); ny <= Math.min(h - 2, cy + 1); ny++) {
                        for (int nx = Math.max(1, cx - 1); nx <= Math.min(w - 2, cx + 1); nx++) {
                            int nei = ny * w + nx;
                            if (strong[nei] || suppressed[nei] < low) continue;
                            strong[nei] = true;
                            queue.push(nei);
                        }
                    }
                }
            }
        }

        // Step 6: trace 8-connected chains, longest-straight preference
        boolean[] visited = new boolean[strong.length];
        ArrayList<IndexGroup> groups = new ArrayList<>();
        // Pass 0 starts chains only at endpoints (exactly one unvisited strong neighbour), so open
        // curves are walked from one end. Pass 1 picks up whatever remains, such as closed loops.
        for (int pass = 0; pass < 2; pass++) {
            for (int i = 0; i < strong.length; i++) {
                if (!strong[i] || visited[i]) continue;
                // the first pass only starts from chain endpoints
                if (pass == 0) {
                    int cx = i % w, cy = i / w;
                    int nn = 0;
                    for (int ny = Math.max(0, cy - 1); ny <= Math.min(h - 1, cy + 1); ny++)
                        for (int nx = Math.max(0, cx - 1); nx <= Math.min(w - 1, cx + 1); nx++) {
                            int nei = ny * w + nx;
                            if (nei != i && strong[nei] && !visited[nei]) nn++;
                        }

                    if (nn != 1) continue;
                }
                var chain = new ArrayList<Integer>();
                int cur = i, pdx = 0, pdy = 0;
                while (cur >= 0) {
                    visited[cur] = true;
                    chain.add(cur);
                    int cx = cur % w, cy = cur / w;
                    int nextBest = -1;
                    double bestScore = Double.MAX_VALUE;
                    for (int ny = Math.max(0, cy - 1); ny <= Math.min(h - 1, cy + 1); ny++) {
                        for (int nx = Math.max(0, cx - 1); nx <= Math.min(w - 1, cx + 1); nx++) {
                            int nei = ny * w + nx;
                            if (nei == cur || !strong[nei] || visited[nei]) continue;
                            int ndx = nx - cx, ndy = ny - cy;
                            // The first step prefers an orthogonal neighbour (score 1 against 2
                            // for a diagonal). Later steps minimise the negative dot product with
                            // the previous step, so going straight wins and sharp turns lose. On a
                            // tie, the first neighbour in scan order is kept.
                            double score = chain.size() < 2 ? Math.abs(ndx) + Math.abs(ndy)
                                : -(ndx * pdx + ndy * pdy);

                            if (score < bestScore) {
                                bestScore = score;
                                nextBest = nei;
                            }
                        }
                    }
                    if (nextBest >= 0) {
                        pdx = (nextBest % w) - cx;
                        pdy = (nextBest / w) - cy;
                    }

                    // The walk ends when no unvisited strong neighbour remains and nextBest stays
                    // -1.
                    cur = nextBest;
                }

                groups.add(new IndexGroup(chain, w, mag));
            }
        }

        // drop short chains, then chains that are weak compared to the first after sorting
        int minPts = (int) Math.round(10 + 14 * (1 - sensitivity));
        // minPts runs from 24 at sensitivity 0 to 10 at sensitivity 1; 0.5 gives 17.
        groups.removeIf(new MinPointsFilter(minPts));
        groups.sort((a, b) -> Double.compare(b.score, a.score));
        if (!groups.isEmpty()) {
            // The cut is relative to the best group after sorting and vanishes at sensitivity 1.
            // Example: a top score of 200 at sensitivity 0.5 drops groups scoring under 2.5.
            double minErr = 0.05 * groups.get(0).score * (1 - sensitivity) * (1 - sensitivity);
            groups.removeIf(new MinErrorFilter(minErr));
        }

        return groups;
    }

    /**
     * Separable 5-tap binomial blur (1 4 6 4 1, divided by 16 per pass): first horizontal into
     * tmp, then vertical into out. Out-of-range coordinates are clamped, so edge pixels repeat
     * instead of reading zeros.
     */
    public static float[] blur(int w, int h, float[] img) {
        float[] k = {1, 4, 6, 4, 1};
        var tmp  = new float[img.length];
        var out = new float[img.length];
        for (int y = 0; y < h; y++)
            for (int x = 0; x < w; x++) {
                float sum = 0;
                for (int j = -2; j <= 2; j++)
                    sum += k[j + 2] * img[Math.max(0, Math.min(w - 1, x + j)) + y * w];
                tmp[x + y * w] = sum / 16;
            }
        for (int y = 0; y < h; y++)
            for (int x = 0; x < w; x++) {
                float sum = 0;
                for (int j = -2; j <= 2; j++)
                    sum += k[j + 2] * tmp[x + Math.max(0, Math.min(h - 1, y + j)) * w];
                out[x + y * w] = sum / 16;
            }

        return out;
    }

    /**
     * Inputs are on a 0..255 scale, since lightness is max/255. Low saturation or dark colours
     * return 0. Otherwise the hue picks a bucket: 3 below 20 or from 300 degrees, 2 for 20..70, 1
     * for the rest. Example: (200,200,50) has saturation 0.75, red wins the max tie, hue is 60,
     * bucket 2.
     */
    public static int colorBucket(double rn, double gn, double bn) {
        double max = Math.max(rn, Math.max(gn, bn)), min = Math.min(rn, Math.min(gn, bn));
        double s = max == 0 ? 0 : (max - min) / max, l = max / 255;
        if (s < 0.3 || l < 0.25) {
        // abandon hue
            return 0;
        }
        double h;
        // Java's % keeps a negative sign, which the +360 below corrects. Example: (200,50,100)
        // gives -20 degrees, becomes 340, bucket 3.
        if (max == rn) h = ((gn - bn) / (max - min)) % 6;
        else if (max == gn) h = (bn - rn) / (max - min) + 2;
        else h = (rn - gn) / (max - min) + 4;
        h *= 60;

        if (h < 0) h += 360;
        if (h < 20 || h >= 300) return 3;
        if (h < 70)  return 2;
        return 1;
    }

    /**
     * Divides the channel sums by count to get the average colour, then returns (max-min)/max, or
     * 0 for black.
     */
    public static double saturation(double[] avg, int count) {
        double rn = avg[0]/count, gn = avg[1]/count, bn = avg[2]/count;
        double max = Math.max(rn, Math.max(gn, bn)), min = Math.min(rn, Math.min(gn, bn));
        return max == 0 ? 0 : (max - min) / max;
    }

    /**
     * Adds one pixel's RGB into stats[0..2]. Coordinates are clamped, so samples outside the grid
     * repeat the nearest edge pixel.
     */
    public static void accumulatePixel(PixelGrid px, int x, int y, double[] stats) {
        int clampX = Math.max(0, Math.min(px.width - 1, x)),

        clampY = Math.max(0, Math.min(px.height - 1, y));
        int idx = (clampY * px.width) + clampX;
        stats[0] += px.red[idx];
        stats[1] += px.green[idx];
        stats[2] += px.blue[idx];
    }
}
