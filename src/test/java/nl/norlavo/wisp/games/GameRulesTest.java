/*
 * Exercises game rules without any screen. Chess positions are built by replaying move lists, and
 * go positions by replaying point names on a 9x9 board. Sea battle covers fleet parsing and shot
 * results, and crates covers box-pushing on a tiny maze. Both replays return null for a list
 * holding an illegal move, which the tests use to show a move is refused. Small helpers turn
 * coordinates into the names the replays read.
 */
package nl.norlavo.wisp.games;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import app.delegate.DelegatingAdapter;
import app.game.BattleUtils;
import app.game.Maze;
import app.game.PrefetchRegistry;
import nl.norlavo.wisp.game.Chess;
import nl.norlavo.wisp.game.Go;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;

import org.junit.Test;

/** The rules the games rest on: chess, go, sea battle and crates. */
public class GameRulesTest {

    /**
     * Replays a space-separated move list and returns the final position; the list is the
     * assertion message, so a refused list names itself in the failure.
     */
    static Chess chess(String moves) {
        Chess.Replay replay = Chess.Replay.of(Arrays.asList(moves.split(" ")));
        assertNotNull(moves, replay);
        return replay.position;
    }

    /**
     * Converts an algebraic square name to the index piece() takes.
     */
    static int at(String square) {
        return Chess.parseSquare(square);
    }

    @Test
    public void chessCastlingEnPassantAndPromotion() {
        Chess castled = chess("e4 e5 Nf3 Nc6 Bc4 Bc5 O-O");
        // Math.abs drops the sign, so only the piece type is compared.
        assertEquals(Chess.KING, Math.abs(castled.piece(at("g1"))));
        assertEquals(Chess.ROOK, Math.abs(castled.piece(at("f1"))));
        assertEquals(0, castled.piece(at("h1")));
        // Not through a square the bishop on a6 attacks (f1).
        assertFalse(chess("e4 b6 Nf3 Ba6 g3 e6 Bg2 Nf6").legalMoves().stream().anyMatch(m -> m.castle));
        // Playing O-O anyway makes the whole replay return null.
        assertNull(Chess.Replay.of(Arrays.asList("e4 b6 Nf3 Ba6 g3 e6 Bg2 Nf6 O-O".split(" "))));

        // exd6 takes the d5 pawn en passant: d5 is empty afterwards although the capturing pawn
        // went to d6.
        Chess passant = chess("e4 a6 e5 d5 exd6");
        assertEquals(0, passant.piece(at("d5")));
        assertEquals(Chess.PAWN, Math.abs(passant.piece(at("d6"))));
        // With a3 and a5 played in between, the en passant chance has passed and exd6 is refused.
        assertNull(Chess.Replay.of(Arrays.asList("e4 a6 e5 d5 a3 a5 exd6".split(" "))));

        // The h pawn captures its way up to g7, then takes on h8 and promotes to a queen.
        Chess promoted = chess("h4 g5 hxg5 h6 gxh6 Bg7 hxg7 Nf6 gxh8=Q");
        assertEquals(Chess.QUEEN, Math.abs(promoted.piece(at("h8"))));
    }

    @Test
    public void chessMateAndStalemate() {
        Chess mate = chess("f3 e5 g4 Qh4#");
        assertTrue(mate.inCheck());
        assertTrue(mate.checkmate());
        assertFalse(mate.stalemate());

        // After Qe6 black has no legal move and is not in check, so this is stalemate, not mate.
        Chess stale = chess("e3 a5 Qh5 Ra6 Qxa5 h5 h4 Rah6 Qxc7 f6 Qxd7+ Kf7 Qxb7 Qd3 Qxb8 Qh7 Qxc8 Kg6 Qe6");
        assertFalse(stale.inCheck());
        assertTrue(stale.legalMoves().isEmpty());
        assertTrue(stale.stalemate());
        assertFalse(stale.checkmate());
    }

    /**
     * Names each (x, y) point through an empty 9x9 board and turns an empty array into pass,
     * giving the list Go.Replay.of reads.
     */
    static List<String> go(int[]... points) {
        Go board = Go.empty(9);
        List<String> moves = new ArrayList<>();
        for (int[] p : points) {
            moves.add(p.length == 0 ? "pass" : board.name(p[0], p[1]));
        }
        return moves;
    }

