package nl.norlavo.wisp.game;

import app.game.GoBoard;
import app.game.GoSearch;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * A Go position: the stones on a 9, 13 or 19 board and whose turn it is. The rules of play
 * (captures, no suicide, no immediate ko recapture) are those of {@link GoSearch}; naming points,
 * dead stones and area scoring with 7.5 komi are those of {@link GoBoard}. Black (1) moves first,
 * white is 2. Points are row-major, x the column (A..T without I) and y the row from 1.
 */
public final class Go {

    public final int size;
    /** The same position as the main game code keeps it. */
    public final GoBoard board;
    private final boolean blackToMove;

    Go(GoBoard board, boolean blackToMove) {
        this.size = board.size;
        this.board = board;
        this.blackToMove = blackToMove;
    }

    /** An empty board of this size, black to move. */
    public static Go empty(int size) {
        return new Go(GoBoard.create(size), true);
    }

    /** The board size a board name stands for: "13x13" and "19x19", anything else 9. */
    public static int sizeOf(String board) {
        return "13x13".equals(board) ? 13 : "19x19".equals(board) ? 19 : 9;
    }

    /** A score as it is written: "B+7", "W+6.5". */
    public static String result(double score) {
        double abs = Math.abs(score);
        String margin = abs == Math.floor(abs) ? String.valueOf((long) abs) : String.format(Locale.ROOT, "%.1f", abs);
        return (score > 0 ? "B+" : "W+") + margin;
    }

    public boolean blackToMove() {
        return blackToMove;
    }

    /** 0 empty, 1 black, 2 white. */
    public int stone(int x, int y) {
        return ((byte[]) board.data)[y * size + x];
    }

    public String name(int x, int y) {
        return board.toName(y * size + x);
    }

    /** The point a name stands for, or -1 (also for a pass). */
    public int point(String name) {
        return board.parseCoord(name);
    }

    /** One point of every group the names touch, or null when one names no stone. */
    public List<String> canonicalDead(Collection<String> points) {
        return board.findGroups(points);
    }

    /** All stones of the groups the names touch, or null when one names no stone. */
    public Set<Integer> deadStones(Collection<String> points) {
        return board.toIndices(points);
    }

    /** The area score for black with these stones taken off, 7.5 komi included. */
    public double score(Set<Integer> dead) {
        return board.score(dead instanceof HashSet ? (HashSet<Integer>) dead : new HashSet<>(dead));
    }

    /** A search board of this position, for playouts. */
    public GoSearch search() {
        return GoSearch.fromBoard(board);
    }

    /** The position after a game's moves. */
    public static final class Replay {
        public final Go position;
        public final GoBoard board;
        private final GoSearch search;

        Replay(GoSearch search) {
            this.search = search;
            byte[] stones = new byte[search.area];
            for (int i = 0; i < stones.length; i++) stones[i] = (byte) search.cells[i];
            // A closed board tells GoSearch.fromBoard that black (1) is to move.
            this.board = new GoBoard(search.size, search.turn == 1, stones);
            this.position = new Go(board, search.turn == 1);
        }

        /** The replay of the moves on a board of this size, or null when one of them is illegal. */
        public static Replay of(int size, List<String> moves) {
            if (size != 9 && size != 13 && size != 19) return null;
            GoBoard empty = GoBoard.create(size);
            GoSearch search = GoSearch.fromBoard(empty);
            for (String move : moves) {
                if (!play(search, empty, move)) return null;
            }
            return new Replay(search);
        }

        public static Replay forBoardSize(int size, List<String> moves) {
            return of(size, moves);
        }

        public static Replay fromMoves(int size, List<String> moves) {
            return of(size, moves);
        }

        private static boolean play(GoSearch search, GoBoard names, String move) {
            if ("pass".equalsIgnoreCase(move)) {
                search.turn = 3 - search.turn;
                search.koPoint = -1;
                search.passes++;
                search.lastMove = -1;
                return true;
            }
            int at = names.parseCoord(move);
            return at >= 0 && search.tryPlay(at, search.turn);
        }

        /** The move as it is stored ("pass", "C4"), or null when it is not legal now. */
        public String canonical(String text) {
            if (text == null) return null;
            String move = text.trim();
            if (move.equalsIgnoreCase("pass")) return "pass";
            int at = board.parseCoord(move);
            if (at < 0) return null;
            GoSearch trial = search.copy();
            return trial.tryPlay(at, trial.turn) ? board.toName(at) : null;
        }

        public String lookup(String text) {
            return canonical(text);
        }

        /** The legal points for the side to move, by name. */
        public List<String> legalPoints() {
            List<String> points = new ArrayList<>();
            for (int at = 0; at < search.area; at++) {
                if (search.cells[at] != 0) continue;
                GoSearch trial = search.copy();
                if (trial.tryPlay(at, trial.turn)) points.add(board.toName(at));
            }
            return points;
        }

        /** A copy of the search board, with the ko point and turn of the game. */
        public GoSearch search() {
            return search.copy();
        }
    }
}
