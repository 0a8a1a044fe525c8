/*
 * Checks two rule engines directly, without any screen. The draughts part checks move generation
 * and the board left after a two-piece capture; the sudoku part checks a generated puzzle's
 * uniqueness, its solution check and that a fixed seed repeats.
 */
package nl.norlavo.wisp.game;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.List;
import org.junit.Test;

public class RulesTest {

    @Test
    public void draughtsTakesOnlyTheLongestCapture() {
        // 33 can take 28 (landing on 22, then 17 to land on 11) or 29 alone (landing on 24).
        Draughts board = Draughts.of("w:33 b:28,29,17", true);
        // The single capture of 29 is not offered, so the two-piece capture through 28 and 17 is
        // the only move.
        List<Draughts.Move> moves = board.legalMoves();
        assertEquals(1, moves.size());
        assertEquals(11, moves.get(0).to());
        assertEquals(2, moves.get(0).captured().length);
        // After the move both jumped pieces are gone, while 29, which the path never crossed,
        // still holds its black man.
        Draughts after = board.play(moves.get(0));
        assertEquals(Draughts.EMPTY, after.piece(28));
        assertEquals(Draughts.EMPTY, after.piece(17));
        assertEquals(Draughts.BLACK_MAN, after.piece(29));
    }

    @Test
    public void sudokuHasOneSolutionThatTheCheckAccepts() {
        Sudoku puzzle = Sudoku.make(42L, Sudoku.Level.NORMAL);
        // A count limit of 2 is enough to tell a unique puzzle from one with several fillings.
        assertEquals(1, Sudoku.solutions(puzzle.clues.clone(), 2));
        assertTrue(puzzle.solved(puzzle.solution.clone()));
        // Swapping the first two cells of the solution gives a grid the check must reject.
        int[] wrong = puzzle.solution.clone();
        int a = wrong[0];
        wrong[0] = wrong[1];
        wrong[1] = a;
        assertFalse(puzzle.solved(wrong));
        // The same seed and level must give the same clues.
        assertArrayEquals(puzzle.clues, Sudoku.make(42L, Sudoku.Level.NORMAL).clues);
    }
}
