package nl.norlavo.wisp.game;

import java.util.Arrays;

/**
 * The puzzle generator and solver. Generation is deterministic, so the same seed and level
 * always produce the same grid.
 *
 * <p>Cells are indices 0..80, row-major.
 */
public final class Sudoku {

    /**
     * Difficulty levels; minClues is the clue count at which stripping stops, so a floor of 0
     * never stops early.
     */
    public enum Level {
        EASY("easy", 36),
        NORMAL("normal", 28),
        /** No clue floor and no logic requirement while stripping; only uniqueness is kept. */
        HARD("hard", 0);

        public final String word;
        final int minClues;

        Level(String word, int minClues) {
            this.word = word;
            this.minClues = minClues;
        }

        /**
         * Matches the word ignoring case; returns null when no level has it.
         */
        public static Level byWord(String word) {
            for (Level level : values()) {
                if (level.word.equalsIgnoreCase(word)) return level;
            }
            return null;
        }
    }

    private static final int[][] UNITS = new int[27][9];
    private static final int[][] PEERS = new int[81][20];
    private static final int[][] UNITS_OF = new int[81][3];

    static {
        for (int i = 0; i < 9; i++) {
            for (int j = 0; j < 9; j++) {
                UNITS[i][j] = i * 9 + j; // row
                UNITS[9 + i][j] = j * 9 + i; // column
                // Block i, position j. For i=4, j=5 this is (3+1)*9 + 3 + 2 = 41: row 4, column 5,
                // the middle row and right column of the centre block.
                UNITS[18 + i][j] = (i / 3 * 3 + j / 3) * 9 + (i % 3) * 3 + j % 3; // block
            }
        }
        for (int cell = 0; cell < 81; cell++) {
            int row = cell / 9, col = cell % 9, block = row / 3 * 3 + col / 3;
            UNITS_OF[cell] = new int[] {row, 9 + col, 18 + block};
            int n = 0;
            for (int other = 0; other < 81; other++) {
                if (other == cell) continue;
                // Same row, same column, or same band (other / 27) and stack. Each cell gets
                // exactly 8 + 8 + 4 = 20, which fills PEERS[cell].
                if (other / 9 == row || other % 9 == col
                        || other / 27 == row / 3 && other % 9 / 3 == col / 3) {
                    PEERS[cell][n++] = other;
                }
            }
        }
    }

    /**
     * 0 marks an empty cell; every other entry is a digit 1..9.
     */
    public final int[] clues;
    /** One complete solution; {@code solved} may compare against it because every puzzle has exactly one. */
    public final int[] solution;
    public final Level level;

    private Sudoku(int[] clues, int[] solution, Level level) {
        this.clues = clues;
        this.solution = solution;
        this.level = level;
    }

    public static Sudoku make(long seed, Level level) {
        // Multiplication binds before ^, so each level XORs a different multiple into the seed.
        // The same seed therefore gives a different board for each level.
        var rng = new Rng(seed ^ 0x9E3779B97F4A7C15L * (level.ordinal() + 1L));
        for (int attempt = 0; ; attempt++) {
            int[] full = new int[81];
            // Backtracking from an empty grid always completes, so the result is not checked.
            fill(full, 0, rng);
            var grid = full.clone();
            int count = 81;
            // Each cell is tried once, in random order. A removal stands only if one solution
            // remains and, for easy and normal, the rule-based solver still finishes the board.
            for (int cell : shuffled(rng)) {
                if (count <= level.minClues) break;
                int keep = grid[cell];
                grid[cell] = 0;
                // Easy and normal boards must stay solvable by deduction; hard ones need only a unique solution.
                if (solutions(grid, 2) != 1
                        || level != Level.HARD && !solvesWith(grid, level == Level.NORMAL)) {
                    grid[cell] = keep;
                } else {
                    count--;
                }
            }
            // A "hard" board that falls apart under the rule-based solver is not hard; start over,
            // bounded, so a freak seed can never loop forever.
            if (level == Level.HARD && solvesWith(grid, true) && attempt < 20) continue;
            // From attempt 20 on, the board is returned even if deduction solves it, so at most 21
            // boards are built.
            return new Sudoku(grid, full, level);
        }
    }

    public boolean solved(int[] grid) {
        return Arrays.equals(grid, solution);
    }

    /**
     * False for a == b, since no cell is its own peer.
     */
    public static boolean sees(int a, int b) {
        for (int peer : PEERS[a]) {
            if (peer == b) return true;
        }
        return false;
    }