    @Test
    public void goCaptureKoAndScore() {
        // White takes the black stone at (2,1), and black may not take back at once: ko.
        List<String> ko = go(new int[]{1, 0}, new int[]{2, 0}, new int[]{0, 1}, new int[]{3, 1},
                new int[]{1, 2}, new int[]{2, 2}, new int[]{2, 1}, new int[]{1, 1});
        Go.Replay taken = Go.Replay.of(9, ko);
        assertEquals(0, taken.position.stone(2, 1));
        assertEquals(2, taken.position.stone(1, 1));
        // Right after the capture, the emptied point (2,1) is missing from legalPoints.
        assertFalse(taken.legalPoints().contains(taken.position.name(2, 1)));
        List<String> retake = new ArrayList<>(ko);
        // Two moves elsewhere, (8,8) and (8,7), lift the ko, so the retake at (2,1) is accepted
        // and removes the stone at (1,1).
        retake.addAll(go(new int[]{8, 8}, new int[]{8, 7}, new int[]{2, 1}));
        Go.Replay back = Go.Replay.of(9, retake);
        assertNotNull(back);
        assertEquals(0, back.position.stone(1, 1));

        // With the corner stone marked dead, black holds all 81 points; 81 less the 7.5 white gets
        // on an empty board gives B+73.5.
        assertEquals("W+7.5", Go.result(Go.Replay.of(9, go(new int[0], new int[0])).position.score(Set.of())));
        Go.Replay game = Go.Replay.of(9, go(new int[]{4, 4}, new int[]{0, 0}));
        Set<Integer> dead = game.position.deadStones(List.of(game.position.name(0, 0)));
        assertEquals("B+73.5", Go.result(game.position.score(dead)));
    }

    @Test
    public void seaBattleFleetRulesAndShots() {
        // Ships of 5, 4, 3, 3 and 2 cells on rows 1, 3, 5, 7 and 9 make a valid fleet.
        DelegatingAdapter fleet = DelegatingAdapter.parseRanges("A1-E1 A3-D3 A5-C5 A7-C7 A9-B9");
        assertNotNull(fleet);
        assertTrue(fleet.isValid());
        // Moving the four-cell ship to row 2, touching the first, still parses but is invalid;
        // only four ships parse to null.
        assertFalse(DelegatingAdapter.parseRanges("A1-E1 A2-D2 A5-C5 A7-C7 A9-B9").isValid());
        assertNull(DelegatingAdapter.parseRanges("A1-E1 A3-D3 A5-C5 A7-C7"));
        assertTrue(BattleUtils.randomFleet(new java.security.SecureRandom()).isValid());

        int a9 = BattleUtils.parseCoordinate("A9");
        int b9 = BattleUtils.parseCoordinate("B9");
        // J10 touches no ship and gives m; A9 hits the two-cell ship and gives h; B9, once A9 is
        // in the shot list, gives s2.
        assertEquals("m", BattleUtils.shotResult(fleet, List.of(), BattleUtils.parseCoordinate("J10")));
        assertEquals("h", BattleUtils.shotResult(fleet, List.of(), a9));
        assertEquals("s2", BattleUtils.shotResult(fleet, List.of(a9), b9));
        List<Integer> all = new ArrayList<>();
        // Every other fleet cell is already shot, so B9 as the last one gives x.
        for (String cell : "A1 B1 C1 D1 E1 A3 B3 C3 D3 A5 B5 C5 A7 B7 C7 A9".split(" ")) {
            all.add(BattleUtils.parseCoordinate(cell));
        }
        assertEquals("x", BattleUtils.shotResult(fleet, all, b9));
    }

    @Test
    public void cratesPushOntoTheGoalSolves() {
        // #####
        // #@$.#
        // #####
        boolean[] walls = new boolean[15];
        // The grid is 5x3 in row-major order. The top row (0-4), the bottom row (10-14) and the
        // ends of the middle row (5 and 9) are walls, leaving 6, 7 and 8 open.
        for (int i = 0; i < 15; i++) {
            walls[i] = i < 5 || i > 9 || i == 5 || i == 9;
        }
        boolean[] goals = new boolean[15];
        // Index 8 is the goal at the right end of the middle row.
        goals[8] = true;
        Maze maze = new Maze(5, 3, walls, goals, new int[0], 6, 100);
        // The box is at 7 and the pusher at 6, as drawn above.
        PrefetchRegistry start = new PrefetchRegistry(new int[]{7}, 6, 0, 0);
        // Moving up runs into a wall, and move returns the very same state object.
        assertSame(start, maze.move(start, 'U'));
        assertFalse(Maze.allMarked(goals, start.mPrefetchArray));
        // Pushing right moves the box onto the goal at 8 and the pusher to 7, so every goal is
        // covered.
        PrefetchRegistry pushed = maze.move(start, 'R');
        assertEquals(7, pushed.mPrefetchDx);
        assertTrue(Maze.allMarked(goals, pushed.mPrefetchArray));
        // A second push would drive the box into the wall at 9, so the state comes back unchanged.
        assertSame(pushed, maze.move(pushed, 'R'));
    }
}
