package nl.norlavo.wisp.game;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A chess position and the rules: legal moves with castling, en passant and promotion, check,
 * mate and stalemate, and moves in standard algebraic notation (SAN), the form they travel in.
 *
 * <p>Squares are 0..63, a1 = 0, b1 = 1 ... h8 = 63, so a square's file is {@code sq % 8} and its
 * rank {@code sq / 8}. Pieces are 1 pawn, 2 knight, 3 bishop, 4 rook, 5 queen, 6 king; white's are
 * positive, black's negative, 0 is an empty square.
 *
 * <p>The main game code knows this class as its chess position and board, and {@link Replay} as
 * the replay of a game's moves; both sides of the app share this one set of rules.
 */
public final class Chess {

    public static final int PAWN = 1, KNIGHT = 2, BISHOP = 3, ROOK = 4, QUEEN = 5, KING = 6;

    /** Castling rights: white short, white long, black short, black long. */
    static final int WHITE_SHORT = 1, WHITE_LONG = 2, BLACK_SHORT = 4, BLACK_LONG = 8;

    private static final int[] KNIGHT_STEPS = {17, 15, 10, 6, -17, -15, -10, -6};
    private static final int[][] KNIGHT_DELTAS = {{1, 2}, {-1, 2}, {2, 1}, {-2, 1}, {1, -2}, {-1, -2}, {2, -1}, {-2, -1}};
    private static final int[][] KING_DELTAS = {{1, 0}, {-1, 0}, {0, 1}, {0, -1}, {1, 1}, {1, -1}, {-1, 1}, {-1, -1}};
    private static final int[][] ROOK_DELTAS = {{1, 0}, {-1, 0}, {0, 1}, {0, -1}};
    private static final int[][] BISHOP_DELTAS = {{1, 1}, {1, -1}, {-1, 1}, {-1, -1}};
    private static final String LETTERS = " PNBRQK";

    /** The 64 squares; not to be changed. */
    public final int[] squares;
    public final boolean whiteToMove;
    /** The same as whiteToMove, under the name some callers use. */
    public final boolean turn;
    /** Castling rights still held, as the bits above. */
    public final int castling;
    /** The square a pawn that just advanced two passed over, or -1. */
    public final int enPassantSquare;
    /** Half-moves since the last capture or pawn move (the fifty- and seventy-five-move rules). */
    public final int halfmoveClock;
    public final int halfMoves;
    /** The move number, starting at 1 and counting up after black's move. */
    public final int fullMoves;

    private ArrayList<Move> legal;

    Chess(int[] squares, boolean whiteToMove, int castling, int enPassantSquare, int halfmoveClock, int fullMoves) {
        this.squares = squares;
        this.whiteToMove = whiteToMove;
        this.turn = whiteToMove;
        this.castling = castling;
        this.enPassantSquare = enPassantSquare;
        this.halfmoveClock = halfmoveClock;
        this.halfMoves = halfmoveClock;
        this.fullMoves = fullMoves;
    }

    /** The starting position, white to move. */
    public static Chess start() {
        int[] sq = new int[64];
        int[] back = {ROOK, KNIGHT, BISHOP, QUEEN, KING, BISHOP, KNIGHT, ROOK};
        for (int file = 0; file < 8; file++) {
            sq[file] = back[file];
            sq[8 + file] = PAWN;
            sq[48 + file] = -PAWN;
            sq[56 + file] = -back[file];
        }
        return new Chess(sq, true, WHITE_SHORT | WHITE_LONG | BLACK_SHORT | BLACK_LONG, -1, 0, 1);
    }

    public static Chess startPosition() {
        return start();
    }

    /** One move: from and to squares, the promotion piece (0 for none), en passant and castling. */
    public static final class Move {
        public final int from;
        public final int to;
        public final int promotion;
        public final boolean enPassant;
        public final boolean castle;

        public Move(int from, int to, int promotion, boolean enPassant, boolean castle) {
            this.from = from;
            this.to = to;
            this.promotion = promotion;
            this.enPassant = enPassant;
            this.castle = castle;
        }

        public int from() { return from; }

        public int to() { return to; }

        public int promotion() { return promotion; }

        @Override
        public boolean equals(Object o) {
            return o instanceof Move && ((Move) o).from == from && ((Move) o).to == to
                    && ((Move) o).promotion == promotion;
        }

        @Override
        public int hashCode() {
            return (from * 64 + to) * 8 + promotion;
        }