    // --- generation --------------------------------------------------------------------------

    private static boolean fill(int[] grid, int cell, Rng rng) {
        // Past the last cell: every cell holds a digit.
        if (cell == 81) return true;
        // The digit order is shuffled per cell so that different seeds give different full grids.
        var digits = new int[] {1, 2, 3, 4, 5, 6, 7, 8, 9};
        for (int i = 8; i > 0; i--) {
            int j = rng.below(i + 1), t = digits[i];
            digits[i] = digits[j];
            digits[j] = t;
        }
        for (int digit : digits) {
            if (allowed(grid, cell, digit)) {
                grid[cell] = digit;
                if (fill(grid, cell + 1, rng)) return true;
            }
        }
        // Cleared on backtrack so that later allowed() checks never see a digit from a failed
        // branch.
        grid[cell] = 0;
        return false;
    }

    private static boolean allowed(int[] grid, int cell, int digit) {
        for (int peer : PEERS[cell]) {
            if (grid[peer] == digit) return false;
        }
        return true;
    }

    private static int[] shuffled(Rng rng) {
        var cells = new int[81];
        for (int i = 0; i < 81; i++) cells[i] = i;
        for (int i = 80; i > 0; i--) {
            int j = rng.below(i + 1), t = cells[i];
            cells[i] = cells[j];
            cells[j] = t;
        }
        return cells;
    }

    /** Counts solutions, stopping early once {@code limit} is reached. */
    static int solutions(int[] grid, int limit) {
        // Works on a copy, so the caller's grid is left unchanged.
        return count(grid.clone(), limit);
    }

    private static int count(int[] grid, int limit) {
        // Minimum-remaining-values: branch on the cell with the fewest possibilities.
        int best = -1, bestOptions = 10, bestMask = 0;
        for (int cell = 0; cell < 81; cell++) {
            if (grid[cell] != 0) continue;
            int mask = candidates(grid, cell), options = Integer.bitCount(mask);
            // An empty cell with no candidate means this branch has no solution.
            if (options == 0) return 0;
            if (options < bestOptions) {
                best = cell;
                bestOptions = options;
                bestMask = mask;
                // A single option cannot be beaten, so the scan stops here.
                if (options == 1) break;
            }
        }
        // No empty cell is left, so the grid is exactly one solution.
        if (best < 0) return 1;
        int found = 0;
        // Passing limit - found stops each branch once the total reaches limit. With limit 2 the
        // result is 0, 1 or 2, where 2 means two or more.
        for (int digit = 1; digit <= 9 && found < limit; digit++) {
            if ((bestMask & 1 << digit) != 0) {
                grid[best] = digit;
                found += count(grid, limit - found);
            }
        }
        grid[best] = 0;
        return found;
    }

    /** Bitmask of digits that may go at {@code cell} given its peers right now. */
    private static int candidates(int[] grid, int cell) {
        int used = 0;
        for (int peer : PEERS[cell]) used |= 1 << grid[peer];
        // Bit d stands for digit d. An empty peer sets bit 0, which the mask drops. For example,
        // peers holding 1, 2 and 5 leave bits 3, 4 and 6..9.
        return ~used & 0b1111111110;
    }

    // --- a small rule-based solver, used to grade and to reject guess-only boards -------------

    /** True when simple deductions alone finish the board; only called on unique puzzles. */
    static boolean solvesWith(int[] clues, boolean pairs) {
        var grid = clues.clone();
        var cand = new int[81];
        for (int cell = 0; cell < 81; cell++) {
            // Filled cells keep no candidates, so the rules below never change them.
            cand[cell] = grid[cell] != 0 ? 0 : candidates(grid, cell);
        }
        boolean progress;
        do {
            progress = singles(grid, cand);
            // The pair rules run only when no single is found, and every pass starts with singles
            // again.
            if (!progress && pairs) {
                progress = pointing(cand) || nakedPairs(cand);
            }
        } while (progress);
        // Any cell still 0 means deduction stalled.
        for (int cell : grid) {
            if (cell == 0) return false;
        }
        return true;
    }

