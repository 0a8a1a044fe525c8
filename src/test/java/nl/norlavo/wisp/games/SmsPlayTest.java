/*
 * Plays games between this phone and a second phone, Anna's, run in the same test, where each move
 * travels as a text message between them. Before each test, pairWithAnna resets the process, pairs
 * the two phones and turns games on in both phones' settings. The tests then drive GameActivity by
 * taps, menu entries and dialog buttons, and wait with Host.until while the app works. After
 * anna.receive, each test checks the game as stored on both sides, using mine for this phone and
 * hers for Anna's phone. Each test needs pairWithAnna to have run first and close to run after it,
 * so the fields app and anna are set fresh for every test.
 */
package nl.norlavo.wisp.games;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import app.features.GameHelper;
import app.features.SmsFacade;
import app.game.BattleUtils;
import app.game.Board;
import app.game.GameEvent;
import app.game.GameNode;
import app.game.GameType;
import app.game.Move;
import nl.norlavo.wisp.R;
import nl.norlavo.wisp.host.Host;
import nl.norlavo.wisp.host.Screens;
import nl.norlavo.wisp.host.SmsRole;
import nl.norlavo.wisp.ui.GameActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** Games played with a contact on the game screen, each move a text. */
@RunWith(RobolectricTestRunner.class)
public class SmsPlayTest {
    static final String ANNA = ChatGameTest.ANNA;

    Application app;
    Peer anna;

    @Before
    public void pairWithAnna() throws Exception {
        // Host.start clears the process-wide caches and installs the SMS and contact stores, so it
        // has to run before SmsRole and Peer touch them.
        app = Host.start();
        SmsRole.hold(app);
        anna = new Peer(app, ANNA);
        anna.pair();
        // commit writes the setting at once, so it is in place before any game text arrives;
        // inPeer on the next line writes the same setting into Anna's own preferences.
        app.getSharedPreferences("wisp_settings", 0).edit().putBoolean("games", true).commit();
        anna.inPeer(() -> anna.context().getSharedPreferences("wisp_settings", 0).edit().putBoolean("games", true).commit());
    }

    GameNode mine(GameType kind) {
        // Returns null until this phone has stored a game of that kind, which is why the callers
        // wait on it with Host.until.
        return ChatGameTest.game(GameHelper.loadGames(app, ANNA), kind);
    }

    GameNode hers(GameType kind) throws Exception {
        return ChatGameTest.game(anna.games(), kind);
    }

    /** Anna invites to the game (she takes the other colour), and this phone accepts. */
    void annaInvites(GameType kind, String option, boolean annaWhite) throws Exception {
        anna.send(GameEvent.challengeText(kind, option, annaWhite));
        // The game exists on this phone only once the challenge text has been handled, so saving
        // before this wait would have nothing to accept.
        Host.until(() -> mine(kind) != null);
        GameHelper.saveGame(app, ANNA, kind, null);
        anna.receive();
        // After receiving the answer, Anna's copy reaches status 5, the same status
        // raceOnTheSameSudoku waits for on this phone after she accepts.
        assertEquals(5, hers(kind).status);
    }

    GameActivity open(GameType kind) {
        GameActivity game = Screens.start(GameActivity.class, GameActivity.createIntent(app, kind, ANNA)).get();
        // Right after the screen starts, gameState is still null, and every caller reads it
        // straight away.
        Host.until(() -> game.gameState != null);
        return game;
    }

    static void tap(View view, float x, float y) {
        long now = SystemClock.uptimeMillis();
        // A DOWN and an UP 50 ms apart at the same point, with no move between them, make a single
        // tap.
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
    }

    /** Taps a square (1 to 50) of the draughts board, seen from the side given. */
    static void tapSquare(View board, int square, boolean flipped) {
        // The board is taken as square, with width used for both axes. For a width of 500, size is
        // 50: the cell at row 0, column 1 is tapped at (75, 25), and when flipped at row 9, column
        // 8, at (425, 475).
        float size = board.getWidth() / 10f;
        for (int row = 0; row < 10; row++) {
            for (int column = 0; column < 10; column++) {
                // A square that no cell maps to gives no tap and no error.
                if (Board.squareAt(row, column) == square) {
                    int r = flipped ? 9 - row : row;
                    int c = flipped ? 9 - column : column;
                    tap(board, (c + 0.5f) * size, (r + 0.5f) * size);
                    return;
                }
            }
        }
    }