        @Override
        public String toString() {
            return squareName(from) + squareName(to) + (promotion == 0 ? "" : String.valueOf(LETTERS.charAt(promotion)));
        }
    }

    // ── board queries ───────────────────────────────────────────────────────

    public int piece(int square) {
        return squares[square];
    }

    public boolean whiteToMove() {
        return whiteToMove;
    }

    public int halfMoves() {
        return halfmoveClock;
    }

    /** "e4" for square 28. */
    public static String squareName(int square) {
        return "abcdefgh".charAt(square % 8) + String.valueOf(square / 8 + 1);
    }

    /** The square named, or -1. */
    public static int parseSquare(String name) {
        if (name == null || name.length() != 2) return -1;
        int file = name.charAt(0) - 'a';
        int rank = name.charAt(1) - '1';
        return file < 0 || file > 7 || rank < 0 || rank > 7 ? -1 : rank * 8 + file;
    }

    private static int at(int file, int rank) {
        return file < 0 || file > 7 || rank < 0 || rank > 7 ? -1 : rank * 8 + file;
    }

    private int kingSquare(boolean white) {
        int king = white ? KING : -KING;
        for (int i = 0; i < 64; i++)
            if (squares[i] == king) return i;
        return -1;
    }

    /** Whether a piece of the given side attacks the square. */
    public boolean attacked(int square, boolean byWhite) {
        int sign = byWhite ? 1 : -1;
        int file = square % 8, rank = square / 8;
        // Pawns attack diagonally forward, so a white pawn attacking this square stands one rank
        // below it.
        int pawnRank = rank - sign;
        for (int df = -1; df <= 1; df += 2) {
            int s = at(file + df, pawnRank);
            if (s >= 0 && squares[s] == sign * PAWN) return true;
        }
        for (int[] d : KNIGHT_DELTAS) {
            int s = at(file + d[0], rank + d[1]);
            if (s >= 0 && squares[s] == sign * KNIGHT) return true;
        }
        for (int[] d : KING_DELTAS) {
            int s = at(file + d[0], rank + d[1]);
            if (s >= 0 && squares[s] == sign * KING) return true;
        }
        if (slides(file, rank, ROOK_DELTAS, sign * ROOK, sign * QUEEN)) return true;
        return slides(file, rank, BISHOP_DELTAS, sign * BISHOP, sign * QUEEN);
    }

    private boolean slides(int file, int rank, int[][] deltas, int slider, int queen) {
        for (int[] d : deltas) {
            for (int step = 1; ; step++) {
                int s = at(file + d[0] * step, rank + d[1] * step);
                if (s < 0) break;
                int p = squares[s];
                if (p == 0) continue;
                if (p == slider || p == queen) return true;
                break;
            }
        }
        return false;
    }

    /** Whether the side to move is in check. */
    public boolean inCheck() {
        int king = kingSquare(whiteToMove);
        return king >= 0 && attacked(king, !whiteToMove);
    }

    // ── move generation ─────────────────────────────────────────────────────

    /** Every legal move of the side to move; empty at mate and stalemate. */
    public ArrayList<Move> legalMoves() {
        if (legal == null) {
            ArrayList<Move> moves = new ArrayList<>();
            for (Move move : pseudoMoves()) {
                Chess after = play(move);
                int king = after.kingSquare(whiteToMove);
                if (king >= 0 && !after.attacked(king, !whiteToMove)) moves.add(move);
            }
            legal = moves;
        }
        return new ArrayList<>(legal);
    }

    public ArrayList<Move> allMoves() {
        return legalMoves();
    }

    private ArrayList<Move> pseudoMoves() {
        ArrayList<Move> moves = new ArrayList<>();
        int sign = whiteToMove ? 1 : -1;
        for (int from = 0; from < 64; from++) {
            int p = squares[from] * sign;
            if (p <= 0) continue;
            int file = from % 8, rank = from / 8;
            switch (p) {
                case PAWN: {
                    int forward = at(file, rank + sign);
                    int lastRank = whiteToMove ? 7 : 0;
                    int homeRank = whiteToMove ? 1 : 6;
                    if (forward >= 0 && squares[forward] == 0) {
                        addPawn(moves, from, forward, forward / 8 == lastRank, false);
                        int two = at(file, rank + 2 * sign);
                        if (rank == homeRank && squares[two] == 0)
                            moves.add(new Move(from, two, 0, false, false));
                    }
                    for (int df = -1; df <= 1; df += 2) {
                        int to = at(file + df, rank + sign);
                        if (to < 0) continue;
                        if (squares[to] * sign < 0)
                            addPawn(moves, from, to, to / 8 == lastRank, false);
                        else if (to == enPassantSquare)
                            moves.add(new Move(from, to, 0, true, false));
                    }
                    break;
                }
                case KNIGHT:
                    steps(moves, from, KNIGHT_DELTAS, false, sign);
                    break;
                case BISHOP:
                    steps(moves, from, BISHOP_DELTAS, true, sign);
                    break;
                case ROOK:
                    steps(moves, from, ROOK_DELTAS, true, sign);
                    break;
                case QUEEN:
                    steps(moves, from, ROOK_DELTAS, true, sign);
                    steps(moves, from, BISHOP_DELTAS, true, sign);
                    break;
                case KING:
                    steps(moves, from, KING_DELTAS, false, sign);
                    castles(moves, from);
                    break;
                default:
                    break;
            }
        }
        return moves;
    }

