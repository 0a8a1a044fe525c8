/*
 * Keeps strokes or contact entries behind one read-only list, and has one constructor for each
 * kind. parse reads a short text card into contact entries and returns null on any mismatch.
 * encode and decode round-trip the stroke form: a version byte, a length-prefixed UTF-8 caption,
 * then a bit stream written by BitWriter and read by Attachment. smoothOutline and cubicPoint
 * expand a stroke's grid points into a denser float polyline.
 */
package app.attachment;

import app.bits.BitWriter;
import app.contact.ContactEntry;
import app.util.MathUtil;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

/**
 * A titled list of entries: either the strokes of a small drawing on a 128x128 grid,
 * or the numbers of a shared contact card.
 */
public final class Sketch {
    /**
     * These limits are enforced by the stroke constructor and by decode. The 200-byte caption cap
     * also keeps the length within the single byte that encode writes.
     */
    public static final int MAX_STROKES = 2000;
    public static final int MAX_POINTS = 20000;
    public static final int MAX_CAPTION_BYTES = 200;
    private static final int VERSION = 1;

    public final List entries;
    public final String title;

    public Sketch(ArrayList<Stroke> entries, String title) {
        if (entries.size() > MAX_STROKES) {
            throw new IllegalArgumentException("Too many strokes");
        }
        if (title.getBytes(StandardCharsets.UTF_8).length > MAX_CAPTION_BYTES) {
            throw new IllegalArgumentException("Caption too long");
        }
        // Copying before wrapping means later changes to the caller's list do not reach the
        // sketch.
        this.entries = Collections.unmodifiableList(new ArrayList<>(entries));
        this.title = title;
    }

    /**
     * Accepts at most 400 chars. The first line is the ☎ sign, an optional U+FE0F, a space and a
     * 1..80 char name. It is followed by one to three lines of "number" or "number · label". Any
     * deviation returns null rather than throwing.
     */
    public static Sketch parse(String text) {
        if (text == null || text.length() > 400) {
            return null;
        }
        text = text.replace("\r\n", "\n").trim();
        if (!text.startsWith("☎")) {
            return null;
        }

        // Limit -1 keeps empty pieces, so an empty inner line fails isPhoneNumber and rejects the
        // card.
        String[] lines = text.split("\n", -1);
        if (lines.length < 2 || lines.length > 4) {
            return null;
        }

        String name = lines[0].substring(1);
        if (!name.isEmpty() && name.charAt(0) == '\uFE0F')
            name = name.substring(1);
        if (name.isEmpty() || name.charAt(0) != ' ')
            return null;
        name = name.trim();
        if (name.isEmpty() || name.length() > 80)
            return null;

        var entries = new ArrayList<ContactEntry>();
        for (int i = 1; i < lines.length; i++) {
            String line = lines[i].trim();
            int split  = line.indexOf(" · ");

            String number = (split < 0 ? line : line.substring(0, split)).trim();
            // When the separator is present, the trimmed label must be 1..30 chars.
            String label  = split < 0 ? null : line.substring(split + " · ".length()).trim();
            if (!isPhoneNumber(number) || label != null
                    && (label.isEmpty() || label.length() > 30))
                return null;

            entries.add(new ContactEntry(number, label));
        }

        return new Sketch(name, entries);
    }

    /**
     * Allows digits, spaces and - ( ) . /, with + only as the first char. The number needs 3..15
     * digits within 30 chars. Example: "12-34" passes, but "+12" fails with only two digits.
     */
    public static boolean isPhoneNumber(String s) {
        if (s.isEmpty() || s.length() > 30) return false;
        int digits = 0;
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            
            if (c >= '0' && c <= '9') {
                digits++;
            } else if (!(c == '+' && i == 0) && c != ' ' && c != '-' && c != '(' && c != ')' && c != '.' && c != '/') {
                return false;
            }
        }
        
