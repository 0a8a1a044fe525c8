package nl.norlavo.wisp.game;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;

/**
 * A chess opponent: alpha–beta over the legal-move generator in {@link Chess}, evaluated with a
 * small material-plus-placement table.
 */
public final class ChessAi {

  private ChessAi() {
  }

  /** Piece values in centipawns, indexed by piece kind. */
  private static final int[] VALUE = {0, 100, 320, 330, 500, 900, 0};

  /** Anything this large wins or loses outright. */
  static final int MATE = 1_000_000;

  /** How far captures may be followed once the nominal depth runs out. */
  private static final int MAX_QUIET_PLIES = 6;

  /**
   * Plays one move for the side to move. EASY searches one ply with a wide random margin, HARD
   * searches three plies with a narrow one; the random margin varies the choice between games.
   */
  public static Chess.Move pick(Chess chess, Strength strength, Random random) {
    boolean easy = strength == Strength.EASY;

    // EASY looks one ply ahead and adds up to 90 centipawns of noise per move, nearly a pawn. HARD
    // looks three plies ahead and adds at most 12.
    int depth = easy ? 1 : 3;
    int jitter = easy ? 90 : 12;

    List<Chess.Move> moves = new ArrayList<>(chess.legalMoves());

    if (moves.isEmpty()) {
      return null;
    }

    if (moves.size() == 1) {
      return moves.get(0);
    }

    // Shuffling before the stable sort means moves with equal ordering guesses come up in a
    // different order each game.
    Collections.shuffle(moves, random);
    order(chess, moves);

    Chess.Move best = null;
    int bestScore = Integer.MIN_VALUE;

    for (Chess.Move move : moves) {

      // Each root move gets the full window, not one narrowed by the best so far. Its score is
      // therefore exact before the jitter is added and compared.
      int score = -search(chess.play(move), depth - 1, -MATE - 1, MATE + 1, 1);
      score += random.nextInt(jitter + 1);

      if (score > bestScore) {
        bestScore = score;
        best = move;
      }
    }

    return best;
  }

  /** Negamax with alpha–beta. Mate distance is folded in so faster mates score higher. */
  static int search(Chess chess, int depth, int alpha, int beta, int ply) {

    if (depth <= 0) {
      if (chess.legalMoves().isEmpty()) {
        return chess.inCheck() ? ply - MATE : 0;
      }
      return quiet(chess, alpha, beta, 0);
    }

    List<Chess.Move> moves = chess.legalMoves();

    if (moves.isEmpty()) {
      // Being mated at ply p scores p − MATE, so a mate at ply 2 (−999,998) is worse for the loser
      // than one at ply 4 (−999,996). After negation the winner prefers the faster one. Stalemate
      // scores 0.
      return chess.inCheck() ? ply - MATE : 0;
    }

    // This runs after the mate and stalemate test, so a mating move on the hundredth half-move
    // still scores as mate.
    if (chess.halfMoves() >= 100 || chess.insufficientMaterial()) {
      return 0;
    }

    order(chess, moves);

    for (Chess.Move move : moves) {

      int score = -search(chess.play(move), depth - 1, -beta, -alpha, ply + 1);

      if (score >= beta) {
        return score;
      }

      alpha = Math.max(alpha, score);
    }

    return alpha;
  }

  /** Keeps capturing after the leaves so a piece is never hung at the horizon. */
  private static int quiet(Chess chess, int alpha, int beta, int ply) {

    int stand = evaluate(chess);

    if (stand >= beta) {
      return stand;
    }

    alpha = Math.max(alpha, stand);

    if (ply >= MAX_QUIET_PLIES) {
      return alpha;
    }

    List<Chess.Move> moves = new ArrayList<>();

    for (Chess.Move move : chess.legalMoves()) {
      // En passant lands on an empty square and a promotion may too, so both are listed besides
      // ordinary captures.
      if (chess.piece(move.to) != 0 || move.enPassant || move.promotion != 0) {
        moves.add(move);
      }
    }

    order(chess, moves);

    for (Chess.Move move : moves) {

      int score = -quiet(chess.play(move), -beta, -alpha, ply + 1);

      if (score >= beta) {
        return score;
      }

      alpha = Math.max(alpha, score);
    }

    return alpha;
  }

  /** Captures of valuable pieces by cheap pieces first; promotions too. */
  private static void order(Chess chess, List<Chess.Move> moves) {
    moves.sort((a, b) -> Integer.compare(guess(chess, b), guess(chess, a)));
  }

  private static int guess(Chess chess, Chess.Move move) {

    int score = 0;
    int victim = Math.abs(chess.piece(move.to));

    if (victim != 0) {
      // Most valuable victim first, then least valuable attacker. Pawn takes queen scores 9000 −
      // 100 = 8900 and queen takes pawn 1000 − 900 = 100. En passant gets 900, the same as pawn
      // takes pawn.
      score += 10 * VALUE[victim] - VALUE[Math.abs(chess.piece(move.from))];
    } else if (move.enPassant) {
      score += 900;
    }

    if (move.promotion != 0) {
      score += VALUE[move.promotion];
    }

    return score;
  }

  /** Static score, positive when the side to move is better. */
  static int evaluate(Chess chess) {

    boolean endgame = true;
    int material = 0;

    for (int square = 0; square < 64; square++) {

      int piece = Math.abs(chess.piece(square));

      if (piece == 0 || piece == 6) {
        continue;
      }

      // Kings are skipped, so material covers both sides' other pieces only; the start position
      // totals 8000.
      material += VALUE[piece];

      if (piece == 5) {
        endgame = false;
      }
    }

    // Without queens, or with little material left, the king belongs in the open, not the corner.
    endgame = endgame || material < 2600;

    int score = 0;

    for (int square = 0; square < 64; square++) {

      int piece = chess.piece(square);

      if (piece == 0) {
        continue;
      }

      int kind = Math.abs(piece);
      boolean white = piece > 0;

      int file = square % 8;
      int rank = square / 8;

      // Ranks measured from the owner's own side of the board.
      int homeRank = white ? rank : 7 - rank;
      // 0 on the rim up to 3 on the four middle squares.
      int centre = 3 - Math.max(Math.abs(file * 2 - 7), Math.abs(rank * 2 - 7)) / 2;

      int bonus = switch (kind) {
        case 1 ->
          homeRank * (endgame ? 14 : 6)
              + (file >= 2 && file <= 5 && homeRank >= 3 ? 10 : 0);
        case 2 -> centre * 10 - (homeRank == 0 ? 10 : 0);
        case 3 -> centre * 5 - (homeRank == 0 ? 8 : 0);
        case 4 -> homeRank == 6 ? 20 : 0;
        case 5 -> centre * 2;
        // Outside the endgame the king gets +20 on its back rank, −15 per rank away from it, and
        // −10 more on the two middle files.
        default -> endgame
            ? centre * 10
            : (homeRank != 0 ? homeRank * -15 : 20) + ((file == 3 || file == 4) ? -10 : 0);
      };

      int value = VALUE[kind] + bonus;

      score += white ? value : -value;
    }

    return chess.whiteToMove() ? score : -score;
  }
}
