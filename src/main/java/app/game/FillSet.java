/*
 * Works on a 9x9 grid stored as 81 cells, numbered row * 9 + column, with 0 for an empty cell.
 * Static tables built once list each row, column and box, each cell's 20 peers and each cell's
 * three groups. countSolutions and fillRandom search by backtracking over the grid they are given
 * and leave it as they found it on failure. solveLogically keeps a candidate bitmask per cell,
 * where bit d means digit d is still possible. It places digits through assign so that the cells
 * and masks stay in step.
 */
package app.game;

/** Sudoku grid helpers: unit tables, solution counting, random filling and logical solving. */
public final class FillSet {

    /**
     * Groups 0 to 8 are rows, 9 to 17 columns and 18 to 26 boxes, each listing its nine cells in
     * reading order.
     */
    public static final int[][] UNITS = new int[27][9];
    /**
     * Each cell has 20 peers: 8 in its row, 8 in its column and the 4 box cells outside both.
     */
    public static final int[][] PEERS = new int[81][20];
    /**
     * The row, column and box group numbers for each cell, using the UNITS numbering.
     */
    public static final int[][] CELL_UNITS = new int[81][3];

    static {

        for (int unit = 0; unit < 9; unit++) {

            for (int position = 0; position < 9; position++) {

                UNITS[unit][position] = unit * 9 + position;
                UNITS[unit + 9][position] = position * 9 + unit;
                // Box unit 4, position 0 gives (3 + 0) * 9 + 3 + 0 = 30, the top-left cell of the
                // centre box.
                UNITS[unit + 18][position] = (unit / 3 * 3 + position / 3) * 9 + unit % 3 * 3 + position % 3;

            }

        }

        for (int cell = 0; cell < 81; cell++) {

            // Cell 40 (row 4, column 4) maps to groups 4, 13 and 18 + 1 * 3 + 1 = 22, the centre
            // box.
            CELL_UNITS[cell] = new int[]{cell / 9, 9 + cell % 9, 18 + cell / 27 * 3 + cell % 9 / 3};

            int found = 0;

            for (int other = 0; other < 81; other++) {

                int row = cell / 9;
                int column = cell % 9;

                // other / 27 selects a band of three rows; together with column / 3 it tests
                // whether both cells share a box.
                if (other != cell
                        && (other / 9 == row || other % 9 == column
                        || other / 27 == row / 3 && other % 9 / 3 == column / 3)) {
                    PEERS[cell][found++] = other;
                }

            }

        }

    }

    public final int[] cells;
    public final int[] candidates;

    /**
     * Keeps the given arrays themselves, so later changes through either reference are seen by
     * both.
     */
    public FillSet(int[] cells, int[] candidates) {

        this.cells = cells;
        this.candidates = candidates;

    }

    /**
     * Looks only at the first length entries, which lets solveLogically search the filled prefix
     * of a scratch array.
     */
    public static boolean contains(int length, int digit, int[] cells) {

        for (int index = 0; index < length; index++) {

            if (cells[index] == digit) {
                return true;
            }

        }

        return false;

    }

