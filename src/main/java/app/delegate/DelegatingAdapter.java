/*
 * Holds a delegate tagged by an integer kind and, for a fleet of ship segments, parses, validates,
 * formats and encodes a placement on a 10 by 10 board where cell = row * 10 + column. The list
 * constructor sorts the segments into a read-only copy. The fleet methods read that copy back by
 * casting delegate to a List of Segment, so a delegate that is not a List makes them throw
 * ClassCastException.
 */
package app.delegate;

import app.game.BattleUtils;
import app.game.Segment;

import app.session.IntKeyExtractor;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Objects;

public final class DelegatingAdapter {
    /** Which delegate this instance carries: 12 a fleet of ship segments, 28 a message store. */
    public final int kind;
    public Object delegate;

    public DelegatingAdapter(int kind) {
        this.kind = kind;
    }

    public DelegatingAdapter(int kind, Object delegate) {
        this.kind = kind;
        this.delegate = delegate;
    }

    public DelegatingAdapter(ArrayList<Segment> ships) {
        kind = 12;

        // Sorting a copy leaves the caller's list in its own order.
        List<Segment> list = new ArrayList<>(ships);
        list.sort(Comparator.comparingInt(new IntKeyExtractor(4))
                .thenComparingInt(new IntKeyExtractor(5)));
        // sorted read-only copy; null elements are rejected
        List<Segment> copy = new ArrayList<>(list.size());
        for (Segment segment : list) {
            copy.add(Objects.requireNonNull(segment));
        }
        delegate = Collections.unmodifiableList(copy);
    }

    // ===== Battleship logic =====

    public boolean isValid() {
        List<Segment> s = (List<Segment>) delegate;
        // Sizes are compared as sorted multisets, and SHIP_SIZES is cloned so sorting leaves the
        // shared constant untouched.
        int[] sizes = s.stream().mapToInt(new IntKeyExtractor(3)).sorted().toArray();
        int[] expected = BattleUtils.SHIP_SIZES.clone();
        Arrays.sort(expected);
        if (!Arrays.equals(sizes, expected)) {
            return false;
        }
        // owner gives each cell's segment index, or -1 when empty; a cell claimed twice means the
        // ships overlap.
        int[] owner = new int[100];
        Arrays.fill(owner, -1);
        for (int i = 0; i < s.size(); i++) {
            Segment seg = s.get(i);
            if (!seg.fits()) {
                return false;
            }
            for (int cell : seg.cells()) {
                if (owner[cell] >= 0) {
                    return false;
                }
                owner[cell] = i;
            }
        }
        // Different ships may not touch, even diagonally, so ships on cells 0 and 11 fail here;
        // off-board neighbours are skipped so edge cells do not wrap to the next row.
        for (int cell = 0; cell < 100; cell++) {
            if (owner[cell] < 0) {
                continue;
            }
            int x = cell % 10;
            int y = cell / 10;
            for (int dy = -1; dy <= 1; dy++) {
                for (int dx = -1; dx <= 1; dx++) {
                    int nx = x + dx;
                    int ny = y + dy;
                    if (nx < 0 || nx >= 10 || ny < 0 || ny >= 10) {
                        continue;
                    }
                    int neighbor = owner[ny * 10 + nx];
                    if (neighbor >= 0 && neighbor != owner[cell]) {
                        return false;
                    }
                }
            }
        }
        return true;
    }

    public String rangesToString() {
        List<Segment> s = (List<Segment>) delegate;
        StringBuilder sb = new StringBuilder();
        for (Segment seg : s) {
            int[] cells = seg.cells();
            // An empty fleet gives an empty string.
            if (sb.length() > 0) sb.append(' ');
            sb.append(BattleUtils.coordinateName(cells[0]))
              .append('-')
              .append(BattleUtils.coordinateName(cells[cells.length - 1]));
        }
        return sb.toString();
    }

    public static DelegatingAdapter parseRanges(String s) {
        if (s == null) {
            return null;
        }
        ArrayList<Segment> segments = new ArrayList<>();
        // Blank input yields one empty token without a dash, so it returns null.
        for (String token : s.trim().split("\\s+")) {
            String[] ends = token.split("-");
            if (ends.length != 2) {
                return null;
            }
            int a = BattleUtils.parseCoordinate(ends[0]);
            int b = BattleUtils.parseCoordinate(ends[1]);
            if (a < 0 || b < 0) {
                return null;
            }
            // Ends may come in either order. Cells 3 and 33 form a vertical range of length
            // (33-3)/10+1 = 4, cells 12 and 15 a horizontal one of length 4, and a single cell
            // counts as vertical.
            int start = Math.min(a, b);
            int end = Math.max(a, b);
            boolean sameColumn = start % 10 == end % 10;
            if (!sameColumn && start / 10 != end / 10) {
                return null;
            }
            segments.add(new Segment(sameColumn ? (end - start) / 10 + 1 : end - start + 1, start, sameColumn));
        }
        DelegatingAdapter candidate = new DelegatingAdapter(segments);
        // These values from the sorted fleet must equal SHIP_SIZES in its stored order.
        if (!Arrays.equals(((List<Segment>) candidate.delegate).stream().mapToInt(new IntKeyExtractor(2)).toArray(), BattleUtils.SHIP_SIZES)) {
            return null;
        }
        return candidate;
    }

    // one byte per segment: start cell times two, plus one when vertical
    public byte[] toBytes() {
        List<Segment> positions = (List<Segment>) delegate;
        byte[] protocol = new byte[positions.size()];
        for (int i = 0; i < protocol.length; i++) {
            Segment placement = positions.get(i);
            // Starts of 64 or more overflow to negative bytes: start 70 vertical gives 141, stored
            // as -115.
            protocol[i] = (byte) (2 * placement.start + (placement.vertical ? 1 : 0));
        }
        return protocol;
    }

}
