/*
 * Drives a Go game inside GameActivity through the GameBoard hooks. onBoardChanged rebuilds the
 * position from the game's moves. It pushes the last move, the marked point as a ghost and the
 * dead-stone marks into a BoardView5. getActions builds the buttons from the game's pass state and
 * its check value. The status, share and title texts come from the same game and from markedPoint.
 * The selection lives across calls and is cleared whenever the move count or the double-pass state
 * changes.
 */
package nl.norlavo.wisp.ui;

import android.view.View;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import nl.norlavo.wisp.game.Go;
import app.game.GameEvent;
import app.game.GameNode;
import app.game.GameType;
import app.game.GoBoard;
import nl.norlavo.wisp.R;
import app.listeners.GameBoard;

/**
 * Go controller: supplies the board view, the status texts and the game-specific
 * actions (pass, propose dead stones, agree to score, play on).
 */
public final class GameActionMenu extends GameBoard {

    public final BoardView5 boardView;
    /** The game state shown last. */
    public GameNode game;
    /** Position built from the game's moves. */
    public Go.Replay board;
    /**
     * The point the user has picked, or null; it is the title, the move in the share text and the
     * ghost stone on the board.
     */
    public String markedPoint;
    /** Points marked dead, in selection order. */
    public final LinkedHashSet<String> marks = new LinkedHashSet<>();

    public GameActionMenu(GameActivity a) {
        super(a);
        boardView = new BoardView5(a);
        boardView.controller = new MultiCallback(4, this);
    }

    @Override
    public final void clearSelection() {
        markedPoint = null;
        marks.clear();
    }

    @Override
    public final boolean hasSelection() { return markedPoint != null; }

    @Override
    public final String getStatusText(GameNode g) {
        return host.getString(R.string.game_status_your_move_go);
    }

    /**
     * The status while the game is being scored, by who has proposed dead stones: check 3 is
     * their proposal, 2 ours, 1 none yet, when it is ours to make after the passes.
     */
    public final String getStatusText(String opponent, GameNode g) {
        GameActivity activity = host;
        if (g.check == 3) return activity.getString(R.string.game_status_scoring_theirs, opponent);
        if (g.check == 2) return activity.getString(R.string.game_status_scoring_proposed, opponent);
        if (g.isAfterPasses()) return activity.getString(R.string.game_status_scoring_mine);
        return activity.getString(R.string.game_status_scoring_wait, opponent);
    }

    @Override
    public final String getShareText(GameNode g) {
        // There is no move text without a picked point; the move number is the count of moves so
        // far.
        if (markedPoint == null) return null;
        return GameEvent.moveText(GameType.GO, g.moves.size(),
                markedPoint);
    }

    @Override
    public final String getTitle() { return markedPoint; }

    @Override
    public final String getDebugText(GameNode g) {
        return g.note != null ? host.getString(R.string.game_score, g.note) : null;
    }

    @Override
    public final List<PendingAction2> getActions(GameNode g) {
        GameActivity activity = host;
        List<PendingAction2> acts = new ArrayList<>();
        // Actions come in a fixed order. Pass is added while pending. Propose dead is added after
        // the passes unless check is 2. Agree is added only when the game ends in a double pass
        // and check is 3. Play on is added whenever it ends in a double pass.
        if (g.isPending()) {
            acts.add(new PendingAction2(activity
                    .getString(R.string.game_pass),
                    new androidx.activity.RunnableDispatcher(this, 29, g)));
        }
        if (g.isAfterPasses() && g.check != 2) {
            acts.add(new PendingAction2(activity
                    .getString(R.string.game_propose_dead),
                    new GoMessageTask(this, 0)));
        }
        if (g.endsInDoublePass() && g.check == 3) {
            acts.add(new PendingAction2(activity
                    .getString(R.string.game_agree_score),
                    new GoMessageTask(this, 1)));
        }
        if (g.endsInDoublePass()) {
            acts.add(new PendingAction2(activity
                    .getString(R.string.game_play_on),
                    new GoMessageTask(this, 2)));
        }
        return acts;
    }

    @Override
    public final void onBoardChanged(GameNode g) {
        // The first call has no previous game and keeps the selection; later calls drop it once
        // the move count or the double-pass state differs, so a pick never carries over to a
        // changed position.
        if (this.game != null
                && (g.moves.size() != this.game.moves.size()
                || g.endsInDoublePass() != this.game.endsInDoublePass())) {
            clearSelection();
        }
        this.game = g;
        // Any size string other than 19x19 or 13x13, null included, gives a 9 board.
        Go.Replay b = Go.Replay.fromMoves("19x19".equals(g.boardSize) ? 19
                : "13x13".equals(g.boardSize) ? 13 : 9, g.moves);
        this.board = b;
        // game and board are stored even when the moves do not replay; the view then keeps its
        // previous contents.
        if (b == null) return;
        GoBoard gb = b.board;
        int size = gb.size;
        int selCol = -1, selRow = -1;
        if (!g.moves.isEmpty()) {
            int idx = gb.parseCoord(g.moves.get(g.moves.size() - 1));
            if (idx >= 0) {
                // Indices are row-major: on a 9 board, idx 20 gives column 20 % 9 = 2 and row 20 /
                // 9 = 2; a negative idx leaves both at -1.
                selCol = idx % size;
                selRow = idx / size;
            }
        }
        int ghostCol = -1, ghostRow = -1;
        if (this.markedPoint != null) {
            int idx = gb.parseCoord(this.markedPoint);
            ghostCol = idx % size;
            ghostRow = idx / size;
        }
        Set marks = new HashSet<>();
        // While dead stones are being chosen (after the passes, check not 2) the local marks are
        // shown in selection order; otherwise the game's own g.fleet is used.
        List fleet = g.isAfterPasses() && g.check != 2
                ? new ArrayList<>(this.marks) : g.fleet;
        HashSet dead = gb
                .toIndices(fleet);
        // toIndices may return null, which leaves the mark set empty.
        if (dead != null) marks.addAll(dead);
        boolean g2 = gb.closed;
        BoardView5 boardView2 = this.boardView;
        boardView2.board = gb;
        boardView2.selectedCol = selCol;
        boardView2.selectedRow = selRow;
        boardView2.ghostCol = ghostCol;
        boardView2.ghostRow = ghostRow;
        boardView2.ghostBlack = g2;
        boardView2.markedCells = new HashSet<>(marks);
        boardView.invalidate();
    }

    @Override
    public final View getView() {
        return boardView;
    }
}
