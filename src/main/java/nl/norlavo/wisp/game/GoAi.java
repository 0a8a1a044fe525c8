package nl.norlavo.wisp.game;

import app.game.DraughtsSearch;
import app.game.GoSearch;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Random;
import java.util.Set;

/**
 * A Go opponent: random playouts (Monte Carlo) from each candidate point, played with the rules
 * and the playout policy of {@link GoSearch}, scored by area with komi. Dead stones at the end are
 * the stones that playouts mostly lose ({@link DraughtsSearch#selectLikelyMoves}).
 */
public final class GoAi {

    private GoAi() {
    }

    /** What the phone plays: a point or "pass", or giving up. */
    public static final class Choice {
        public final String move;
        public final boolean resign;

        Choice(String move, boolean resign) {
            this.move = move;
            this.resign = resign;
        }
    }

    /**
     * Picks a move for the side to move. It passes when the other side just passed and it is
     * ahead, or when no point is worth playing; it gives up when no playout is won late in a game.
     */
    public static Choice choose(Go.Replay go, boolean lastWasPass, Strength strength, Random random) {
        GoSearch root = go.search();
        int color = root.turn;
        if (lastWasPass) {
            double ahead = scoreFor(go.position, deadStones(go.position, random), color);
            if (ahead > 0) return new Choice("pass", false);
        }
        List<Integer> candidates = new ArrayList<>();
        for (int at = 0; at < root.area; at++) {
            if (root.cells[at] != 0 || root.isEye(at, color)) continue;
            GoSearch trial = root.copy();
            if (trial.tryPlay(at, color)) candidates.add(at);
        }
        if (candidates.isEmpty()) return new Choice("pass", false);
        Collections.shuffle(candidates, random);
        boolean easy = strength == Strength.EASY;
        // The playout budget is shared among at most this many candidates, so a big board does
        // not take longer than a small one.
        int maxCandidates = easy ? 24 : 48;
        if (candidates.size() > maxCandidates) candidates = new ArrayList<>(candidates.subList(0, maxCandidates));
        int budget = easy ? 240 : 1200;
        int perMove = Math.max(2, budget / candidates.size());
        int best = -1;
        double bestRate = -1;
        for (int at : candidates) {
            int wins = 0;
            for (int i = 0; i < perMove; i++) {
                GoSearch sim = root.copy();
                sim.tryPlay(at, color);
                sim.playRandom(random);
                double black = sim.estimateScore();
                if (color == 1 ? black > 0 : black < 0) wins++;
            }
            // An easy opponent blurs its judgement with noise.
            double rate = wins / (double) perMove + (easy ? random.nextDouble() * 0.3 : random.nextDouble() * 0.01);
            if (rate > bestRate) {
                bestRate = rate;
                best = at;
            }
        }
        int stones = root.countStones();
        if (!easy && bestRate < 0.02 && stones > root.area / 2) return new Choice(null, true);
        return new Choice(go.board.toName(best), false);
    }

    /** The score for a side (1 black, 2 white) with these stones taken off; positive is ahead. */
    public static double scoreFor(Go position, List<String> dead, int side) {
        Set<Integer> off = dead == null ? null : position.deadStones(dead);
        double black = position.score(off == null ? new HashSet<>() : off);
        return side == 1 ? black : -black;
    }

    /** The groups the phone takes to be dead, one point of each. */
    @SuppressWarnings("unchecked")
    public static List<String> deadStones(Go position, Random random) {
        List<String> dead = DraughtsSearch.selectLikelyMoves(position.board, random);
        return dead == null ? new ArrayList<>() : dead;
    }
}