    private static void addPawn(List<Move> moves, int from, int to, boolean promotes, boolean enPassant) {
        if (!promotes) {
            moves.add(new Move(from, to, 0, enPassant, false));
            return;
        }
        for (int piece : new int[]{QUEEN, ROOK, BISHOP, KNIGHT})
            moves.add(new Move(from, to, piece, false, false));
    }

    private void steps(List<Move> moves, int from, int[][] deltas, boolean slide, int sign) {
        int file = from % 8, rank = from / 8;
        for (int[] d : deltas) {
            for (int step = 1; ; step++) {
                int to = at(file + d[0] * step, rank + d[1] * step);
                if (to < 0) break;
                int target = squares[to] * sign;
                if (target > 0) break;
                moves.add(new Move(from, to, 0, false, false));
                if (target < 0 || !slide) break;
            }
        }
    }

    /** Castling: the rights held, the squares between empty, and the king not passing through check. */
    private void castles(List<Move> moves, int from) {
        boolean white = whiteToMove;
        int home = white ? 4 : 60;
        if (from != home || attacked(home, !white)) return;
        int shortRight = white ? WHITE_SHORT : BLACK_SHORT;
        int longRight = white ? WHITE_LONG : BLACK_LONG;
        int rook = white ? ROOK : -ROOK;
        if ((castling & shortRight) != 0 && squares[home + 3] == rook && squares[home + 1] == 0
                && squares[home + 2] == 0 && !attacked(home + 1, !white) && !attacked(home + 2, !white))
            moves.add(new Move(home, home + 2, 0, false, true));
        if ((castling & longRight) != 0 && squares[home - 4] == rook && squares[home - 1] == 0
                && squares[home - 2] == 0 && squares[home - 3] == 0 && !attacked(home - 1, !white)
                && !attacked(home - 2, !white))
            moves.add(new Move(home, home - 2, 0, false, true));
    }

    // ── playing ─────────────────────────────────────────────────────────────

    /** The position after the move; the move is taken to be legal here. */
    public Chess play(Move move) {
        int[] next = squares.clone();
        int piece = next[move.from];
        int captured = next[move.to];
        next[move.from] = 0;
        next[move.to] = move.promotion != 0 ? (piece > 0 ? move.promotion : -move.promotion) : piece;
        if (move.enPassant) {
            // The captured pawn stands behind the landing square, on the mover's side of it.
            int behind = move.to + (piece > 0 ? -8 : 8);
            captured = next[behind];
            next[behind] = 0;
        }
        if (move.castle || (Math.abs(piece) == KING && Math.abs(move.to - move.from) == 2)) {
            boolean kingSide = move.to > move.from;
            int rookFrom = kingSide ? move.from + 3 : move.from - 4;
            int rookTo = kingSide ? move.from + 1 : move.from - 1;
            next[rookTo] = next[rookFrom];
            next[rookFrom] = 0;
        }
        int rights = castling;
        // A king move gives up both rights of its side; a rook leaving or being taken on its
        // corner gives up that corner's right.
        if (piece == KING) rights &= ~(WHITE_SHORT | WHITE_LONG);
        if (piece == -KING) rights &= ~(BLACK_SHORT | BLACK_LONG);
        rights &= ~cornerRight(move.from) & ~cornerRight(move.to);
        int ep = -1;
        if (Math.abs(piece) == PAWN && Math.abs(move.to - move.from) == 16)
            ep = (move.from + move.to) / 2;
        int clock = Math.abs(piece) == PAWN || captured != 0 ? 0 : halfmoveClock + 1;
        return new Chess(next, !whiteToMove, rights, ep, clock, whiteToMove ? fullMoves : fullMoves + 1);
    }

