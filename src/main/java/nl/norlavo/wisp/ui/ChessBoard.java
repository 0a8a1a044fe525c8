/*
 * Lets the user enter a chess move with two taps, checked against the legal moves of the replayed
 * position, and previews it before it is sent. The fields from and chosen hold that two-step
 * selection between calls. Taps update them and notify the host, and show redraws from them.
 * moveText and moveLabel return text only once a move is chosen. A change in the game's move count
 * wipes the selection, so a stale pick never outlives a new move.
 */
package nl.norlavo.wisp.ui;

import android.view.View;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import nl.norlavo.wisp.R;
import nl.norlavo.wisp.game.Chess;
import nl.norlavo.wisp.game.Game;
import nl.norlavo.wisp.game.GameKind;
import nl.norlavo.wisp.game.GameText;

/**
 * Chess on the shared surface: tap piece then destination, with a promotion picker when
 * more than one legal move joins the two squares.
 */
final class ChessBoard extends GameBoard {

    private final ChessBoardView view;
    /**
     * Source square of the first tap; it stays set after a move is chosen.
     */
    private int from = -1;          // tap 1 (-1 = nothing picked)
    private Chess.Move chosen;      // tap 2, with promotion resolved
    private Game game;
    private Chess.Replay replay;

    ChessBoard(GameBoard.Host host) {
        super(host);
        view = new ChessBoardView(host.activity());
        view.setListener(this::onSquare);
    }

    @Override View view() { return view; }

    /**
     * Empty unless it is my turn and a replay exists, so taps can neither pick nor move while
     * waiting.
     */
    private List<Chess.Move> legal() {
        if (game == null || !game.myTurn() || replay == null) return Collections.emptyList();
        return replay.position.legalMoves();
    }

    private void onSquare(int sq) {
        if (game == null || !game.myTurn()) return;
        // With a piece picked, all legal moves between the two squares are gathered; more than one
        // means promotion variants.
        if (from >= 0) {
            List<Chess.Move> hits = new ArrayList<>();
            for (Chess.Move m : legal()) {
                if (m.from() == from && m.to() == sq) hits.add(m);
            }
            if (hits.size() == 1) { chosen = hits.get(0); host.changed(); return; }
            if (hits.size() > 1) { promote(hits); return; }
        }
        // Pick (or re-pick) a piece with something legal to do.
        from = -1;
        chosen = null;
        for (Chess.Move m : legal()) {
            if (m.from() == sq) { from = sq; break; }
        }
        host.changed();
    }

    private void promote(List<Chess.Move> options) {
        // Piece codes: queen, rook, bishop, knight.
        int[] kinds = { 5, 4, 3, 2 };
        String[] items = {
                host.activity().getString(R.string.game_piece_queen),
                host.activity().getString(R.string.game_piece_rook),
                host.activity().getString(R.string.game_piece_bishop),
                host.activity().getString(R.string.game_piece_knight) };
        new MaterialAlertDialogBuilder(host.activity())
                .setTitle(R.string.game_promote_title)
                .setItems(items, (d, which) -> {
                    int promo = kinds[which];
                    for (Chess.Move m : options) {
                        // Each promotion variant differs only in its code, so at most one option
                        // matches the picked entry.
                        if (m.promotion() == promo) chosen = m;
                    }
                    host.changed();
                })
                .show();
    }

    @Override
    void show(Game g) {
        // A different move count means a move was played by either side since the last render, so
        // the old selection no longer applies.
        if (game != null && g.moves.size() != game.moves.size()) clear();
        game = g;
        replay = g.chess();
        if (replay == null) return;
        List<Integer> targets = new ArrayList<>();
        // Landing targets appear only between the two taps; once a move is chosen they disappear.
        if (from >= 0 && chosen == null) {
            for (Chess.Move m : legal()) {
                if (m.from() == from) targets.add(m.to());
            }
        }
        Chess shown = replay.position;     // the current position when nothing is chosen
        List<Integer> last = new ArrayList<>();
        if (chosen != null) {
            // A chosen move is previewed by drawing the position after it and highlighting its
            // squares.
            shown = replay.position.play(chosen);
            last.add(chosen.from());
            last.add(chosen.to());
        } else if (!g.moves.isEmpty()) {
            // Without a pending choice, the last played move is highlighted by replaying all but
            // that move and resolving its text in the earlier position.
            Chess.Replay before =
                    Chess.Replay.of(g.moves.subList(0, g.moves.size() - 1));
            Chess.Move laid = before == null ? null
                    : before.position.find(g.moves.get(g.moves.size() - 1));
            if (laid != null) {
                last.add(laid.from());
                last.add(laid.to());
            }
        }
        view.show(shown, !g.meWhite(), last, chosen == null ? from : -1, targets);
    }

    @Override String moveText(Game g) {
        return (chosen == null || replay == null) ? null
                : GameText.move(GameKind.CHESS, g.moves.size(), replay.position.san(chosen));
    }

    @Override String moveLabel(Game g) {
        return (chosen == null || replay == null) ? null : replay.position.san(chosen);
    }

    @Override boolean hasSelection() { return from >= 0 || chosen != null; }

    @Override void clear() { from = -1; chosen = null; }

    @Override String hint(Game g) {
        int res = from < 0 ? R.string.game_status_your_move
                : R.string.game_status_pick_landing;
        return host.activity().getString(res);
    }

    @Override List<Extra> extras(Game g) {
        Chess.Replay r = g.chess();
        // Replays from the game each time rather than using the cached replay; outside play, or
        // when no draw is claimable, no extra button is offered.
        if (g.status != Game.Status.PLAYING || r == null || !r.claimableDraw()) {
            return Collections.emptyList();
        }
        return List.of(new Extra(host.activity().getString(R.string.game_claim_draw),
                () -> host.send(GameText.claimDraw(GameKind.CHESS))));
    }
}
