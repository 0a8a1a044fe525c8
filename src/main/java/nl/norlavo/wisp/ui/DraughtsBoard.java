package nl.norlavo.wisp.ui;

import android.view.View;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import nl.norlavo.wisp.R;
import nl.norlavo.wisp.game.Draughts;
import nl.norlavo.wisp.game.Game;
import nl.norlavo.wisp.game.GameKind;
import nl.norlavo.wisp.game.GameText;

/**
 * Checkers' part in the board screen. Captures are made step by step — {@code path} holds the
 * squares picked so far, and a move is only chosen once it matches a complete legal move of the
 * rules, so the capture rules stay in the rules.
 */
final class DraughtsBoard extends GameBoard {

    private final DraughtsBoardView view;
    private Game game;
    /**
     * The squares picked so far, in order. The first square is the piece being moved.
     */
    private final List<Integer> path = new ArrayList<>();

    DraughtsBoard(Host host) {
        super(host);
        view = new DraughtsBoardView(host.activity(), null);
        view.setListener(this::onSquare);
    }

    @Override
    View view() {
        return view;
    }

    /**
     * This is empty when it isn't our turn, so nothing can be picked or marked then.
     */
    private List<Draughts.Move> legal() {
        return game != null && game.myTurn() ? game.draughts().legalMoves() : Collections.emptyList();
    }

    /** Moves whose start matches everything picked so far. */
    private List<Draughts.Move> candidates() {
        List<Draughts.Move> out = new ArrayList<>();
        for (Draughts.Move m : legal()) {
            int[] p = m.path();
            // A move matches when its path starts with every square picked so far.
            if (p.length < path.size()) continue;
            boolean ok = true;
            for (int i = 0; i < path.size(); i++)
                ok &= p[i] == path.get(i);
            if (ok) out.add(m);
        }
        return out;
    }

    /** The one move the pick so far selects, if it does. */
    private Draughts.Move chosen() {
        // A single square only names a piece, not a move yet.
        if (path.size() < 2) return null;
        Draughts.Move found = null;
        // A move is returned only if it is the sole candidate and its full path has been picked.
        for (Draughts.Move m : candidates()) {
            if (m.path().length != path.size()) return null; // longer moves still share this prefix
            if (found != null) return null; // ambiguous
            found = m;
        }
        return found;
    }

    private void onSquare(int square) {
        if (game == null || !game.myTurn()) return;
        if (!path.isEmpty()) {
            // Continue a capture with the next step.
            for (Draughts.Move m : candidates()) {
                int[] p = m.path();
                // The tap extends a capture by one step. The first candidate whose next square it
                // is wins.
                if (p.length > path.size() && p[path.size()] == square) {
                    path.add(square);
                    host.changed();
                    return;
                }
            }
            // Jump straight to the one move that ends on this square.
            var endings = candidates();
            Draughts.Move ending = null;
            int n = 0;
            for (Draughts.Move m : endings)
                if (m.to() == square) {
                    ending = m;
                    n++;
                }
            // When several routes end on the same square, the tap alone cannot choose between
            // them, so the pick starts over from that square.
            if (n == 1) {
                path.clear();
                for (int s : ending.path())
                    path.add(s);
                host.changed();
                return;
            }
        }
        // Start a new pick — only if this square actually has a move.
        path.clear();
        for (Draughts.Move m : legal())
            if (m.from() == square) {
                path.add(square);
                break;
            }
        // This is called even after a plain clear, so the board redraws without the old pick.
        host.changed();
    }

    @Override
    void show(Game g) {
        // A change in the move count means a move was played by either side, so a half-built pick
        // no longer fits the position.
        if (game != null && g.moves.size() != game.moves.size()) path.clear();
        game = g;
        Set<Integer> targets = new HashSet<>();
        Set<Integer> movable = new HashSet<>();
        // Movable pieces are marked only before a pick. Next-step targets are marked only while
        // the pick is still unfinished.
        if (g.myTurn()) {
            if (path.isEmpty()) {
                for (Draughts.Move m : legal())
                    movable.add(m.from());
            } else if (chosen() == null) {
                for (Draughts.Move m : candidates()) {
                    int[] p = m.path();
                    if (p.length > path.size()) targets.add(p[path.size()]);
                }
            }
        }
        // The path is handed over as a copy, so later picks here do not change what the view
        // holds.
        view.show(g.draughts(), !g.meFirst, lastMove(g), new ArrayList<>(path), targets, movable);
    }

    @Override
    String moveText(Game g) {
        Draughts.Move m = chosen();
        return m == null ? null : GameText.move(GameKind.CHECKERS, g.moves.size(), m.notation());
    }

    @Override
    String moveLabel(Game g) {
        Draughts.Move m = chosen();
        return m == null ? null : m.notation();
    }

    @Override
    boolean hasSelection() {
        return !path.isEmpty();
    }

    @Override
    void clear() {
        path.clear();
    }

    @Override
    String hint(Game g) {
        return host.activity()
                .getString(path.isEmpty() ? R.string.game_status_your_move : R.string.game_status_pick_landing);
    }

    /** Where the last move went, for the mark under the pieces. Empty when it cannot be followed. */
    private static List<Integer> lastMove(Game g) {
        // The game is replayed from the start on every show, so the cost grows with the game's
        // length. If the last move isn't found, the result is an empty list.
        if (g.moves.isEmpty()) return Collections.emptyList();
        // Replay to the move before.
        Draughts before = Draughts.start();
        for (int i = 0; i < g.moves.size() - 1; i++) {
            var m = before.find(g.moves.get(i));
            before = before.play(m);
        }
        var last = before.find(g.moves.get(g.moves.size() - 1));
        List<Integer> squares = new ArrayList<>();
        if (last != null)
            for (int s : last.path())
                squares.add(s);
        return squares;
    }
}
