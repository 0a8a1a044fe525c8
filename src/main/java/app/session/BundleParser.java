/*
 * Scans a whitespace-separated text for tokens that start with #w and parses each one into a frame
 * through WireFrames. Frames of type 2 and 3 are grouped by a key built from the type and the
 * message id, and groups keep the order they were first seen in. A group is reassembled only when
 * every index from 0 to total-1 is present and all its frames agree on the total; an incomplete
 * group instead feeds the maxDistinct and bestLength progress fields. A complete type 3 group
 * becomes firstBlock, and a complete type 2 group sets hasMatch when its tag equals the expected
 * one, or otherwise becomes lastBlock.
 */
package app.session;

import nl.norlavo.wisp.crypto.Frames.Frame;
import app.math.WireFrames;
import app.math.WispHandshake;
import java.util.ArrayList;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;

/**
 * Collects the #w frames of a text, groups them by kind and tag and
 * joins each complete group's payloads in index order.
 */
public final class BundleParser {
    /**
     * Payload of the last complete type 3 group in iteration order, or null when there is none.
     */
    public Object firstBlock;
    /**
     * Largest count of distinct indexes found in any incomplete group; it starts at 0.
     */
    public int maxDistinct;
    public Object lastBlock;
    /**
     * Declared total of the incomplete group that last raised maxDistinct.
     */
    public int bestLength;
    public boolean hasMatch;
    /**
     * Set when a #w token fails to parse but WireFrames still recognises it as wire text.
     */
    public boolean hasError;

    public static BundleParser parseBundle(String body, byte[] expectedTag) {
        BundleParser result = new BundleParser();
        LinkedHashMap<Long, List<Frame>> payloads = new LinkedHashMap<>();

        // Leading whitespace yields an empty first token, which fails the prefix test and is
        // skipped.
        for (String token : body.split("\\s+")) {
            if (!token.startsWith("#w")) {
                continue;
            }
            Frame frame = WireFrames.parseFrame(token);
            if (frame == null) {
                if (WireFrames.isWireText(token)) {
                    result.hasError = true;
                }
                continue;
            }
            // Frames that declare a total below 1 are dropped before grouping, so a group's parts
            // array always has at least one slot.
            if (frame.total < 1) {
                continue;
            }
            if (frame.type == 2 || frame.type == 3) {
                // The type sits above bit 24 and only the low 24 bits of the message id are kept;
                // e.g. type 2 with id 0x1234567 gives 0x2000000 | 0x234567 = 0x2234567.
                long key = (long) frame.type << 24 | (long) (frame.messageId & 0xFFFFFF);
                payloads.computeIfAbsent(key, group -> new ArrayList<>()).add(frame);
            }
        }

        for (List<Frame> group : payloads.values()) {
            int payloadMax = WireFrames.singlePayloadMax;
            byte[] reassembled = null;
            // The labelled block lets any inconsistency abandon reassembly with reassembled still
            // null.
            assemble:
            if (!group.isEmpty()) {
                // The first frame's total sets the expected part count; a frame with a different
                // total or an index at or past that count aborts the group.
                int count = group.get(0).total;
                Frame[] parts = new Frame[count];
                for (Frame part : group) {
                    if (part.total != count || part.index >= count) {
                        break assemble;
                    }
                    // A frame whose index was already seen replaces the earlier one.
                    parts[part.index] = part;
                }
                int total = 0;
                // A gap aborts the group; e.g. count 3 with indexes 0 and 2 leaves parts[1] null.
                for (int i = 0; i < count; i++) {
                    if (parts[i] == null) {
                        break assemble;
                    }
                    total += parts[i].payload.length;
                }
                reassembled = new byte[total];
                int offset = 0;
                for (int i = 0; i < count; i++) {
                    byte[] piece = parts[i].payload;
                    System.arraycopy(piece, 0, reassembled, offset, piece.length);
                    offset += piece.length;
                }
            }
            // Distinct indexes are counted with IntKeyExtractor kind 0, and only a strictly larger
            // count replaces the best, so on a tie the earlier group is kept.
            if (reassembled == null) {
                int distinct = (int) group.stream()
                        .mapToInt(new IntKeyExtractor(0))
                        .distinct().count();
                if (distinct > result.maxDistinct) {
                    result.maxDistinct = distinct;
                    result.bestLength = group.get(0).total;
                }
                continue;
            }
            if (group.get(0).type == 3) {
                result.firstBlock = reassembled;
                continue;
            }
            byte[] label = WispHandshake.INIT_LABEL;
            // Bytes 2 through 33 form the 32-byte tag; a payload of at least 2 but fewer than 34
            // bytes is padded with zeros by copyOfRange.
            byte[] tag = Arrays.copyOfRange(reassembled, 2, 34);
            if (Arrays.equals(tag, expectedTag)) {
                result.hasMatch = true;
            } else {
                result.lastBlock = reassembled;
            }
        }
        return result;
    }
}