    /**
     * Counts solutions, stopping once the count reaches limit, so a limit of 2 is enough to tell a
     * unique puzzle from one with several answers. Each step branches on the empty cell with the
     * fewest candidates. Digits are written into cells while searching, and the branch cell is
     * reset to 0 before returning.
     */
    public static int countSolutions(int[] cells, int limit) {

        int best = -1;
        int candidates = 0;
        int options = 10;

        for (int cell = 0; cell < 81; cell++) {

            if (cells[cell] != 0) {
                continue;
            }

            int available = 0;

            for (int peer : PEERS[cell]) {
                // Empty peers set bit 0, which the 0x3fe mask (bits 1 to 9) clears. Peers holding
                // 1, 2 and 5 leave bits 3, 4, 6, 7, 8 and 9, so six options.
                available |= 1 << cells[peer];
            }

            available = ~available & 0x3fe;

            int count = Integer.bitCount(available);

            if (count == 0) {
                // An empty cell with no possible digit means this branch has no solution.
                return 0;
            }

            if (count < options) {

                options = count;
                best = cell;
                candidates = available;

                if (count == 1) {
                    // One candidate cannot be beaten, so the scan stops early.
                    break;
                }

            }

        }

        if (best < 0) {
            // No empty cell is left, so the grid counts as one solution; filled cells are not
            // checked against each other here.
            return 1;
        }

        int total = 0;

        for (int digit = 1; digit <= 9 && total < limit; digit++) {

            if ((candidates & 1 << digit) != 0) {

                cells[best] = digit;
                // Passing the remaining allowance keeps the total at or below limit.
                total += countSolutions(cells, limit - total);

            }

        }

        cells[best] = 0;

        return total;

    }

    // Fills the grid from the given cell on, trying digits in random order;
    // returns false when no fill exists.
    public static boolean fillRandom(int[] cells, int cell, Rng random) {

        if (cell == 81) {
            return true;
        }

        int[] digits = {1, 2, 3, 4, 5, 6, 7, 8, 9};

        // Fisher-Yates shuffle; nextIndex(index + 1) picks a position from 0 to index.
        for (int index = digits.length - 1; index > 0; index--) {

            int other = random.nextIndex(index + 1);

            int swap = digits[index];
            digits[index] = digits[other];
            digits[other] = swap;

        }

        for (int digit : digits) {

            boolean clash = false;

            // Only peers are checked, so the cells from this one onward should be empty when the
            // fill starts.
            for (int peer : PEERS[cell]) {

                if (cells[peer] == digit) {

                    clash = true;
                    break;

                }

            }

            if (!clash) {

                cells[cell] = digit;

                if (fillRandom(cells, cell + 1, random)) {
                    return true;
                }

            }

        }

        // Clears the cell on failure so the caller's next digit sees it empty.
        cells[cell] = 0;

        return false;

    }

    /**
     * Places the digit, empties that cell's mask and removes the digit from all 20 peers' masks.
     */
    public static void assign(int cell, int digit, int[] cells, int[] candidates) {

        cells[cell] = digit;
        candidates[cell] = 0;

        for (int peer : PEERS[cell]) {
            candidates[peer] &= ~(1 << digit);
        }

    }

