package nl.norlavo.wisp.ui;

import android.view.View;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import app.features.MessageStore;
import app.game.GameMessage;
import app.game.GameNode;
import game.GameType;
import app.game.GoBoard;
import nl.norlavo.wisp.R;
import panels.PuzzlePanel;

/**
 * Go controller: supplies the board view, the status texts and the game-specific
 * actions (pass, propose dead stones, agree to score, play on).
 */
public final class GameActionMenu extends PuzzlePanel {

    public final BoardView5 boardView;
    /** The game state shown last. */
    public GameNode game;
    /** Position built from the game's moves. */
    public MessageStore board;
    /**
     * The pending move; non-null makes hasPendingMove() true.
     */
    public String markedPoint;
    /** Points marked dead, in selection order. */
    public final LinkedHashSet<String> marks = new LinkedHashSet<>();

    public GameActionMenu(GameActivity a) {
        super(a);
        boardView = new BoardView5(a);
        boardView.callback = new MultiCallback(4, this);
    }

    @Override
    public final void reset() {
        markedPoint = null;
        marks.clear();
    }

    @Override
    public final boolean hasPendingMove() { return markedPoint != null; }

    @Override
    public final String getStatusText(GameNode g) {
        return ((GameActivity) host).getString(R.string.game_status_your_move_go);
    }

    @Override
    public final String getPendingMoveText(GameNode g) {
        if (markedPoint == null) return null;
        return GameMessage.moveText(GameType.GO, g.moves.size(),
                markedPoint);
    }

    @Override
    public final String getPendingMove() { return markedPoint; }

    @Override
    public final String getScoreText(GameNode g) {
        return g.note != null ? ((GameActivity) host).getString(R.string.game_score, g.note) : null;
    }

    @Override
    public final List<PendingAction2> getActions(GameNode g) {
        GameActivity activity = (GameActivity) host;
        List<PendingAction2> acts = new ArrayList<>();
        if (g.isPending()) {
            acts.add(new PendingAction2(activity
                    .getString(R.string.game_pass),
                    new androidx.activity.o_2(this, 29, g)));
        }
        // The actions are added in this order: pass, propose dead, agree to score, play on.
        // Proposing requires passes and a check other than 2; agreeing requires a double pass and
        // check 3.
        if (g.isAfterPasses() && g.check != 2) {
            acts.add(new PendingAction2(activity
                    .getString(R.string.game_propose_dead),
                    new GoActionTask(this, 0)));
        }
        if (g.endsInDoublePass() && g.check == 3) {
            acts.add(new PendingAction2(activity
                    .getString(R.string.game_agree_score),
                    new GoActionTask(this, 1)));
        }
        if (g.endsInDoublePass()) {
            acts.add(new PendingAction2(activity
                    .getString(R.string.game_play_on),
                    new GoActionTask(this, 2)));
        }
        return acts;
    }

    @Override
    public final void update(GameNode g) {
        // A new move or a changed double-pass state drops the pending point and the dead marks,
        // which belong to the old position. On the first call, with game still null, nothing is
        // reset.
        if (this.game != null
                && (g.moves.size() != this.game.moves.size()
                || g.endsInDoublePass() != this.game.endsInDoublePass())) {
            reset();
        }
        this.game = g;
        // The board side comes from boardSize: "19x19" gives 19, "13x13" gives 13, and anything
        // else, null included, gives 9.
        MessageStore b = MessageStore.fromMoves("19x19".equals(g.boardSize) ? 19
                : "13x13".equals(g.boardSize) ? 13 : 9, g.moves);
        this.board = b;
        // When fromMoves returns null, game and board are already replaced but the view keeps its
        // old state.
        if (b == null) return;
        GoBoard gb = (GoBoard) b.position;
        int size = gb.size;
        int selCol = -1, selRow = -1;
        if (!g.moves.isEmpty()) {
            int idx = gb.indexOf((String) g.moves.get(g.moves.size() - 1));
            if (idx >= 0) {
                // Indexes are row-major: with size 9, index 40 gives column 4, row 4. A negative
                // index leaves no highlight.
                selCol = idx % size;
                selRow = idx / size;
            }
        }
        int ghostCol = -1, ghostRow = -1;
        if (this.markedPoint != null) {
            int idx = gb.indexOf(this.markedPoint);
            ghostCol = idx % size;
            ghostRow = idx / size;
        }
        Set marks = new HashSet<>();
        // While dead stones are being proposed (after passes, check not 2), the local selection is
        // shown in selection order; otherwise it is the game's fleet.
        List fleet = g.isAfterPasses() && g.check != 2
                ? new ArrayList<>(this.marks) : g.fleet;
        HashSet dead = gb
                .pointsOf(fleet);
        if (dead != null) marks.addAll(dead);
        // The ghost stone takes the colour of the side to play.
        boolean g2 = gb.blackToPlay;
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
