package nl.norlavo.wisp.delivery;

/**
 * Progress of one multi-frame set of setup texts: which frames were sent,
 * which arrived and which failed, plus the status line it allows.
 */
public final class SetupProgress {
    /** Which setup the texts carry — what the status line is allowed to claim. */
    public static final int REQUEST = 1;
    public static final int ANSWER = 2;
    /** How long after starting an unfinished answer still shows its status line. */
    public static final long ANSWER_SHOWN_MS = 30 * 60_000;

    public final int what;
    public final int messageId;
    public final int total;
    public final long startedAt;

    /**
     * Bits are frame indexes 0..total-1. Serialization keeps only the first 64 bits of each set.
     */
    private final java.util.BitSet sent = new java.util.BitSet();
    private final java.util.BitSet arrived = new java.util.BitSet();
    private final java.util.BitSet failed = new java.util.BitSet();

    public SetupProgress(int what, int messageId, int total, long startedAt) {
        this.what = what;
        this.messageId = messageId;
        this.total = total;
        this.startedAt = startedAt;
    }

    /**
     * From the setup texts of one outgoing message and its type (2 is a
     * request, 3 an answer). Null for other types, no texts, or when the
     * first text isn't a multi-frame frame.
     */
    public static SetupProgress start(java.util.List<String> bodies, int type, long now) {
        if (bodies.isEmpty()) return null;
        if (type != 2 && type != 3) return null;
        nl.norlavo.wisp.crypto.Frames.Frame first = nl.norlavo.wisp.crypto.Frames.parse(bodies.get(0));
        if (first == null || !first.multipart) return null;
        // Message type 2 maps to REQUEST and 3 to ANSWER. The other types were already turned away
        // above.
        return new SetupProgress(type == 2 ? REQUEST : ANSWER,
                first.messageId, first.total, now);
    }

    public enum Line { REQUEST_SENDING, REQUEST_ARRIVED, ANSWER_SENDING }

    /**
     * The status line for this set, or null when none should be shown: a
     * request only shows one while it is unanswered here, an answer only
     * while incomplete and within {@link #ANSWER_SHOWN_MS} of starting.
     */
    public Line line(boolean requestUnansweredHere, long now) {
        if (what == REQUEST) {
            if (!requestUnansweredHere) return null;
            return complete() ? Line.REQUEST_ARRIVED : Line.REQUEST_SENDING;
        }
        if (complete()) return null;
        // The comparison is strict. With startedAt 0 the line still shows at now 1_800_000 and is
        // gone at 1_800_001.
        if (now - startedAt > ANSWER_SHOWN_MS) return null;
        return Line.ANSWER_SENDING;
    }

    /** Whether anything arrived yet, or every frame was sent. */
    public boolean showArrived() { return arrivedCount() > 0 || sentCount() == total; }

    public void sent(int index) { if (index >= 0 && index < total) sent.set(index); }
    public void arrived(int index) {
        if (index < 0 || index >= total) return;
        // An arrival means the frame was sent, and it overrides any earlier failure report.
        sent.set(index);
        arrived.set(index);
        failed.clear(index);
    }
    /** A reported failure, unless the frame already arrived. */
    public void failed(int index) {
        // A failure reported after the frame arrived is ignored, so arrived and failed never
        // overlap through these calls.
        if (index >= 0 && index < total && !arrived.get(index)) failed.set(index);
    }

    public int sentCount() { return sent.cardinality(); }
    public int arrivedCount() { return arrived.cardinality(); }
    public int failedCount() { return failed.cardinality(); }
    /**
     * Arrivals are counted against the expected total, so only frames 0..total-1 can count.
     */
    public boolean complete() { return arrivedCount() == total; }

    /** what|messageId|total|startedAt|sent|arrived|failed — total is 1..64. */
    public String serialize() {
        // Bit sets are written as hex words. For example, frames 0 and 2 arrived gives "5".
        return what + "|" + messageId + "|" + total + "|" + startedAt
                + "|" + bits(sent) + "|" + bits(arrived) + "|" + bits(failed);
    }

    public static SetupProgress parse(String raw) {
        if (raw == null) return null;
        // Limit -1 keeps trailing empty fields, so the count check sees them and an empty number
        // fails to parse.
        String[] f = raw.split("\\|", -1);
        if (f.length != 7) return null;
        try {
            SetupProgress p = new SetupProgress(Integer.parseInt(f[0]), Integer.parseInt(f[1]),
                    Integer.parseInt(f[2]), Long.parseLong(f[3]));
            p.sent.or(java.util.BitSet.valueOf(new long[]{Long.parseUnsignedLong(f[4], 16)}));
            p.arrived.or(java.util.BitSet.valueOf(new long[]{Long.parseUnsignedLong(f[5], 16)}));
            p.failed.or(java.util.BitSet.valueOf(new long[]{Long.parseUnsignedLong(f[6], 16)}));
            // Total is checked after the bit fields are parsed. A bad number or an out-of-range
            // total both give null.
            if (p.total <= 0 || p.total > 64) return null;
            return p;
        } catch (NumberFormatException e) {
            return null;
        }
    }

    private static String bits(java.util.BitSet b) {
        long[] words = b.toLongArray();
        // An empty set writes "0". Only the first word is kept, which holds indexes 0..63.
        return Long.toHexString(words.length == 0 ? 0 : words[0]);
    }
}
