package app.game;

import nl.norlavo.wisp.game.Chess;

import java.util.Comparator;

/**
 * Orders chess moves for the search (case 0): the most promising first, by
 * DraughtsSearch.moveValue in the position given.
 */
public final class RestoredBundle implements Comparator<Chess.Move> {
    public final int kind;
    public final Object target;

    public RestoredBundle(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public int compare(Chess.Move a, Chess.Move b) {
        Chess position = (Chess) target;
        // Higher values sort first.
        return Integer.compare(DraughtsSearch.moveValue(position, b), DraughtsSearch.moveValue(position, a));
    }
}
