/*
 * Holds a drawing as validated, immutable strokes plus a caption, and converts it to and from a
 * compact byte form. serialize writes a version byte, a caption-length byte, the caption bytes,
 * and then an MSB-first bit stream built by Bits; parse reads the same layout back with Reader and
 * rebuilds the drawing through the same constructors. Stroke limits are enforced both while
 * parsing and again in the Drawing and Stroke constructors. smooth turns a stroke into a
 * Catmull-Rom polyline, for drawing on screen.
 */
package nl.norlavo.wisp.drawing;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

/**
 * A drawing: up to {@link #MAX_STROKES} strokes in four ink colours on a
 * 128×128 grid, with an optional caption.
 *
 * The body is a bit stream where each stroke is preceded by a continue bit,
 * so there is no stroke count in the header:
 * <pre>
 *   0x01  version
 *   len   caption length, UTF-8 bytes
 *   caption
 *   then  1-bit "another stroke", 2-bit colour, 1-bit thick,
 *         golomb(points - 1), 7-bit x0, 7-bit y0,
 *         golomb(zigzag(Δx)), golomb(zigzag(Δy)) per further point
 * </pre>
 * At most {@link #MAX_POINTS} points in total.
 */
public final class Drawing {
    public static final int VERSION = 1;
    public static final int GRID = 128;
    private static final int COORD_BITS = 7;

    static final int MAX_STROKES = 2000;
    static final int MAX_POINTS = 20000;
    public static final int MAX_CAPTION_BYTES = 200;
    /**
     * With k = 3, any zigzagged step from 0 to 7 (a raw delta from -4 to +3) costs four bits: one
     * marker bit plus three plain low bits.
     */
    private static final int DELTA_K = 3;

    public static final int INK = 0;
    public static final int TEAL = 1;
    public static final int BRASS = 2;
    public static final int RED = 3;

    public final List<Stroke> strokes;
    public final String caption;

    public Drawing(List<Stroke> strokes, String caption) {
        if (strokes.size() > MAX_STROKES) throw new IllegalArgumentException("Too many strokes");
        // The sum is kept as a long so that adding stroke sizes cannot overflow before it is
        // compared with the limit.
        long points = 0;
        for (Stroke s : strokes) points += s.size();
        if (points > MAX_POINTS) throw new IllegalArgumentException("Too many points");
        // The 200-byte cap keeps the length inside the single header byte that serialize writes at
        // 218.
        if (caption.getBytes(StandardCharsets.UTF_8).length > MAX_CAPTION_BYTES) {
            throw new IllegalArgumentException("Caption too long");
        }
        // The caller's list is copied first, so later changes to that list do not reach this
        // drawing.
        this.strokes = Collections.unmodifiableList(new ArrayList<>(strokes));
        this.caption = caption;
    }

    public String label() {
        return caption.isEmpty() ? "Drawing" : caption;
    }

    // ── Codec ────────────────────────────────────────────────────────────────

    public byte[] serialize() {
        byte[] captionBytes = caption.getBytes(StandardCharsets.UTF_8);
        Bits bits = new Bits();
        for (Stroke s : strokes) {
            bits.write(1, 1);
            bits.write(s.colour, 2);
            bits.write(s.thick ? 1 : 0, 1);
            // Here k is 0, so a one-point dot encodes its count as the single bit 1.
            bits.golomb(s.size() - 1, 0);
            bits.write(s.xs[0], COORD_BITS);
            bits.write(s.ys[0], COORD_BITS);
            for (int i = 1; i < s.size(); i++) {
                // Steps are zigzagged so that small negative moves stay small. For example, x
                // going from 10 to 7 gives Δx = -3, which zigzags to 5 and is written as the bits
                // 1101.
                bits.golomb(zigzag(s.xs[i] - s.xs[i - 1]), DELTA_K);
                bits.golomb(zigzag(s.ys[i] - s.ys[i - 1]), DELTA_K);
            }
        }
        // This zero continue bit ends the list. parse stops here, so the zero padding that toBytes
        // adds after it is never read.
        bits.write(0, 1);

        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(VERSION);
        out.write(captionBytes.length);
        out.write(captionBytes, 0, captionBytes.length);
        byte[] stream = bits.toBytes();
        out.write(stream, 0, stream.length);
        return out.toByteArray();
    }

