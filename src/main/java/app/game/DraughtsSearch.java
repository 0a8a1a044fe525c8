/*
 * Static evaluations and negamax alpha-beta searches for several games: draughts over Board with a
 * capture extension, chess over Chess with a capture-only quiescence stage, random-playout stone
 * marking on a GoBoard, and shot weighting on a 10×10 ship grid. Scores are from the side to move,
 * so each recursive call negates the child's value and swaps and negates alpha and beta. Losses
 * score ply - 1000000, so quicker wins and slower losses rank higher.
 */
package app.game;

import nl.norlavo.wisp.game.Chess;

import java.util.ArrayList;
import java.util.Random;

public abstract class DraughtsSearch {
   /**
    * Indexed by the absolute chess piece code, 1 for pawn through 6 for king as labelled in
    * evaluateBoard; the king and index 0 are worth 0.
    */
   public static final int pieceValues[] = { 0, 100, 320, 330, 500, 900, 0 };

   // Quiescence search: beyond the static evaluation only captures, en passant and promotions are expanded.
   public static int alphaBeta(Chess pos, int alpha, int beta, int depth) {
      // Stand-pat: the side to move may decline every capture, so the static score is a lower
      // bound and can already cut off.
      int eval = evaluateBoard(pos);

      if (eval >= beta) {
         return eval;
      }
      alpha = Math.max(alpha, eval);

      if (depth >= 6) {
         return alpha;
      }

      ArrayList<Chess.Move> moves = new ArrayList();

      ArrayList<Chess.Move> allMoves = pos.legalMoves();

      for (Chess.Move move : allMoves) {
         // A move counts as a capture when its target square is occupied.
         if ((pos.squares[move.to] != 0) || (move.enPassant) || (move.promotion != 0))
            moves.add(move);
      }

      moves.sort(new RestoredBundle(0, pos));

      for (Chess.Move move : moves) {
         Chess child = pos.applyMove(move);
         int val = -alphaBeta(child, -beta, -alpha, depth + 1);

         if (val >= beta)
            return val;
         alpha = Math.max(alpha, val);
      }
      return alpha;
   }

   /**
    * Scores for the side whose sideToMove is true, then negates for the other side. A man earns
    * 100, plus 4 per row advanced, plus 3 on columns 2–7; a king earns 320. Example: a positive
    * man on square 28 is on row 5, column 4, giving 100 + 16 + 3 = 119.
    */
   public static int evaluatePosition(Board pos) {
      int score = 0;

      for (int sq = 1; sq <= 50; ++sq) {
         int piece = pos.squares[sq - 1];
         if (piece == 0)
            continue;
         int r = Board.rowOf(sq);
         int c = Board.columnOf(sq);
         int ctr = (c >= 2 && c <= 7) ? 3 : 0;

         if (piece == 1)
            score += 100 + (9 - r) * 4 + ctr;
         else if (piece == -1)
            score -= 100 + r * 4 + ctr;
         else if (piece == 2)
            score += 320;
         else
            score -= 320;
      }
      return (pos.sideToMove ? score : -score);
   }

   public static int moveValue(Chess pos, Chess.Move move) {
      int toSq = move.to;
      // The piece on the destination, the one captured, is weighted tenfold against the mover: a
      // pawn taking a queen scores 10·900 - 100 = 8900. En passant scores 900, and a promotion
      // adds the new piece's value.
      int attacker = Math.abs(pos.squares[toSq]);
      int mover = Math.abs(pos.squares[move.from]);
      int score = 0;

      if (attacker != 0) {
         score = 10 * pieceValues[attacker] - pieceValues[mover];
      } else if (move.enPassant) {
         score = 900;
      }

      if (move.promotion != 0)
         score += pieceValues[move.promotion];
      return score;
   }