    // Solves a copy by hand rules: a cell that can only be one digit is that
    // digit, and the only cell left in a group for some digit is that digit.
    // With advanced set, box/line intersections and naked pairs are used as
    // well. Returns false when it gets stuck.
    public static boolean solveLogically(int[] input, boolean advanced) {

        // Works on a copy; the caller's grid is never changed.
        int[] cells = input.clone();
        int[] candidates = new int[81];

        for (int cell = 0; cell < 81; cell++) {

            if (cells[cell] != 0) {

                candidates[cell] = 0;
                continue;

            }

            int taken = 0;

            for (int peer : PEERS[cell]) {
                taken |= 1 << cells[peer];
            }

            candidates[cell] = ~taken & 0x3fe;

        }

        boolean moved;

        // Each pass makes at most one placement and then restarts, so the simpler rules are always
        // retried first. The loop ends once a full pass changes nothing.
        do {

            moved = false;

            for (int cell = 0; cell < 81; cell++) {

                if (cells[cell] == 0 && Integer.bitCount(candidates[cell]) == 1) {

                    assign(cell, Integer.numberOfTrailingZeros(candidates[cell]), cells, candidates);
                    moved = true;
                    // One placement per pass; the masks have changed, so the scan starts over.
                    break;

                }

            }

            if (moved) {
                continue;
            }

            for (int[] unit : UNITS) {

                for (int digit = 1; digit <= 9; digit++) {

                    int hit = -1;
                    int count = 0;

                    for (int cell : unit) {

                        if (cells[cell] == 0 && (candidates[cell] & 1 << digit) != 0) {

                            count++;
                            hit = cell;

                        }

                    }

                    // A count of 0 means the digit is already placed in this group.
                    if (count == 1) {

                        assign(hit, digit, cells, candidates);
                        moved = true;
                        break;

                    }

                }

                if (moved) {
                    break;
                }

            }

            // Without advanced, the loop ends as soon as neither singles rule makes a move.
            if (moved || !advanced) {
                continue;
            }

            // Box/line intersections: when a digit's candidates in one of the
            // two groups all lie in the shared cells, strike it from the rest
            // of the other group.
            for (int row = 18; row < 27; row++) {

                // The outer loop walks the box units 18 to 26 and this one the rows and columns 0
                // to 17; a box crosses a line in three cells or none.
                for (int block = 0; block < 18; block++) {

                    int[] shared = new int[9];
                    int overlap = 0;

                    for (int cell : UNITS[row]) {

                        if (contains(UNITS[block].length, cell, UNITS[block])) {
                            shared[overlap++] = cell;
                        }

                    }

                    if (overlap == 0) {
                        continue;
                    }

                    for (int digit = 1; digit <= 9; digit++) {

                        int bit = 1 << digit;

                        // insideCorner marks a box candidate in the shared cells, inNeither a box
                        // candidate outside them, and insideBlock a line candidate outside them.
                        boolean inNeither = false;
                        boolean insideCorner = false;
                        boolean insideBlock = false;

                        for (int cell : UNITS[row]) {

                            if ((candidates[cell] & bit) == 0) {
                                continue;
                            }

                            if (contains(overlap, cell, shared)) {
                                insideCorner = true;
                            } else {
                                inNeither = true;
                            }

                        }

                        for (int cell : UNITS[block]) {

                            if ((candidates[cell] & bit) != 0 && !contains(overlap, cell, shared)) {
                                insideBlock = true;
                            }

                        }

                        // The digit fits this box only in the shared cells, so it is struck from
                        // the rest of the line. insideBlock guarantees that a mask really changes,
                        // so moved does not loop forever.
                        if (insideCorner && !inNeither && insideBlock) {

                            for (int cell : UNITS[block]) {

                                if (!contains(overlap, cell, shared)) {

                                    candidates[cell] &= ~bit;
                                    moved = true;

                                }

                            }

                        } else if (insideCorner && !insideBlock && inNeither) {

                            // The line's candidates all lie in the shared cells, so the digit is
                            // struck from the rest of the box; inNeither guarantees progress.
                            for (int cell : UNITS[row]) {

                                if (!contains(overlap, cell, shared)) {

                                    candidates[cell] &= ~bit;
                                    moved = true;

                                }

                            }

                        }

                    }

                }

            }

            if (moved) {
                continue;
            }

            // Two cells in a group that can only be the same two digits strike
            // those digits from the rest of the group.
            for (int[] unit : UNITS) {

                for (int slot = 0; slot < 9; slot++) {

                    int first = unit[slot];

                    if (Integer.bitCount(candidates[first]) != 2) {
                        continue;
                    }

                    for (int other = slot + 1; other < 9; other++) {

                        int second = unit[other];

                        // The masks must be equal; for example two cells that can only be 3 or 7
                        // both hold bits 3 and 7.
                        if (candidates[second] != candidates[first]) {
                            continue;
                        }

                        for (int cell : unit) {

                            // Only cells that still hold one of the pair are touched, so moved
                            // means a real change.
                            if (cell != first && cell != second
                                    && (candidates[cell] & candidates[first]) != 0) {

                                candidates[cell] &= ~candidates[first];
                                moved = true;

                            }

                        }

                    }

                }

            }

        } while (moved);

        // Any empty cell left means the hand rules got stuck.
        for (int cell : cells) {

            if (cell == 0) {
                return false;
            }

        }

        return true;

    }
}
