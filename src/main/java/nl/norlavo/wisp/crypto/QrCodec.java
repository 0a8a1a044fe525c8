package nl.norlavo.wisp.crypto;

import app.math.WispHandshake;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

/**
 * Safety-number QR formats and a small reassembler for animated transfers.
 */
public final class QrCodec {
    /**
     * Full single-frame codes start with this. Parts use PART_PREFIX, which fromOtherVersion does
     * not match because M is not a digit.
     */
    static final String PREFIX = "WISP1:";
    static final String PART_PREFIX = "WISPM:";

    /** Number of parts produced for a split transfer. */
    public static final int PARTS = 4;

    private QrCodec() {
    }

    /** Encodes a complete single-frame payload. */
    public static String encode(byte[] payload) {
        return PREFIX + Base45.encode(payload);
    }

    /** True for codes of an unknown format: WISP<digit><digit>... but not WISP1. */
    public static boolean fromOtherVersion(String text) {
        // Matches WISP0:, WISP2: to WISP9: and any version of two or more digits such as WISP10:.
        // This lets a newer code be told apart from text that simply does not match.
        return text != null && (text.matches("WISP[02-9]:.*") || text.matches("WISP\\d{2,}:.*"));
    }

    /** Decodes a complete payload or returns null if it does not match. */
    public static byte[] decode(String text) {
        if (text == null || !text.startsWith(PREFIX)) {
            return null;
        }
        try {
            // A Base45 error gives null, the same result as a wrong prefix.
            return Base45.decode(text.substring(PREFIX.length()));
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    /**
     * Splits a message into animated-QR parts:
     * WISPM:<hashprefix><index><total>:<base45>.  Parts can be scanned in any order.
     */
    public static List<String> encodeParts(byte[] payload, int parts) {
        // Index and total are each written as a single digit, which limits a transfer to 2 to 9
        // parts.
        if (parts < 2 || parts > 9) {
            throw new IllegalArgumentException("2-9 parts");
        }
        byte[] hash = WispHandshake.sha256(payload);
        // The transfer id is the first two SHA-256 bytes as four uppercase hex digits. message()
        // recomputes it to check the reassembled payload.
        String id = String.format(Locale.ROOT, "%02X%02X", hash[0] & 0xff, hash[1] & 0xff);
        // Ceiling division. Example: 10 bytes in 4 parts gives chunks of 3, 3, 3 and 1. A short
        // payload can leave trailing parts empty. They are still emitted, so a transfer always has
        // exactly parts entries.
        int chunkSize = (payload.length + parts - 1) / parts;
        List<String> result = new ArrayList<>(parts);
        for (int i = 0; i < parts; i++) {
            int from = Math.min(payload.length, i * chunkSize);
            int to = Math.min(payload.length, from + chunkSize);
            byte[] slice = Arrays.copyOfRange(payload, from, to);
            // The index is one-based in the text and zero-based in Part.
            result.add(PART_PREFIX + id + (i + 1) + parts + ":" + Base45.encode(slice));
        }
        return result;
    }

    /** A parsed transfer part. */
    public static final class Part {
        public final String id;
        public final int index;
        public final int total;
        final byte[] data;

        Part(String id, int index, int total, byte[] data) {
            this.id = id;
            this.index = index;
            this.total = total;
            this.data = data;
        }
    }

    /** Parses WISPM, returns null otherwise. */
    public static Part parsePart(String text) {
        // 13 characters is the shortest valid part: 6 for the prefix, 4 for the id, then index,
        // total and the colon, followed by an empty Base45 body.
        if (text == null || !text.startsWith(PART_PREFIX) || text.length() < PART_PREFIX.length() + 7) {
            return null;
        }
        String id = text.substring(PART_PREFIX.length(), PART_PREFIX.length() + 4);
        if (!id.matches("[0-9A-F]{4}")) {
            return null;
        }
        // The digits 1 to 9 map to index 0 to 8.
        int index = text.charAt(PART_PREFIX.length() + 4) - '1';
        int total = text.charAt(PART_PREFIX.length() + 5) - '0';
        if (index < 0 || index > 8 || total < 2 || total > 9 || index >= total
                || text.charAt(PART_PREFIX.length() + 6) != ':') {
            return null;
        }
        try {
            byte[] data = Base45.decode(text.substring(PART_PREFIX.length() + 7));
            return new Part(id, index, total, data);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    /** Collects parts (possibly out of order, including repeats) of one transfer. */
    public static final class Assembler {
        private String id;
        private Part[] parts;

        /**
         * Adds a part. Returns false if it belongs to another transfer than the
         * parts collected so far, which are then dropped.
         */
        public boolean add(Part part) {
            // Same transfer: a repeated part just overwrites its own slot.
            if (parts != null && part.id.equals(id) && part.total == parts.length) {
                parts[part.index] = part;
                return true;
            }
            // A different id or total starts a new transfer. The result is true only if nothing
            // had been collected before.
            boolean first = parts == null;
            id = part.id;
            parts = new Part[part.total];
            parts[part.index] = part;
            return first;
        }

        public int have() {
            if (parts == null) {
                return 0;
            }
            int count = 0;
            for (Part part : parts) {
                if (part != null) {
                    count++;
                }
            }
            return count;
        }

        public int total() {
            return parts == null ? 0 : parts.length;
        }

        /** The complete message, or null if parts are missing or the hash does not match. */
        public byte[] message() {
            if (parts == null || have() < parts.length) {
                return null;
            }
            int length = 0;
            // Parts are joined in index order, whatever order they arrived in.
            for (Part part : parts) {
                length += part.data.length;
            }
            byte[] message = new byte[length];
            int offset = 0;
            for (Part part : parts) {
                System.arraycopy(part.data, 0, message, offset, part.data.length);
                offset += part.data.length;
            }
            byte[] hash = WispHandshake.sha256(message);
            String check = String.format(Locale.ROOT, "%02X%02X", hash[0] & 0xff, hash[1] & 0xff);
            // Only the four-digit id from encodeParts is compared.
            return check.equals(id) ? message : null;
        }
    }
}