    private static int cornerRight(int square) {
        switch (square) {
            case 0: return WHITE_LONG;
            case 7: return WHITE_SHORT;
            case 56: return BLACK_LONG;
            case 63: return BLACK_SHORT;
            default: return 0;
        }
    }

    public Chess applyMove(Move move) {
        return play(move);
    }

    public Chess afterMove(Move move) {
        return play(move);
    }

    // ── endings ─────────────────────────────────────────────────────────────

    public boolean checkmate() {
        return inCheck() && legalMoves().isEmpty();
    }

    public boolean stalemate() {
        return !inCheck() && legalMoves().isEmpty();
    }

    /**
     * Neither side can mate: king against king, king and one minor piece against king, or kings
     * with bishops that all stand on squares of one colour.
     */
    public boolean insufficientMaterial() {
        int minors = 0;
        int knights = 0;
        int bishopColours = 0;
        for (int i = 0; i < 64; i++) {
            int p = Math.abs(squares[i]);
            if (p == 0 || p == KING) continue;
            if (p == PAWN || p == ROOK || p == QUEEN) return false;
            minors++;
            if (p == KNIGHT) knights++;
            else bishopColours |= ((i % 8 + i / 8) % 2 == 0) ? 1 : 2;
        }
        if (minors <= 1) return true;
        return knights == 0 && bishopColours != 3;
    }

    /** A dead position: no sequence of legal moves can mate. */
    public boolean isDraw() {
        return insufficientMaterial();
    }

    public boolean isDrawn() {
        return insufficientMaterial();
    }

    /**
     * What makes two positions the same for repetition: the pieces, the side to move, the
     * castling rights and an en passant capture that can really be made.
     */
    public String key() {
        StringBuilder sb = new StringBuilder(70);
        for (int p : squares) sb.append((char) ('h' + p));
        sb.append(whiteToMove ? 'w' : 'b').append((char) ('A' + castling));
        if (enPassantSquare >= 0) {
            for (Move move : legalMoves()) {
                if (move.enPassant) {
                    sb.append(squareName(enPassantSquare));
                    break;
                }
            }
        }
        return sb.toString();
    }

    // ── notation ────────────────────────────────────────────────────────────

    /** The move in SAN: "e4", "Nbd7", "exd6", "O-O", "e8=Q+", "Qh4#". */
    public String san(Move move) {
        StringBuilder sb = new StringBuilder();
        int piece = Math.abs(squares[move.from]);
        if (move.castle || (piece == KING && Math.abs(move.to - move.from) == 2)) {
            sb.append(move.to > move.from ? "O-O" : "O-O-O");
        } else {
            boolean capture = squares[move.to] != 0 || move.enPassant;
            if (piece == PAWN) {
                if (capture) sb.append("abcdefgh".charAt(move.from % 8)).append('x');
                sb.append(squareName(move.to));
                if (move.promotion != 0) sb.append('=').append(LETTERS.charAt(move.promotion));
            } else {
                sb.append(LETTERS.charAt(piece));
                // Name the file, else the rank, else both, when another piece of the same kind
                // could also go there.
                boolean clash = false, fileClash = false, rankClash = false;
                for (Move other : legalMoves()) {
                    if (other.to != move.to || other.from == move.from
                            || Math.abs(squares[other.from]) != piece) continue;
                    clash = true;
                    if (other.from % 8 == move.from % 8) fileClash = true;
                    if (other.from / 8 == move.from / 8) rankClash = true;
                }
                if (clash) {
                    if (!fileClash) sb.append("abcdefgh".charAt(move.from % 8));
                    else if (!rankClash) sb.append(move.from / 8 + 1);
                    else sb.append(squareName(move.from));
                }
                if (capture) sb.append('x');
                sb.append(squareName(move.to));
            }
        }
        Chess after = play(move);
        if (after.inCheck()) sb.append(after.legalMoves().isEmpty() ? '#' : '+');
        return sb.toString();
    }

    public String toNotation(Move move) {
        return san(move);
    }

    public String notation(Move move) {
        return san(move);
    }