    /** Taps the squares of the move on the draughts board. */
    static void play(GameActivity game, Move move) {
        View board = game.gameBoard.getView();
        for (int square : move.getPath()) {
            // The board is seen flipped when black does not move first, so each square is mirrored
            // to match what the screen shows.
            tapSquare(board, square, !game.gameState.blackFirst);
        }
    }

    @After
    public void close() {
        Screens.close();
    }

    @Test
    public void checkersMoveGoesAsATextAndHerAnswerArrives() throws Exception {
        annaInvites(GameType.CHECKERS, "10x10", false);
        GameActivity game = open(GameType.CHECKERS);
        assertTrue(game.gameState.isPending());
        // This switches sending to right away, whereas moveWaitsAndGoesAlongWithTheNextText keeps
        // the default, where the move waits.
        game.findViewById(R.id.move_mode_now).performClick();
        // The app starts from Board.initialBoard too, so its first legal move is also legal on the
        // screen.
        Move first = Board.initialBoard().legalMoves().get(0);
        play(game, first);
        assertTrue(game.sendButton.isEnabled());
        game.sendButton.performClick();
        // Anna can only receive once the move is stored as sent on this phone.
        Host.until(() -> mine(GameType.CHECKERS).moves.size() == 1);
        anna.receive();
        assertEquals(java.util.List.of(first.notation()), hers(GameType.CHECKERS).moves);

        Board now = Board.initialBoard().applyMove(first);
        // The reply has to be legal on the board after the first move, so it is taken from that
        // board, not from the initial one.
        Move reply = now.legalMoves().get(0);
        anna.send(GameEvent.moveText(GameType.CHECKERS, 1, reply.notation()));
        Host.until(() -> game.gameState.moves.size() == 2);
        assertTrue(game.gameState.isPending());
        assertEquals(game.getString(R.string.game_status_your_move), game.statusView.getText().toString().split("\n")[0]);
    }

    @Test
    public void moveWaitsAndGoesAlongWithTheNextText() throws Exception {
        annaInvites(GameType.CHECKERS, "10x10", false);
        GameActivity game = open(GameType.CHECKERS);
        assertTrue(game.isMoveAlong());
        Move first = Board.initialBoard().legalMoves().get(0);
        play(game, first);
        org.robolectric.shadows.ShadowSmsManager sms = org.robolectric.Shadows.shadowOf(app.getSystemService(android.telephony.SmsManager.class));
        // With the last text cleared, a null afterwards shows that pressing send did not text the
        // move on its own.
        sms.clearLastSentTextMessageParams();
        game.sendButton.performClick();
        Host.until(() -> game.waitForMove && game.gameState.moves.size() == 1);
        // The move is stored here but waits, so the game is not pending again until Anna answers.
        assertFalse(game.gameState.isPending());
        assertEquals(1, mine(GameType.CHECKERS).moves.size());
        assertEquals(null, sms.getLastSentTextMessageParams());

        nl.norlavo.wisp.ui.ThreadActivity chat = Screens.start(nl.norlavo.wisp.ui.ThreadActivity.class,
                nl.norlavo.wisp.ui.ThreadActivity.createIntent(app, ANNA)).get();
        Host.until(() -> chat.conversation != null);
        ((android.widget.EditText) chat.findViewById(R.id.input)).setText("See you tonight");
        Host.until(() -> chat.sendButton.isEnabled());
        // The chat text is the next text to Anna, and the waiting move is expected to travel along
        // with it.
        chat.sendButton.performClick();
        Host.until(() -> sms.getLastSentTextMessageParams() != null);
        anna.receive();
        assertEquals(java.util.List.of(first.notation()), hers(GameType.CHECKERS).moves);
    }