    public static Drawing parse(byte[] data) {
        // The minimum is three bytes: version, caption length and at least one byte of stream.
        // Even an empty drawing needs a byte to hold its terminating bit.
        if (data.length < 3) throw new IllegalArgumentException("Too short");
        if ((data[0] & 0xFF) != VERSION) throw new IllegalArgumentException("Unknown drawing version");

        int captionLength = data[1] & 0xFF;
        int streamStart = 2 + captionLength;
        // There must be at least one byte after the caption, or there would be no stream to read.
        if (captionLength > MAX_CAPTION_BYTES || streamStart >= data.length) {
            throw new IllegalArgumentException("Bad caption");
        }
        String caption = new String(data, 2, captionLength, StandardCharsets.UTF_8);

        Reader bits = new Reader(data, streamStart);
        List<Stroke> strokes = new ArrayList<>();
        int totalPoints = 0;
        while (bits.read(1) == 1) {
            if (strokes.size() == MAX_STROKES) throw new IllegalArgumentException("Too many strokes");
            int colour = bits.read(2);
            boolean thick = bits.read(1) == 1;
            long points = bits.golomb(0) + 1;
            // The check runs before the arrays are allocated, so a huge decoded count cannot force
            // a large allocation. Subtracting from the limit avoids overflowing totalPoints.
            if (points > MAX_POINTS - totalPoints) throw new IllegalArgumentException("Too many points");
            int[] xs = new int[(int) points];
            int[] ys = new int[(int) points];
            xs[0] = bits.read(COORD_BITS);
            ys[0] = bits.read(COORD_BITS);
            totalPoints += points;
            for (int i = 1; i < points; i++) {
                // The 7-bit start point is always on the grid, but summed steps can leave it. The
                // Stroke constructor then throws for that point.
                xs[i] = xs[i - 1] + unzigzag(bits.golomb(DELTA_K));
                ys[i] = ys[i - 1] + unzigzag(bits.golomb(DELTA_K));
            }
            strokes.add(new Stroke(colour, thick, xs, ys));
        }
        return new Drawing(strokes, caption);
    }

    // ── Rendering aid ────────────────────────────────────────────────────────

    /**
     * Points along a stroke's smooth curve as x,y pairs: through the points
     * exactly, uniform Catmull-Rom between them (end points repeated), eight
     * steps per segment. Strokes under three points come back as they are.
     */
    public static float[] smooth(Stroke stroke) {
        int n = stroke.size();
        if (n < 3) {
            float[] out = new float[n * 2];
            for (int i = 0; i < n; i++) {
                out[i * 2] = stroke.xs[i];
                out[i * 2 + 1] = stroke.ys[i];
            }
            return out;
        }
        final int sub = 8;
        // Each segment gives eight samples, plus the final point. For example, n = 3 gives 2 × 8 +
        // 1 = 17 points, which is 34 floats.
        float[] out = new float[((n - 1) * sub + 1) * 2];
        int o = 0;
        for (int seg = 0; seg < n - 1; seg++) {
            // At the first and last segments the neighbouring index is clamped, which repeats the
            // end point as the outer control point.
            int p0 = Math.max(0, seg - 1), p1 = seg, p2 = seg + 1, p3 = Math.min(n - 1, seg + 2);
            for (int j = 0; j < sub; j++) {
                float t = j / (float) sub;
                out[o++] = catmullRom(stroke.xs[p0], stroke.xs[p1], stroke.xs[p2], stroke.xs[p3], t);
                out[o++] = catmullRom(stroke.ys[p0], stroke.ys[p1], stroke.ys[p2], stroke.ys[p3], t);
            }
        }
        // The inner loop stops before t = 1, so the last input point is added here to end the
        // curve exactly on it.
        out[o++] = stroke.xs[n - 1];
        out[o] = stroke.ys[n - 1];
        return out;
    }