    /**
     * The legal move a text names, or null. Takes SAN with or without check marks, capture sign
     * or '=' before a promotion, castling written with O, o or 0, and "e2e4" style coordinates.
     */
    public Move find(String text) {
        if (text == null) return null;
        String t = text.trim().replaceAll("[+#!?]+$", "");
        if (t.isEmpty()) return null;
        String castle = t.replace('0', 'O').replace('o', 'O');
        if (castle.equals("O-O") || castle.equals("O-O-O")) {
            boolean kingSide = castle.length() == 3;
            for (Move move : legalMoves()) {
                if (Math.abs(squares[move.from]) == KING && Math.abs(move.to - move.from) == 2
                        && (move.to > move.from) == kingSide)
                    return move;
            }
            return null;
        }
        // Coordinates: e2e4, e7e8q.
        if (t.matches("[a-h][1-8][a-h][1-8][qrbnQRBN]?")) {
            int from = parseSquare(t.substring(0, 2));
            int to = parseSquare(t.substring(2, 4));
            int promo = t.length() == 5 ? LETTERS.indexOf(Character.toUpperCase(t.charAt(4))) : 0;
            for (Move move : legalMoves())
                if (move.from == from && move.to == to && move.promotion == promo) return move;
            return null;
        }
        int promotion = 0;
        int eq = t.length() - 1;
        char lastChar = t.charAt(eq);
        if ("QRBN".indexOf(lastChar) >= 0 && t.length() > 2 && Character.isDigit(t.charAt(eq - (t.charAt(eq - 1) == '=' ? 2 : 1)))) {
            promotion = LETTERS.indexOf(lastChar);
            t = t.substring(0, t.charAt(eq - 1) == '=' ? eq - 1 : eq);
        }
        int piece = PAWN;
        if ("KQRBN".indexOf(t.charAt(0)) >= 0) {
            piece = LETTERS.indexOf(t.charAt(0));
            t = t.substring(1);
        }
        t = t.replace("x", "").replace(":", "");
        if (t.length() < 2 || t.length() > 4) return null;
        int to = parseSquare(t.substring(t.length() - 2));
        if (to < 0) return null;
        String hint = t.substring(0, t.length() - 2);
        int fromFile = -1, fromRank = -1;
        for (char c : hint.toCharArray()) {
            if (c >= 'a' && c <= 'h') fromFile = c - 'a';
            else if (c >= '1' && c <= '8') fromRank = c - '1';
            else return null;
        }
        Move found = null;
        for (Move move : legalMoves()) {
            if (move.to != to || Math.abs(squares[move.from]) != piece || move.promotion != promotion) continue;
            if (fromFile >= 0 && move.from % 8 != fromFile) continue;
            if (fromRank >= 0 && move.from / 8 != fromRank) continue;
            if (found != null) return null;   // ambiguous
            found = move;
        }
        return found;
    }

    public Move findMove(String text) {
        return find(text);
    }

    public Move parseMove(String text) {
        return find(text);
    }

    /**
     * The position after a list of moves, with how often each position has stood, for the
     * repetition rules. Built only from moves that are legal one after the other.
     */
    public static final class Replay {
        public final Chess position;
        /** The same position under the names the game screens use. */
        public final Chess board;
        public final Chess data;
        /** How many times the current position has stood, this time included. */
        public final int repetitions;
        public final int moveCount;

        Replay(Chess position, int repetitions) {
            this.position = position;
            this.board = position;
            this.data = position;
            this.repetitions = repetitions;
            this.moveCount = repetitions;
        }

        /** The replay of the moves, or null when one of them is not legal where it stands. */
        public static Replay of(List<String> moves) {
            Chess position = start();
            Map<String, Integer> seen = new HashMap<>();
            seen.put(position.key(), 1);
            int count = 1;
            for (String text : moves) {
                Move move = position.find(text);
                if (move == null) return null;
                position = position.play(move);
                count = seen.merge(position.key(), 1, Integer::sum);
            }
            return new Replay(position, count);
        }

        public static Replay fromMoves(List<String> moves) {
            return of(moves);
        }

        public static Replay find(List<String> moves) {
            return of(moves);
        }

        public boolean checkmate() {
            return position.checkmate();
        }

        public boolean stalemate() {
            return position.stalemate();
        }

        /** Threefold repetition or fifty moves without a capture or a pawn move: a draw may be claimed. */
        public boolean claimableDraw() {
            return repetitions >= 3 || position.halfmoveClock >= 100;
        }

        public boolean canClaimDraw() {
            return claimableDraw();
        }

        public boolean isDrawClaimable() {
            return claimableDraw();
        }

        public boolean isFinished() {
            return claimableDraw();
        }

        /** Fivefold repetition, seventy-five moves, or a dead position: drawn without a claim. */
        public boolean automaticDraw() {
            return repetitions >= 5 || position.halfmoveClock >= 150 || position.insufficientMaterial();
        }
    }
}