   /**
    * Runs 300 random playouts on copies and counts, per cell, how often surroundingColor reports
    * 1. A cell holding 1 is kept when over 180 playouts report something else, and any other stone
    * when over 180 report 1. Empty cells are skipped, and the names of kept cells go to
    * findGroups.
    */
   public static ArrayList selectLikelyMoves(GoBoard board, Random rng) {
      GoSearch searchBoard = GoSearch.fromBoard(board);
      int total = searchBoard.area;
      int votes[] = new int[total];
      int iterations = 300;

      for (int i = 0; i < iterations; ++i) {
         GoSearch sim = searchBoard.copy();
         sim.playRandom(rng);

         for (int k = 0; k < sim.area; ++k) {
            if (sim.surroundingColor(k) == 1)
               ++votes[k];
         }
      }
      ArrayList likely = new ArrayList();

      for (int k = 0; k < total; ++k) {
         if (searchBoard.cells[k] == 0)
            continue;
         double frac = (double) votes[k] / iterations;

         if (searchBoard.cells[k] == 1)
            frac = 1.0 - (double) votes[k] / iterations;

         if (frac > 0.6)
            likely.add(board.toName(k));
      }
      return board.findGroups(likely);
   }

   // For every cell, sums the weights of all ship placements that fit the known shots and cover that cell.
   public static long[] computeMoveWeights(int grid[], ArrayList<Integer> ships, boolean selectedMove) {
      // Grid values: 0 is unknown, 2 is a hit, and anything else blocks a placement. Direction 1
      // steps by 10 and is checked against startCol = pos / 10, direction 0 steps by 1 and is
      // checked against pos % 10, so placements that would run off the grid are skipped.
      long scores[] = new long[100];

      for (int size : ships) {
         for (int pos = 0; pos < 100; ++pos) {
            for (int dir = 0; dir < 2; ++dir) {
               boolean verticalDir = (dir == 1);
               int startCol = pos / 10;
               int startRow = pos % 10;
               int hitsCovered = 0;
               boolean validPlacement = true;

               if (verticalDir) {
                  if (startCol + size > 10)
                     validPlacement = false;
               } else if (startRow + size > 10) {
                  validPlacement = false;
               }

               if (validPlacement) {
                  for (int k = 0; k < size; ++k) {
                     int checkPos = pos + k * (verticalDir ? 10 : 1);
                     int val = grid[checkPos];

                     if (val != 0) {
                        if (val == 2)
                           hitsCovered++;
                        else {
                           validPlacement = false;
                           break;
                        }
                     }
                  }

                  if (validPlacement) {
                     // Also rejects a placement when a hit lies in the one-cell border around it,
                     // diagonals included, but outside its own cells; squareIndex drops border
                     // cells that fall off the grid.
                     int minRow = startCol - 1;
                     int minCol = startRow - 1;
                     int maxRow = (verticalDir ? (startCol + size) : (startCol + 1));
                     int maxCol = (verticalDir ? (startRow + 1) : (startRow + size));

                     for (int checkCol = minRow; checkCol <= maxRow && validPlacement; ++checkCol) {
                        for (int checkRow = minCol; checkRow <= maxCol; ++checkRow) {
                           int neighborPos = squareIndex(checkCol, checkRow);
                           if (neighborPos >= 0) {
                              boolean neighborIsThisShip = false;
                              if (verticalDir) {
                                 if (checkRow == startRow && checkCol >= startCol
                                       && checkCol < startCol + size)
                                    neighborIsThisShip = true;
                              } else {
                                 if (checkCol == startCol && checkRow >= startRow
                                       && checkRow < startRow + size)
                                    neighborIsThisShip = true;
                              }

                              if (!neighborIsThisShip && grid[neighborPos] == 2) {
                                 validPlacement = false;
                                 break;
                              }
                           }
                        }
                     }
                  }
               }

               // With selectedMove, only placements covering a hit count, each weighted 30^hits,
               // so two hits give 900; otherwise every fitting placement adds 1. Weight goes only
               // to unknown cells, and a size listed twice in ships counts twice.
               if (validPlacement && (!selectedMove || hitsCovered != 0)) {
                  long weight = 1L;

                  if (selectedMove)
                     weight = (long) Math.pow(30.0, hitsCovered);

                  for (int k = 0; k < size; ++k) {
                     int targetPos = pos + k * (verticalDir ? 10 : 1);
                     if (grid[targetPos] == 0)
                        scores[targetPos] += weight;
                  }
               }
            }
         }
      }
      return scores;
   }

   public static int squareIndex(int r, int c) {
      if (r < 0 || r >= 10 || c < 0 || c >= 10)
         return -1;
      return r * 10 + c;
   }