    private static float catmullRom(float p0, float p1, float p2, float p3, float t) {
        // At t = 0 this evaluates to p1, and at t = 1 the terms cancel to p2, so each segment
        // joins its two middle points.
        float t2 = t * t, t3 = t2 * t;
        return 0.5f * ((2 * p1) + (p2 - p0) * t
                + (2 * p0 - 5 * p1 + 4 * p2 - p3) * t2
                + (3 * p1 - p0 - 3 * p2 + p3) * t3);
    }

    // ── Types ────────────────────────────────────────────────────────────────

    public static final class Stroke {
        public final int colour;
        public final boolean thick;
        public final int[] xs, ys;

        public Stroke(int colour, boolean thick, int[] xs, int[] ys) {
            if (colour < 0 || colour > 3) throw new IllegalArgumentException("colour " + colour);
            if (xs.length != ys.length || xs.length == 0) throw new IllegalArgumentException("points");
            for (int i = 0; i < xs.length; i++) {
                if (xs[i] < 0 || xs[i] >= GRID || ys[i] < 0 || ys[i] >= GRID) {
                    throw new IllegalArgumentException("Point off the grid");
                }
            }
            this.colour = colour;
            this.thick = thick;
            // The arrays are cloned, so later writes to the caller's arrays cannot move points off
            // the grid after validation.
            this.xs = xs.clone();
            this.ys = ys.clone();
        }

        public int size() {
            return xs.length;
        }
    }

    // ── Bit packing (MSB first) ──────────────────────────────────────────────

    private static long zigzag(int v) {
        // This maps 0, -1, 1, -2, 2 to 0, 1, 2, 3, 4. Multiplying by 2L keeps the result from
        // overflowing int.
        return v >= 0 ? v * 2L : v * -2L - 1;
    }

    private static int unzigzag(long v) {
        // Grid steps lie within ±127, which zigzag to at most 254, so larger decoded values are
        // rejected. 256 maps to +128 and 257 would map to -129.
        if (v > 256) throw new IllegalArgumentException("Step too big");
        return (v & 1) == 0 ? (int) (v / 2) : (int) (-(v + 1) / 2);
    }

    private static final class Bits {
        private final ByteArrayOutputStream out = new ByteArrayOutputStream();
        private int current, used;

        void write(long value, int count) {
            for (int i = count - 1; i >= 0; i--) {
                // Bits go out most significant first, filling each byte from the top.
                current = (current << 1) | (int) ((value >> i) & 1);
                if (++used == 8) {
                    out.write(current);
                    current = 0;
                    used = 0;
                }
            }
        }

        void golomb(long value, int k) {
            // This is Exp-Golomb of order k. For example, with value 20 and k = 3: q = 3 and ones
            // = 1, so the writes are "0", then "11", then the low bits "100".
            long q = (value >> k) + 1;
            int ones = 63 - Long.numberOfLeadingZeros(q);
            write(0, ones);
            write(q, ones + 1);
            write(value & ((1L << k) - 1), k);
        }

        byte[] toBytes() {
            // A partial last byte is filled out with zero bits.
            if (used > 0) write(0, 8 - used);
            return out.toByteArray();
        }
    }

    private static final class Reader {
        private final byte[] data;
        private int bit;

        Reader(byte[] data, int byteOffset) {
            this.data = data;
            this.bit = byteOffset * 8;
        }

        /** Reading past the end throws. */
        int read(int count) {
            int value = 0;
            for (int i = 0; i < count; i++) {
                if (bit >= data.length * 8) throw new IllegalArgumentException("Truncated drawing");
                // Bit 0 of the stream is the top bit of its byte, which matches the order Bits
                // writes in.
                value = (value << 1) | ((data[bit >> 3] >> (7 - (bit & 7))) & 1);
                bit++;
            }
            return value;
        }

        long golomb(int k) {
            int ones = 0;
            while (read(1) == 0) {
                // Capping the zero prefix at 30 keeps the rebuilt q and the shift below within
                // range.
                if (++ones > 30) throw new IllegalArgumentException("Bad number");
            }
            long q = 1;
            for (int i = 0; i < ones; i++) q = (q << 1) | read(1);
            q -= 1;
            // Reading "011100" back with k = 3: one zero, then q = 0b11 = 3, minus one gives 2,
            // and (2 << 3) | 4 = 20.
            return (q << k) | read(k);
        }
    }
}
