package nl.norlavo.wisp.nearby;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Transfer of a payload in fixed 64-byte pieces: the sender cuts the payload into data
 * pieces, the receiver answers with status pieces whose bitmap names what arrived, and
 * the sender repeats whatever is still missing.
 */
public final class SoundTransfer {

    /** The largest payload that still fits in 255 pieces behind a 2-byte length. */
    public static final int MAX_PAYLOAD = 14533;
    /** Size of every piece on the wire. */
    public static final int PIECE = 64;

    /** A piece is [kind, id_hi, id_lo, index, total, payload(57), check(2)]. */
    static final int HEADER = 5;
    static final int DATA = PIECE - HEADER - 2;

    static final int DATA_KIND = 0xB0;
    static final int STATUS_KIND = 0xC0;

    private SoundTransfer() {}

    /** A parsed piece: either data or a status bitmap. */
    public static final class Piece {
        public final boolean status;
        public final int id;
        public final int index;
        public final int total;
        /** The whole 64 bytes: header, then data or bitmap, then the check. */
        final byte[] bytes;

        private Piece(boolean status, int id, int index, int total, byte[] bytes) {
            this.status = status;
            this.id = id;
            this.index = index;
            this.total = total;
            this.bytes = bytes;
        }

        /** In a status piece, whether piece {@code i} arrived. */
        public boolean has(int i) {
            return (bytes[HEADER + i / 8] & (0x80 >> (i % 8))) != 0;
        }

        /** A status piece stating that nothing further is missing. */
        public boolean complete() {
            for (int i = 0; i < total; i++) {
                if (!has(i)) return false;
            }
            return true;
        }
    }

    /** Parses and integrity-checks a received piece; null for anything that isn't one. */
    public static Piece parse(byte[] p) {
        if (p == null || p.length != PIECE) return null;
        byte[] check = check(p);
        if (p[62] != check[0] || p[63] != check[1]) return null;
        int kind = p[0] & 0xFF;
        int id = (p[1] & 0xFF) << 8 | p[2] & 0xFF;
        int index = p[3] & 0xFF;
        int total = p[4] & 0xFF;
        if (total == 0) return null;
        if (kind == DATA_KIND && index < total) return new Piece(false, id, index, total, p);
        if (kind == STATUS_KIND && index <= total) return new Piece(true, id, index, total, p);
        return null;
    }

    private static void seal(byte[] p) {
        byte[] check = check(p);
        p[62] = check[0];
        p[63] = check[1];
    }

    /** A 16-bit integrity check: the first two bytes of SHA-256 over the first 62 bytes. */
    private static byte[] check(byte[] p) {
        return Arrays.copyOf(sha(Arrays.copyOf(p, PIECE - 2)), 2);
    }

    /** A 16-bit transfer id taken from the SHA-256 of the framed payload. */
    private static int id(byte[] framed) {
        byte[] h = sha(framed);
        return (h[0] & 0xFF) << 8 | h[1] & 0xFF;
    }

    private static byte[] sha(byte[] data) {
        try {
            return MessageDigest.getInstance("SHA-256").digest(data);
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The sender side: the payload cut into pieces, and what the receiver confirmed. */
    public static final class Outgoing {
        public final int id;
        private final List<byte[]> pieces = new ArrayList<>();
        private final boolean[] confirmed;

        public Outgoing(byte[] payload) {
            if (payload.length > MAX_PAYLOAD) throw new IllegalArgumentException("too long for sound");
            byte[] framed = new byte[payload.length + 2];
            framed[0] = (byte) (payload.length >> 8);
            framed[1] = (byte) payload.length;
            System.arraycopy(payload, 0, framed, 2, payload.length);
            id = SoundTransfer.id(framed);
            int total = (framed.length + DATA - 1) / DATA;
            for (int i = 0; i < total; i++) {
                byte[] p = new byte[PIECE];
                p[0] = (byte) DATA_KIND;
                p[1] = (byte) (id >> 8);
                p[2] = (byte) id;
                p[3] = (byte) i;
                p[4] = (byte) total;
                System.arraycopy(framed, i * DATA, p, HEADER,
                        Math.min(DATA, framed.length - i * DATA));
                seal(p);
                pieces.add(p);
            }
            confirmed = new boolean[total];
        }

        public int total() {
            return pieces.size();
        }

        /** What the receiver has not confirmed yet, in order. */
        public List<byte[]> missing() {
            List<byte[]> out = new ArrayList<>();
            for (int i = 0; i < pieces.size(); i++) {
                if (!confirmed[i]) out.add(pieces.get(i));
            }
            return out;
        }

        public boolean confirm(Piece status) {
            if (status == null || !status.status || status.id != id
                    || status.total != pieces.size()) return false;
            for (int i = 0; i < confirmed.length; i++) {
                if (status.has(i)) confirmed[i] = true;
            }
            return true;
        }

        public int confirmedCount() {
            int n = 0;
            for (boolean b : confirmed) if (b) n++;
            return n;
        }

        public boolean done() {
            return confirmedCount() == pieces.size();
        }
    }

    /** The receiver side: pieces as they land, the payload when all are here. */
    public static final class Incoming {
        private final Map<Integer, byte[][]> transfers = new HashMap<>();
        private int lastId = -1;
        private byte[] payload;
        private int payloadId = -1;

        public boolean add(Piece piece) {
            if (piece == null || piece.status || payload != null) return false;
            byte[][] pieces = transfers.computeIfAbsent(piece.id,
                    id -> new byte[piece.total][]);
            if (pieces.length != piece.total || pieces[piece.index] != null) return false;
            pieces[piece.index] = Arrays.copyOfRange(piece.bytes, HEADER, PIECE - 2);
            lastId = piece.id;
            for (byte[] p : pieces) {
                if (p == null) return true;
            }
            byte[] framed = new byte[pieces.length * DATA];
            for (int i = 0; i < pieces.length; i++) {
                System.arraycopy(pieces[i], 0, framed, i * DATA, DATA);
            }
            int length = (framed[0] & 0xFF) << 8 | framed[1] & 0xFF;
            int needed = length + 2;
            // A length beyond the received bytes or an id mismatch discards the transfer.
            if (needed > framed.length
                    || SoundTransfer.id(Arrays.copyOf(framed, needed)) != piece.id) {
                transfers.remove(piece.id);
                return true;
            }
            payload = Arrays.copyOfRange(framed, 2, needed);
            payloadId = piece.id;
            return true;
        }

        public int id() {
            return payloadId;
        }

        public byte[] payload() {
            return payload;
        }

        /** How far along the current (or last) transfer is. */
        public int[] progress() {
            int id = payload != null ? payloadId : lastId;
            byte[][] pieces = transfers.get(id);
            if (pieces == null) return new int[]{0, 0};
            int n = 0;
            for (byte[] p : pieces) if (p != null) n++;
            return new int[]{n, pieces.length};
        }

        /** The status bitmap to send back, or null when no transfer is known. */
        public byte[] status() {
            int id = payload != null ? payloadId : lastId;
            byte[][] pieces = transfers.get(id);
            if (pieces == null) return null;
            byte[] p = new byte[PIECE];
            p[0] = (byte) STATUS_KIND;
            p[1] = (byte) (id >> 8);
            p[2] = (byte) id;
            int n = 0;
            for (int i = 0; i < pieces.length; i++) {
                if (pieces[i] != null) {
                    p[HEADER + i / 8] |= (byte) (0x80 >> (i % 8));
                    n++;
                }
            }
            p[3] = (byte) n;
            p[4] = (byte) pieces.length;
            seal(p);
            return p;
        }
    }
}
