package nl.norlavo.wisp.game;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;

/**
 * Draughts opponent: negamax with alpha–beta, scoring a man 100 and a king 320 plus a small
 * placement bonus for men. Longest-sequence-only legality resolves inside
 * {@link Draughts#legalMoves()}, so the search never needs to know about it.
 */
public final class DraughtsAi {

  private static final int MAN = 100;
  private static final int KING = 320;

  /** Anything this large is a completed win/loss, with distance folded in. */
  static final int WIN = 1_000_000;

  /** Extra depth for capture replies, so exchange sequences settle instead of being read flat. */
  private static final int MAX_CAPTURE_PLIES = 8;

  private DraughtsAi() {
  }

  public static Draughts.Move pick(Draughts draughts, Strength strength, Random random) {

    boolean easy = strength == Strength.EASY;
    int depth = easy ? 2 : 4;

    List<Draughts.Move> moves = new ArrayList<>(draughts.legalMoves());

    if (moves.isEmpty()) {
      return null;
    }

    if (moves.size() == 1) {
      return moves.get(0);
    }

    // Easy plays a random move three times in ten.
    if (easy && random.nextDouble() < 0.3) {
      return moves.get(random.nextInt(moves.size()));
    }

    Collections.shuffle(moves, random);

    Draughts.Move best = null;
    // This starts below the worst score search can return, a loss at ply 1 (1 − WIN), so the first
    // move is always kept.
    int bestScore = -WIN - 1;
    int alpha = -WIN - 1;

    for (Draughts.Move move : moves) {

      // Later moves only need to beat alpha; one that cannot returns at most alpha and never
      // displaces the best. Strict > keeps the earlier of equal moves, and the shuffle randomises
      // that order.
      int score = -search(draughts.play(move), depth - 1, -WIN - 1, -alpha, 1);

      if (score > bestScore) {
        bestScore = score;
        best = move;
      }

      alpha = Math.max(alpha, score);
    }

    return best;
  }

  /** Negamax with alpha–beta, from the point of view of the side to move. */
  static int search(Draughts draughts, int depth, int alpha, int beta, int ply) {

    List<Draughts.Move> moves = draughts.legalMoves();

    if (moves.isEmpty()) {
      // Side to move cannot move and loses; prefer the shortest route down.
      return ply - WIN;
    }

    // A position drawn by the king-move rule scores level.
    if (draughts.drawByRule()) {
      return 0;
    }

    // legalMoves returns only captures whenever one exists, so the first move tells which kind
    // they all are.
    boolean capture = moves.get(0).isCapture();

    // Past the nominal depth the search continues only while captures are forced, at most eight
    // plies further.
    if (depth <= 0 && (!capture || depth <= -MAX_CAPTURE_PLIES)) {
      return evaluate(draughts);
    }

    for (Draughts.Move move : moves) {

      int score = -search(draughts.play(move), depth - 1, -beta, -alpha, ply + 1);

      if (score >= beta) {
        return score;
      }

      alpha = Math.max(alpha, score);
    }

    return alpha;
  }

  /** Static score, positive when the side to move is better. */
  static int evaluate(Draughts draughts) {

    int score = 0;

    for (int square = 1; square <= Draughts.SQUARES; square++) {

      int piece = draughts.piece(square);

      if (piece == Draughts.EMPTY) {
        continue;
      }

      // Men gain for advancing and for standing in the central columns; kings are flat.
      int row = Draughts.row(square);
      int column = Draughts.column(square);
      int centre = column >= 2 && column <= 7 ? 3 : 0;

      score += switch (piece) {
        // White men advance toward row 0: one on row 1, column 2 scores 100 + 32 + 3 = 135.
        case Draughts.WHITE_MAN -> MAN + (9 - row) * 4 + centre;
        case Draughts.BLACK_MAN -> -(MAN + row * 4 + centre);
        case Draughts.WHITE_KING -> KING;
        default -> -KING;
      };
    }

    return draughts.whiteToMove() ? score : -score;
  }
}