    /** Picks the entry with the id from the popup menu the view opens. */
    static void menu(View more, int id) {
        more.performClick();
        android.widget.PopupMenu popup = org.robolectric.shadows.ShadowPopupMenu.getLatestPopupMenu();
        // The listener is called directly with the item found by id; an id the menu lacks hands it
        // null.
        org.robolectric.Shadows.shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(id));
    }

    /** The title of entry 3 in the popup menu the view opens. */
    static String sideBySideEntry(View more) {
        more.performClick();
        return org.robolectric.shadows.ShadowPopupMenu.getLatestPopupMenu().getMenu().findItem(3).getTitle().toString();
    }

    @Test
    public void sideBySideFromTheGameMenuTurnsTheSoundLinkOnAndOff() throws Exception {
        // The sound link needs microphone access, so it is granted before entry 3 is used.
        org.robolectric.Shadows.shadowOf(app).grantPermissions(android.Manifest.permission.RECORD_AUDIO);
        annaInvites(GameType.CHECKERS, "10x10", false);
        GameActivity game = open(GameType.CHECKERS);
        View more = game.findViewById(R.id.more);
        assertEquals("Play side by side", sideBySideEntry(more));
        menu(more, 3);
        assertEquals("Stop side by side", sideBySideEntry(more));
        menu(more, 3);
        assertEquals("Play side by side", sideBySideEntry(more));
    }

    @Test
    public void theSoundLinkWaitsWhileTheGameIsAwayAndGoesOnAtItsReturn() throws Exception {
        annaInvites(GameType.CHECKERS, "10x10", false);
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        ActivityController<GameActivity> screen = Screens.start(GameActivity.class, GameActivity.createIntent(app, GameType.CHECKERS, ANNA));
        GameActivity game = screen.get();
        Host.until(() -> game.gameState != null);
        // Switched on, and left before the contact's keys are found.
        game.linkToggle.performClick();
        // The screen stops right after the toggle, before the link has a player.
        screen.pause().stop();
        Screens.settle();
        // This idles the main looper once more, so that anything still queued from the stop has
        // run before the check.
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(game.linkSession.player);
        screen.start().resume();
        // Resuming has to start the player that was held back while the screen was stopped.
        Host.until(() -> game.linkSession.player != null);
    }

    @Test
    public void chessMovesThenADrawOfferedAndAgreed() throws Exception {
        annaInvites(GameType.CHESS, null, false);
        GameActivity game = open(GameType.CHESS);
        game.findViewById(R.id.move_mode_now).performClick();
        PhoneGameTest.tapChess(game, 12);
        PhoneGameTest.tapChess(game, 28);
        game.sendButton.performClick();
        anna.receive();
        assertEquals(java.util.List.of("e4"), hers(GameType.CHESS).moves);
        anna.send(GameEvent.moveText(GameType.CHESS, 1, "e5"));
        // Both conditions matter: her move has to be shown, and it has to be this phone's turn
        // again, before the menu is used.
        Host.until(() -> game.gameState.moves.size() == 2 && game.gameState.isPending());

        menu(game.findViewById(R.id.more), 1);
        Host.until(() -> game.gameState.color == 2);
        anna.receive();
        assertEquals(3, hers(GameType.CHESS).color);
        // The agreement arrives as a plain text written out here, not one built with GameEvent.
        anna.send("\ud83c\udfae Chess: draw agreed.");
        Host.until(() -> game.gameState.status == 6);
        // The status view shows exactly the result text that WispUtils builds for this game and
        // opponent.
        assertEquals(nl.norlavo.wisp.ui.WispUtils.getGameResultText(game, game.gameState, game.opponentName),
                game.statusView.getText().toString());
    }

    @Test
    public void goPassesGivingUpAndAskingAgain() throws Exception {
        annaInvites(GameType.GO, "9x9", true);
        GameActivity game = open(GameType.GO);
        game.findViewById(R.id.move_mode_now).performClick();
        // Views.click also matches a label with a cost after " · ", and clicks its nearest
        // clickable parent.
        Views.click(game.actionsLayout, game.getString(R.string.game_pass));
        Host.until(() -> mine(GameType.GO).moves.size() == 1);
        anna.receive();
        assertEquals(java.util.List.of("pass"), hers(GameType.GO).moves);

        // Anna's answer is lost: asking again names the move waited for.
        menu(game.findViewById(R.id.more), 2);
        // Entry 2 opens a dialog, and asking again happens only once it is confirmed.
        Views.press(android.content.DialogInterface.BUTTON_POSITIVE);
        anna.receive();
        // Her phone marks her move 1 to be sent again.
        assertEquals(1, hers(GameType.GO).priority);

        menu(game.findViewById(R.id.more), 4);
        // Entry 4 asks for confirmation as well; only then is the game over on both phones.
        Views.press(android.content.DialogInterface.BUTTON_POSITIVE);
        Host.until(() -> game.gameState.status == 6);
        anna.receive();
        assertEquals(6, hers(GameType.GO).status);
    }

    @Test
    public void seaBattleShotsAnsweredThenTheFleetShown() throws Exception {
        annaInvites(GameType.SEA_BATTLE, null, false);
        GameActivity game = open(GameType.SEA_BATTLE);
        // Anna, who invited, opens fire on J10 with her fleet's seal.
        anna.does(() -> {
            // Inside does, the context is Anna's phone, where this phone is stored under
            // Peer.OWN_NUMBER.
            GameNode her = ChatGameTest.game(GameHelper.loadGames(anna.context(), Peer.OWN_NUMBER), GameType.SEA_BATTLE);
            // Her shot is delivered to her own phone as if she had sent it, with a token made from
            // her game's key and output bytes, which her phone later checks the shown fleet
            // against.
            return SmsFacade.deliverMessage(anna.context(), Peer.OWN_NUMBER,
                    GameEvent.seaBattleText(0, "- J10", BattleUtils.fleetToken(her.decodeKey(), her.getOutputBytes())), null);
        });
        Host.until(() -> game.gameState.moves.size() == 1 && game.gameState.isPending());
        game.findViewById(R.id.move_mode_now).performClick();
        nl.norlavo.wisp.ui.FleetPanel fleet = (nl.norlavo.wisp.ui.FleetPanel) game.gameBoard;
        // Their waters are the board under the first header.
        float cell = Math.min(fleet.ownBoard.getWidth(), fleet.ownBoard.getHeight()) / 10f;
        tap(fleet.ownBoard, 0.5f * cell, 0.5f * cell); // A1
        game.sendButton.performClick();
        anna.receive();
        // The answer to her shot and the shot at A1 reach her phone in one text.
        assertEquals(2, hers(GameType.SEA_BATTLE).moves.size());

        anna.send(GameEvent.giveUpText(GameType.SEA_BATTLE));
        Host.until(() -> game.gameState.status == 6);
        // The button label holds the opponent's name, so it is built with the same string
        // resource.
        Views.click(game.actionsLayout, game.getString(R.string.game_show_fleet, game.opponentName));
        anna.receive();
        // Her phone checks the fleet against the seal sent with the first shot.
        assertEquals(2, hers(GameType.SEA_BATTLE).tag);
    }

    @Test
    public void raceOnTheSameSudoku() throws Exception {
        nl.norlavo.wisp.ui.ThreadActivity chat = Screens.start(nl.norlavo.wisp.ui.ThreadActivity.class,
                nl.norlavo.wisp.ui.ThreadActivity.createIntent(app, ANNA)).get();
        // isBlocked is waited for before the attach button is used.
        Host.until(() -> chat.isBlocked);
        chat.findViewById(R.id.attach).performClick();
        // The attach button opens a dialog, and the "Game" entry is found by its text in that
        // dialog's views.
        Views.click(org.robolectric.shadows.ShadowDialog.getLatestDialog().getWindow().getDecorView(), "Game");
        Views.pick("Sudoku");
        Views.pick("Normal");
        Views.press(android.content.DialogInterface.BUTTON_POSITIVE);
        Host.until(() -> mine(GameType.SUDOKU) != null);
        anna.receive();
        // Her phone stores the invitation with status 2; saving it with no option on her side
        // accepts, which brings this phone to status 5.
        assertEquals(2, hers(GameType.SUDOKU).status);
        anna.does(() -> GameHelper.saveGame(anna.context(), Peer.OWN_NUMBER, GameType.SUDOKU, null));
        Host.until(() -> mine(GameType.SUDOKU).status == 5);

        GameActivity game = open(GameType.SUDOKU);
        nl.norlavo.wisp.ui.SudokuView sudoku = (nl.norlavo.wisp.ui.SudokuView) game.gameBoard;
        // The puzzle loads after the screen opens, and the loop below reads its cells.
        Host.until(() -> sudoku.puzzle != null);
        float cell = sudoku.boardView.getWidth() / 9f;
        for (int i = 0; i < 81; i++) {
            if (sudoku.puzzle.cells[i] == 0) {
                // Cell i lies in row i / 9, column i % 9. For i = 10 the tap is at (1.5, 1.5)
                // cells, and a candidate of 7 presses numberButtons[6].
                tap(sudoku.boardView, (i % 9 + 0.5f) * cell, (i / 9 + 0.5f) * cell);
                sudoku.numberButtons[sudoku.puzzle.candidates[i] - 1].performClick();
            }
        }
        Host.until(() -> game.sendButton.getVisibility() == View.VISIBLE && game.sendButton.isEnabled());
        game.sendButton.performClick();
        // A score of 0 or more means the solving time has been stored on this phone.
        Host.until(() -> mine(GameType.SUDOKU).scoreBlack >= 0);
        anna.receive();
        // Anna's phone has the time this phone took on the puzzle of the same seed.
        assertEquals(mine(GameType.SUDOKU).scoreBlack, hers(GameType.SUDOKU).scoreWhite);
    }
}