        return digits >= 3 && digits <= 15;
    }

    /**
     * Null becomes an empty string, and line breaks become spaces, so the result is a single line.
     */
    public static String flatten(String s) {
        return s == null ? "" : s.replace('\r', ' ').replace('\n', ' ').trim();
    }

    /**
     * Unlike the stroke constructor, this does no count or caption checks; a null entry throws
     * NullPointerException.
     */
    public Sketch(String name, ArrayList<ContactEntry> list) {
        this.title    = name;
        var copy = new ArrayList<ContactEntry>(list.size());
        for (var entry : list) {
            copy.add(Objects.requireNonNull(entry));
        }
        this.entries = Collections.unmodifiableList(copy);
    }

    /**
     * Needs at least one entry. With three entries it yields the first number, " · " and "2 more".
     */
    public String summary(){
        var first = (ContactEntry) entries.get(0);
        return entries.size() == 1? first.format() : first.number + " · " + (entries.size()-1) + " more";
    }

    /**
     * Only stroke sketches encode, since each entry is cast to Stroke; coordinates must fit 7
     * bits. Each stroke writes a 1 bit, a 2-bit colour, a closed bit, the point count minus one in
     * gamma code, the 7-bit start x and y, then zigzag deltas. A final 0 bit ends the list.
     */
    public byte[] encode() {
        byte[] captionBytes = title.getBytes(StandardCharsets.UTF_8);
        var body = new BitWriter();
        for (var os = entries; ;) {
            for (var each : (List<Stroke>) os) {
                body.writeBits(1, 1);

                var ys      = (each).ys;
                var xs      = (each).xs;
                body.writeBits(2, (each).colour);
                body.writeBits(1, (each).closed? 1 : 0);
                body.writeGamma(0, xs.length - 1);
                body.writeBits(7, xs[0]);
                body.writeBits(7, ys[0]);

                // deltas are zigzag-mapped to non-negative values
                for (int i = 1; i < xs.length; i++) {
                    int xstep = xs[i] - xs[i - 1];
                    // Zigzag maps 0, -1, 1, -2 to 0, 1, 2, 3, matching zigzagDecode.
                    body.writeGamma(3, xstep >= 0? 2L * xstep : -2L * xstep - 1);
                    int ystep = ys[i] - ys[i - 1];
                    body.writeGamma(3, ystep >= 0? 2L * ystep : -2L * ystep - 1);
                }
            }
            break;
        }
        body.writeBits(1, 0);
        var out = new ByteArrayOutputStream();
        out.write(VERSION);
        out.write(captionBytes.length);
        out.write(captionBytes, 0, captionBytes.length);
        // pad the last partial byte with zero bits
        var bits = (body).pendingBits;
        if (bits > 0) {
            body.writeBits(8 - bits, 0);
        }

        var stream = (body).stream;

        var streamBytes = stream.toByteArray();
        out.write(streamBytes, 0, streamBytes.length);

        return out.toByteArray();
    }

    /**
     * Throws IllegalArgumentException for a buffer under 3 bytes, an unknown version, a caption
     * leaving no bit-stream byte, or exceeded limits.
     */
    public static Sketch decode(byte[] bytes) {
        if (bytes.length < 3) {
            throw new IllegalArgumentException("Too short");
        }
        int version = bytes[0] & 0xFF;
        if (version != VERSION) {
            throw new IllegalArgumentException("Unknown drawing version");
        }
        int captionLen = bytes[1] & 0xFF;
        if (captionLen > Sketch.MAX_CAPTION_BYTES || 2 + captionLen >= bytes.length) {
            throw new IllegalArgumentException("Bad caption");
        }
        var title = new String(bytes, 2, captionLen, StandardCharsets.UTF_8);
        var reader = new Attachment(2 + captionLen, bytes);

        ArrayList<Stroke> strokes = new ArrayList<>();
        int totalPoints = 0;
        // The stroke and point limits are checked before arrays are allocated, so a large encoded
        // length cannot force a huge allocation. Comparing against MAX_POINTS - totalPoints keeps
        // the sum from overflowing.
        while (reader.readBits(1) == 1) {
            if (strokes.size() == Sketch.MAX_STROKES) throw new IllegalArgumentException("Too many strokes");
            int colour = reader.readBits(2);
            boolean closed = reader.readBits(1) == 1;
            long length = 1 + reader.readGamma(0);
            if (length > Sketch.MAX_POINTS - totalPoints) throw new IllegalArgumentException("Too many points");
            totalPoints += (int) length;

            var xs = new int[(int) length];
            var ys = new int[(int) length];
            xs[0] = reader.readBits(7);
            ys[0] = reader.readBits(7);

            for (int i = 1; i < length; i++){
                xs[i] = xs[i - 1] + zigzagDecode(reader.readGamma(3));
                ys[i] = ys[i - 1] + zigzagDecode(reader.readGamma(3));
            }
            strokes.add(new Stroke(colour, closed, xs, ys));
        }

        return new Sketch(strokes, title);
    }

    /**
     * Values above 256 are rejected, which limits a step to -128..128. Example: 3 decodes to -2,
     * and 4 decodes to 2.
     */
    public static int zigzagDecode(long value) {
        if (value > 256) throw new IllegalArgumentException("Step too big");
        return (int) ((value & 1) != 0 ? -(value + 1) / 2 : value / 2);
    }

    /**
     * Fewer than 3 points come back as interleaved x,y. Otherwise each segment gets 8 samples at
     * t=0, 1/8 .. 7/8, and the final point is appended. Clamped indices let the first and last
     * points stand in for missing neighbours. Example: 3 points give 17 points, or 34 floats.
     */
    public static float[] smoothOutline(Stroke str) {
        int[] xs = str.xs;
        int[] ys = str.ys;
        int n = xs.length;
        if (n < 3) {
            var f = new float[n * 2];
            for (int i = 0; i < n; i++) {
                f[2 * i] = xs[i];
                f[2 * i + 1] = ys[i];
            }

            return f;
        }

        int samples = 8;
        var out = new float[((n - 1) * samples + 1) * 2];
        int j = 0;
        for (int i = 0; i < n - 1; i++) {
            int i0 = Math.max(0, i - 1);
            int i1 = i;
            int i2 = i + 1;
            int i3 = Math.min(n - 1, i + 2);
            for (int k = 0; k < samples; k++) {
                float t = (float) k / samples;
                out[j++] = cubicPoint(xs[i0], xs[i1], xs[i2], xs[i3], t);
                out[j++] = cubicPoint(ys[i0], ys[i1], ys[i2], ys[i3], t);
            }
        }
        out[j++] = xs[n - 1];
        out[j++] = ys[n - 1];

        return out;
    }

    // Catmull-Rom interpolation between b and c
    public static float cubicPoint(float a, float b, float c, float d, float t) {
        float t2 = t * t;
        float t3 = t2 * t;
        // The t³ and t² coefficients follow the Catmull-Rom form; MathUtil.diffMulAdd builds the
        // remaining terms from c, a, t and 2b, and the sum is halved.
        return ((b * 3f - a - c * 3f + d) * t3 + ((4f * c + (2f * a - 5f * b) - d) * t2 + MathUtil.diffMulAdd(c, a, t, b * 2f))) * 0.5f;
    }
}
