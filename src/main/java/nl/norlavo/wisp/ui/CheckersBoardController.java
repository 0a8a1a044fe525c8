/*
 * Drives a checkers board view for a game screen. The user builds a move by picking squares one at
 * a time into the selected list, and each board update recomputes which squares to highlight.
 * Legal moves come from replaying the stored game node's move list. A selection counts as a
 * complete move only when exactly one legal move matches it and that move's path has the same
 * length. The view's listener is a MultiCallback bound to this controller, and the controller
 * pushes the board, orientation, last-move squares and targets into the view before invalidating
 * it.
 */
package nl.norlavo.wisp.ui;

import android.view.View;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

import app.listeners.GameBoard;
import app.game.Board;
import app.game.GameEvent;
import app.game.GameNode;
import app.game.GameType;
import app.game.Move;
import nl.norlavo.wisp.R;

public final class CheckersBoardController extends GameBoard {
    public final ChessBoardView boardView;

    /**
     * Holds the square indices picked so far, in order, as a prefix of some legal move's path. The
     * list is cleared when the move count changes between board updates.
     */
    public final ArrayList selected = new ArrayList();

    /**
     * Holds the last game node passed to onBoardChanged. It is null until the first update, and
     * while it is null getCurrentMoves returns an empty list.
     */
    public GameNode board;

    public CheckersBoardController(GameActivity gameActivity) {
        super(gameActivity);
        ChessBoardView chessBoardView = new ChessBoardView(gameActivity);
        this.boardView = chessBoardView;
        chessBoardView.setListener(new MultiCallback(3, this));
    }

    @Override
    public final void clearSelection() {
        this.selected.clear();
    }

    @Override
    public final boolean hasSelection() {
        return !this.selected.isEmpty();
    }

    @Override
    public final String getStatusText(GameNode h1) {
        // An empty selection means the player still has to pick a starting square; otherwise the
        // screen waits for a landing square.
        return this.activity.getString(this.selected.isEmpty() ? R.string.game_status_your_move : R.string.game_status_pick_landing);
    }

    @Override
    public final String getTitle() {
        // Both the title and the share text stay null until the selection completes exactly one
        // legal move.
        Move singleLanding = getSingleLanding();
        if (singleLanding == null) {
            return null;
        }
        return singleLanding.notation();
    }

    @Override
    public final String getShareText(GameNode h1) {
        Move singleLanding = getSingleLanding();
        if (singleLanding == null) {
            return null;
        }
        // The move number passed here is the count of moves already in the node, before this move
        // is added.
        return GameEvent.moveText(GameType.CHECKERS, h1.moves.size(), singleLanding.notation());
    }

    @Override
    public final void onBoardChanged(GameNode h1) {
        GameNode h12 = this.board;
        ArrayList<Integer> arrayList = this.selected;
        // A different move count means the game has advanced, so a half-built selection would
        // refer to a stale position. The first update skips this check because there is no earlier
        // board.
        if (h12 != null && h1.moves.size() != this.board.moves.size()) {
            arrayList.clear();
        }
        this.board = h1;
        HashSet hashSet = new HashSet();
        HashSet<Integer> hashSet2 = new HashSet<>();
        boolean z = h1.isPending();
        List list = h1.moves;
        if (z) {
            // With nothing selected, the first square of every legal move becomes a selectable
            // start.
            if (arrayList.isEmpty()) {
                List<Move> currentMoves = getCurrentMoves();
                Iterator<Move> it = currentMoves.iterator();
                while (it.hasNext()) {
                    hashSet2.add(it.next().path[0]);
                }
            } else if (getSingleLanding() == null) {
                ArrayList<Move> matchingMoves = getMatchingMoves();
                Iterator<Move> it2 = matchingMoves.iterator();
                while (it2.hasNext()) {
                    int[] path = it2.next().getPath();
                    if (path.length > arrayList.size()) {
                        hashSet.add(path[arrayList.size()]);
                    }
                }
            }
        }
        Board replay = GameNode.replay(list);
        // The view is flipped whenever the node's blackFirst flag is false.
        boolean z2 = !h1.blackFirst;
        List arrayList2;
        // Highlights the squares of the last played move. All moves but the last are replayed from
        // the initial board, and the last move is then parsed against that position to get its
        // path. If the last move does not parse, no squares are highlighted.
        if (list.isEmpty()) {
            arrayList2 = Collections.EMPTY_LIST;
        } else {
            Board initialBoard = Board.initialBoard();
            for (int i11 = 0; i11 < list.size() - 1; i11++) {
                initialBoard = initialBoard.applyMove(initialBoard.parseMove((String) list.get(i11)));
            }
            Move parseMove = initialBoard.parseMove((String) list.get(list.size() - 1));
            arrayList2 = new ArrayList();
            if (parseMove != null) {
                for (int element : parseMove.getPath()) {
                    arrayList2.add(element);
                }
            }
        }
        // The selection is copied, so later picks do not change what the view already holds.
        ArrayList arrayList3 = new ArrayList(arrayList);
        ChessBoardView chessBoardView = this.boardView;
        chessBoardView.board = replay;
        chessBoardView.flipped = z2;
        chessBoardView.highlightSquares = new HashSet(arrayList2);
        chessBoardView.hintMoves = arrayList3;
        chessBoardView.legalTargets = new HashSet(hashSet);
        chessBoardView.selectedTargets = new HashSet(hashSet2);
        chessBoardView.invalidate();
    }

    @Override
    public final View getView() {
        return this.boardView;
    }

    public final ArrayList getMatchingMoves() {
        ArrayList<Integer> arrayList = this.selected;
        ArrayList arrayList2 = new ArrayList();
        Iterator it = getCurrentMoves().iterator();
        while (it.hasNext()) {
            Move next = (Move) it.next();
            int[] path = next.getPath();
            // Keeps the moves whose path begins with the selected squares in order. For example,
            // the selection [12, 19] matches the path [12, 19, 26] but not [12, 21].
            if (path.length >= arrayList.size()) {
                boolean z = true;
                for (int i2 = 0; i2 < arrayList.size(); i2++) {
                    z &= path[i2] == arrayList.get(i2).intValue();
                }
                if (z) {
                    arrayList2.add(next);
                }
            }
        }
        return arrayList2;
    }

    public final Move getSingleLanding() {
        ArrayList<Integer> arrayList = this.selected;
        // Fewer than two squares cannot form a move. The method returns null if any matching
        // move's length differs from the selection's length, or if a second match appears. For
        // example, the selection [12, 19] with matches [12, 19] and [12, 19, 26] gives null,
        // because the second match is longer.
        if (arrayList.size() < 2) {
            return null;
        }
        Move move = null;
        Iterator it = getMatchingMoves().iterator();
        while (it.hasNext()) {
            Move move2 = (Move) it.next();
            if (move2.getPath().length != arrayList.size() || move != null) {
                return null;
            }
            move = move2;
        }
        return move;
    }

    public final List getCurrentMoves() {
        GameNode h1 = this.board;
        // Only a pending node yields moves. In every other case, including before the first
        // update, the list is empty.
        return (h1 == null || !h1.isPending()) ? Collections.EMPTY_LIST : GameNode.replay(this.board.moves).legalMoves();
    }
}
