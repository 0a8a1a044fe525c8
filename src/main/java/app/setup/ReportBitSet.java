package app.setup;

import java.util.BitSet;
import java.util.List;

import nl.norlavo.wisp.crypto.Frames;

/**
 * Progress of one setup message sent in several texts: which pieces the network took, which
 * arrived, which of those the receiver confirmed, and which failed.
 */
public final class ReportBitSet {
    /** The message id of the texts. */
    public final int setupId;
    public final int pieceCount;
    /** The frame type: 2 a request, 3 an answer. */
    public final int kind;
    public final long startedAt;
    public final BitSet sent = new BitSet();
    public final BitSet delivered = new BitSet();
    public final BitSet confirmed = new BitSet();
    public final BitSet failed = new BitSet();

    public ReportBitSet(int setupId, int pieceCount, int kind, long startedAt) {
        this.setupId = setupId;
        this.pieceCount = pieceCount;
        this.kind = kind;
        this.startedAt = startedAt;
    }

    /** From the texts of a request (2) or answer (3) in several pieces; null for anything else. */
    public static ReportBitSet start(List texts, int kind, long now) {
        if (texts.isEmpty() || (kind != 2 && kind != 3)) {
            return null;
        }
        Frames.Frame first = Frames.parse((String) texts.get(0));
        if (first == null || !first.multipart || first.total > 64) {
            return null;
        }
        return new ReportBitSet(first.messageId, first.total, kind, now);
    }

    /** setupId|pieceCount|kind|startedAt|sent|delivered|confirmed|failed, bit sets as hex words. */
    public String serialize() {
        return setupId + "|" + pieceCount + "|" + kind + "|" + startedAt + "|" + bits(sent) + "|" + bits(delivered)
                + "|" + bits(confirmed) + "|" + bits(failed);
    }

    public static ReportBitSet parse(String raw) {
        if (raw == null) {
            return null;
        }
        String[] f = raw.split("\\|", -1);
        if (f.length != 8) {
            return null;
        }
        try {
            ReportBitSet p = new ReportBitSet(Integer.parseInt(f[0]), Integer.parseInt(f[1]), Integer.parseInt(f[2]),
                    Long.parseLong(f[3]));
            p.sent.or(BitSet.valueOf(new long[]{Long.parseUnsignedLong(f[4], 16)}));
            p.delivered.or(BitSet.valueOf(new long[]{Long.parseUnsignedLong(f[5], 16)}));
            p.confirmed.or(BitSet.valueOf(new long[]{Long.parseUnsignedLong(f[6], 16)}));
            p.failed.or(BitSet.valueOf(new long[]{Long.parseUnsignedLong(f[7], 16)}));
            return p.pieceCount <= 0 || p.pieceCount > 64 ? null : p;
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /** Not all pieces reported delivered within 30 minutes of the start. */
    public boolean isExpired(long now) {
        return delivered.cardinality() < pieceCount && now - startedAt > 1800000L;
    }

    public static String bits(BitSet b) {
        long[] words = b.toLongArray();
        return Long.toHexString(words.length == 0 ? 0 : words[0]);
    }
}
