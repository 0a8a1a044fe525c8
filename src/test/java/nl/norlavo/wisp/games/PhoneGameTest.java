/*
 * Plays games against the phone through the game screen, opened the way the new-game dialog opens
 * it. One test lets the phone move first in checkers, go and sea battle. It also plays a chess
 * opening by tapping the board and checks that the match is saved and restored. Another checks
 * that the easy chess AI, alone and through Match, picks a mate in one. The last fills a sudoku
 * from its stored candidates and checks the final status line.
 */
package nl.norlavo.wisp.games;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.view.View;

import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Random;

import app.game.GameEvent;
import app.game.GameType;
import app.game.Match;
import nl.norlavo.wisp.game.Chess;
import nl.norlavo.wisp.game.ChessAi;
import nl.norlavo.wisp.game.Strength;
import nl.norlavo.wisp.host.Host;
import nl.norlavo.wisp.host.Screens;
import nl.norlavo.wisp.ui.DialogChoiceListener;
import nl.norlavo.wisp.ui.GameActivity;
import nl.norlavo.wisp.ui.PhoneGameHelper;
import nl.norlavo.wisp.ui.SudokuView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** Games against the phone: its AI answers on the game screen, and the match is kept. */
@RunWith(RobolectricTestRunner.class)
public class PhoneGameTest {

    /** The new-game dialog's choice (0: you start, 1: the phone starts) at the normal level; the game screen it opens. */
    static ActivityController<GameActivity> start(GameType kind, int choice) {
        // A plain activity hosts the dialog listener. Robolectric records the game screen's intent
        // instead of starting it, and this method starts that intent itself.
        Activity main = Screens.start(Activity.class).get();
        new DialogChoiceListener(main, kind, new int[]{1}, choice).onClick(null, choice);
        Intent intent = shadowOf(main).getNextStartedActivity();
        ActivityController<GameActivity> screen = Screens.start(GameActivity.class, intent);
        return screen;
    }

    /**
     * Taps the centre of a chess square, with 0 at a1 and 8 squares per rank; when the board is
     * flipped both axes are mirrored. For e4 (28) unflipped: column 4 and row 3, so x is 4.5 cells
     * and y is 7 - 3 + 0.5 = 4.5 cells.
     */
    static void tapChess(GameActivity game, int square) {
        View board = game.gameBoard.getView();
        // The cell size comes from the shorter side, so the 8x8 grid fits a view that is not
        // square.
        float size = Math.min(board.getWidth(), board.getHeight()) / 8f;
        boolean flipped = ((nl.norlavo.wisp.ui.BoardView2) board).flipped;
        int col = square % 8;
        int row = square / 8;
        float x = ((flipped ? 7 - col : col) + 0.5f) * size;
        float y = ((flipped ? row : 7 - row) + 0.5f) * size;
        SmsPlayTest.tap(board, x, y);
    }

    @After
    public void close() {
        Screens.close();
    }

    @Test
    public void thePhoneAnswersEachGameAndTheMatchCarriesOn() throws Exception {
        Application app = Host.start();
        // With choice 1 the phone starts each game; the loop waits until one move is stored and
        // movePending is false, then expects isPending.
        for (GameType kind : new GameType[]{GameType.CHECKERS, GameType.GO, GameType.SEA_BATTLE}) {
            GameActivity game = start(kind, 1).get();
            Host.until(() -> !game.movePending && game.gameState.moves.size() == 1);
            assertTrue(kind.toString(), game.gameState.isPending());
        }

        ActivityController<GameActivity> screen = start(GameType.CHESS, 0);
        GameActivity game = screen.get();
        Host.until(() -> game.gameState != null && game.gameState.isPending());
        // Tapping e2 then e4 and pressing send plays e4; the phone's answer makes two stored
        // moves.
        tapChess(game, 12); // e2
        tapChess(game, 28); // e4
        game.sendButton.performClick();
        Host.until(() -> !game.movePending && game.gameState.moves.size() == 2);
        assertEquals("e4", game.gameState.moves.get(0));
        // The stored moves must replay, so the phone's answer is a legal chess move.
        assertNotNull(Chess.Replay.of(game.gameState.moves));
        assertTrue(game.gameState.isPending());

        // Closed and opened again, the match goes on where it was.
        screen.pause().stop().destroy();
        // Destroying the screen leaves both moves saved, and a new screen with the phone extra
        // loads the same list.
        assertEquals(2, PhoneGameHelper.loadSavedGame(app).firstState.moves.size());
        GameActivity again = Screens.start(GameActivity.class,
                new Intent(app, GameActivity.class).putExtra("phone", true)).get();
        Host.until(() -> again.gameState != null);
        assertEquals(game.gameState.moves, again.gameState.moves);
    }

    @Test
    public void theEasyPhoneMatesInOneRatherThanTakeAKnight() {
        // Black to move: cxd5 wins a knight, Qh4 mates.
        String[] moves = "Nc3 e5 Nd5 c6 f3 a6 g4".split(" ");
        Chess position = Chess.Replay.of(Arrays.asList(moves)).position;
        // At the easy strength, the AI must choose the mate over cxd5.
        assertEquals("Qh4#", position.san(ChessAi.pick(position, Strength.EASY, new Random())));

        // Match is fed the same seven moves as numbered events, with the flag true for even
        // indices, and think must answer with event number 7, Qh4#.
        Match match = new Match(GameType.CHESS, true, Strength.EASY, new SecureRandom());
        for (int i = 0; i < moves.length; i++) {
            match.apply(GameEvent.moveText(GameType.CHESS, i, moves[i]), i % 2 == 0);
        }
        assertEquals(GameEvent.moveText(GameType.CHESS, moves.length, "Qh4#"), match.think());
    }

    @Test
    public void sudokuAloneIsSolvedAgainstTheClock() throws Exception {
        Host.start();
        Activity main = Screens.start(Activity.class).get();
        String[] levels = GameType.SUDOKU.options.toArray(new String[0]);
        // The click with 0 picks the first sudoku option.
        new nl.norlavo.wisp.ui.DialogClickListener(main, (Object) GameType.SUDOKU, (Object) levels, 5).onClick(null, 0);
        GameActivity game = Screens.start(GameActivity.class, shadowOf(main).getNextStartedActivity()).get();
        Host.until(() -> game.gameState != null && ((SudokuView) game.gameBoard).puzzle != null);
        SudokuView sudoku = (SudokuView) game.gameBoard;
        View grid = sudoku.boardView;
        // Cells are taken as square, a ninth of the grid width each, and tapped at their centres
        // in row-major order.
        float cell = grid.getWidth() / 9f;
        for (int i = 0; i < 81; i++) {
            // Only empty cells are filled, each with its candidates value; the button index is
            // that digit less one.
            if (sudoku.puzzle.cells[i] == 0) {
                SmsPlayTest.tap(grid, (i % 9 + 0.5f) * cell, (i / 9 + 0.5f) * cell);
                sudoku.numberButtons[sudoku.puzzle.candidates[i] - 1].performClick();
            }
        }
        // Once status 6 is reached, the status line must show the solved text with scoreBlack
        // formatted as a clock.
        Host.until(() -> game.gameState.status == 6);
        assertEquals(game.getString(nl.norlavo.wisp.R.string.alone_solved, app.game.GameEvent.formatClock(game.gameState.scoreBlack)),
                game.statusView.getText().toString());
    }
}