   public static int evaluateBoard(Chess pos) {
      int score = 0;
      int material = 0;
      boolean hasQueen = false;
      int[] sq = pos.squares;

      for (int i = 0; i < 64; ++i) {
         int piece = Math.abs(sq[i]);

         if (piece != 0 && piece != 6)
            material += pieceValues[piece];

         if (piece == 5)
            hasQueen = true;
      }
      // Material sums both sides without kings, so the endgame flag is set by a missing queen or
      // less than 2600 in total.
      boolean endgame = (!hasQueen || material < 2600);

      for (int i = 0; i < 64; ++i) {
         int piece = sq[i];
         if (piece == 0)
            continue;

         boolean white = (piece > 0);
         int type = Math.abs(piece);
         int f = i % 8; // file (column)
         int rnk = i / 8; // rank (row)
         int advRank = white ? rnk : (7 - rnk);

         // Doubled coordinates measure distance from the centre: dist is 1 on the four central
         // squares and 7 on the edge, so centrality runs from 3 down to 0. A knight at file 3,
         // rank 3 gains 30.
         int distX = Math.abs(f * 2 - 7);
         int distY = Math.abs(rnk * 2 - 7);
         int dist = Math.max(distX, distY);
         int centrality = 3 - dist / 2;

         int pScore = pieceValues[type];
         int ps = 0;

         switch (type) {
            case 2: // KNIGHT
               ps += centrality * 10;
               if (advRank == 0)
                  ps -= 10;
               break;
            case 1: // PAWN
               // Example: a white pawn at index 28 (file 4, rank 3) in the middlegame scores 100 +
               // 18 + 10 = 128.
               ps += (endgame ? 14 : 6) * advRank;
               if (f >= 2 && f <= 5 && advRank >= 3)
                  ps += 10;
               break;
            case 3: // BISHOP
               ps += centrality * 5;
               if (advRank == 0)
                  ps -= 8;
               break;
            case 4: // ROOK
               ps += (advRank == 6) ? 20 : 0;
               break;
            case 5: // QUEEN
               ps += centrality * 2;
               break;
            case 6: // KING
               if (endgame) {
                  ps += centrality * 10;
               } else {
                  ps += (advRank == 0) ? 20 : -(advRank * 15);
                  if (f == 3 || f == 4)
                     ps -= 10;
               }
               break;
         }

         int value = pScore + ps;
         score += white ? value : -value;
      }
      return pos.whiteToMove ? score : -score;
   }

   public static int searchPosition(Board pos, int depth, int alpha, int beta, int ply) {
      ArrayList<Move> moves = pos.legalMoves();

      if (moves.isEmpty())
         return ply - 1000000;

      if (pos.moveCount >= 50)
         return 0;

      // legalMoves lists only captures when any exist, so the first move shows whether a capture
      // is forced; the search then runs past depth 0 until captures end or depth reaches -8.
      boolean inCapture = (moves.get(0).captured.length > 0);
      if ((depth <= 0) && (!inCapture || depth <= -8))
         return evaluatePosition(pos);

      for (Move move : moves) {
         Board child = pos.applyMove(move);
         int val = -searchPosition(child, depth - 1, -beta, -alpha, ply + 1);
         if (val >= beta)
            return val;
         alpha = Math.max(alpha, val);
      }
      return alpha;
   }

   public static int searchDepth(Chess pos, int depth, int alpha, int beta, int ply) {
      // At the horizon, mate and stalemate are settled before the capture-only search takes over.
      if (depth <= 0) {
         if (pos.legalMoves().isEmpty())
            return pos.inCheck() ? ply - 1000000 : 0;
         return alphaBeta(pos, alpha, beta, 0);
      }

      ArrayList<Chess.Move> moves = pos.legalMoves();

      if (moves.isEmpty()) {
         if (pos.inCheck())
            return ply - 1000000;
         return 0;
      }

      if (pos.halfmoveClock >= 100)
         return 0;
      if (pos.isDraw())
         return 0;

      // Moves are sorted with RestoredBundle before the loop, whose beta test returns at the first
      // refutation.
      moves.sort(new RestoredBundle(0, pos));

      for (Chess.Move move : moves) {
         Chess child = pos.applyMove(move);
         int val = -searchDepth(child, depth - 1, -beta, -alpha, ply + 1);

         if (val >= beta)
            return val;
         alpha = Math.max(alpha, val);
      }
      return alpha;
   }
}