    /** Fills forced cells: naked singles first, then hidden singles, one placement per scan. */
    private static boolean singles(int[] grid, int[] cand) {
        for (int cell = 0; cell < 81; cell++) {
            if (grid[cell] == 0 && Integer.bitCount(cand[cell]) == 1) {
                // Bit d is digit d, so the trailing-zero count is the digit itself.
                place(grid, cand, cell, Integer.numberOfTrailingZeros(cand[cell]));
                // Returns after one placement. place has already pruned the peers, so the next
                // scan sees the change.
                return true;
            }
        }
        for (int[] unit : UNITS) {
            for (int digit = 1; digit <= 9; digit++) {
                var spot = -1;
                int count = 0;
                for (int cell : unit) {
                    if (grid[cell] == 0 && (cand[cell] & 1 << digit) != 0) {
                        count++;
                        spot = cell;
                    }
                }
                if (count == 1) {
                    place(grid, cand, spot, digit);
                    return true;
                }
            }
        }
        return false;
    }

    private static void place(int[] grid, int[] cand, int cell, int digit) {
        grid[cell] = digit;
        cand[cell] = 0;
        for (int peer : PEERS[cell]) cand[peer] &= ~(1 << digit);
    }

    /** Pointing pairs/triples: a digit confined to one line of a box rules out that line elsewhere. */
    private static boolean pointing(int[] cand) {
        boolean progress = false;
        for (int box = 18; box < 27; box++) {
            for (int line = 0; line < 18; line++) {
                // The cells of this box that lie on that row or column.
                var common = new int[9];
                int commonLength = 0;
                for (int cell : UNITS[box]) {
                    if (contains(UNITS[line], cell)) common[commonLength++] = cell;
                }
                // This box and line do not cross. When they do, the overlap is always 3 cells.
                if (commonLength == 0) continue;
                for (int digit = 1; digit <= 9; digit++) {
                    int bit = 1 << digit;
                    boolean inBox = false, outBox = false, outRest = false;
                    for (int cell : UNITS[box]) {
                        if ((cand[cell] & bit) == 0) continue;
                        if (contains(common, commonLength, cell)) inBox = true;
                        else outBox = true;
                    }
                    for (int cell : UNITS[line]) {
                        if ((cand[cell] & bit) != 0 && !contains(common, commonLength, cell)) {
                            outRest = true;
                        }
                    }
                    // There is nothing to eliminate unless the digit can go in the overlap.
                    if (!inBox) continue;
                    // A candidate is required on the side being cleared, so progress is reported
                    // only when a bit actually changes. solvesWith loops for as long as progress
                    // is true.
                    if (!outBox && outRest) {
                        // Confined to the box's slice of the line: ≥1 elsewhere on that line.
                        for (int cell : UNITS[line]) {
                            if (!contains(common, commonLength, cell)) cand[cell] &= ~bit;
                        }
                        progress = true;
                    } else if (!outRest && outBox) {
                        // Confined to the line: ≥1 elsewhere in the box.
                        for (int cell : UNITS[box]) {
                            if (!contains(common, commonLength, cell)) cand[cell] &= ~bit;
                        }
                        progress = true;
                    }
                }
            }
        }
        return progress;
    }

    /** Naked pairs: two cells whose candidates are the same two digits remove those digits elsewhere in the unit. */
    private static boolean nakedPairs(int[] cand) {
        boolean progress = false;
        for (int[] unit : UNITS) {
            for (int i = 0; i < 9; i++) {
                int a = unit[i];
                if (Integer.bitCount(cand[a]) != 2) continue;
                for (int j = i + 1; j < 9; j++) {
                    int b = unit[j];
                    // Two cells with the same two-digit mask must hold those two digits between
                    // them.
                    if (cand[b] != cand[a]) continue;
                    for (int cell : unit) {
                        if (cell != a && cell != b && (cand[cell] & cand[a]) != 0) {
                            cand[cell] &= ~cand[a];
                            progress = true;
                        }
                    }
                }
            }
        }
        return progress;
    }

    private static boolean contains(int[] values, int value) {
        return contains(values, values.length, value);
    }

    private static boolean contains(int[] values, int length, int value) {
        for (int i = 0; i < length; i++) {
            if (values[i] == value) return true;
        }
        return false;
    }

    static final class Rng {
        private long state;

        Rng(long seed) {
            state = seed;
        }

        /**
         * The state advances by a fixed odd step and is then scrambled, so the sequence depends
         * only on the seed.
         */
        long next() {
            long z = state += 0x9E3779B97F4A7C15L;
            z = (z ^ z >>> 30) * 0xBF58476D1CE4E5B9L;
            z = (z ^ z >>> 27) * 0x94D049BB133111EBL;
            return z ^ z >>> 31;
        }

        int below(int bound) {
            // The unsigned remainder keeps the result in 0..bound-1 even when next() is negative.
            return (int) Long.remainderUnsigned(next(), bound);
        }
    }
}
