/*
 * Models a 10×10 draughts position as 50 playable squares numbered 1–50, five per row. Pieces are
 * signed bytes: 1 is a man and 2 a flying king of the side for which sideToMove is true, -1 and -2
 * are the other side's, and 0 is empty. legalMoves drives collectJumps to find the longest capture
 * sequences and falls back to quiet moves. parseMove matches text against that list, and applyMove
 * returns a new Board, leaving this one unchanged.
 */
package app.game;

import app.session.IntKeyExtractor;

import java.util.ArrayList;
import java.util.Arrays;

public final class Board {

   public final byte squares[];
   public final boolean sideToMove;
   /**
    * Counts consecutive king moves without a capture; applyMove resets it on any man move or
    * capture, and searchPosition scores 50 or more as a draw.
    */
   public final int moveCount;

   public Board(int moveCount, boolean sideToMove, byte[] squares) {
      this.squares = squares;
      this.sideToMove = sideToMove;
      this.moveCount = moveCount;
   }

   public static int columnOf(int square) {
      int row = rowOf(square);

      // Even rows have their dark squares on odd columns, so the offset within the row is doubled
      // and 1 is added on even rows: square 1 is row 0, column 1, and square 6 is row 1, column 0.
      return (((square - 1) % 5) * 2 + (row % 2 == 0 ? 1 : 0));
   }

   public static int rowOf(int square) {
      return ((square - 1) / 5);
   }

   public static int squareAt(int row, int column) {
      // Returns 0 off the board or on light squares (row + column even), and callers treat 0 as a
      // stop; (0,1) gives 1 and (1,0) gives 6, the inverse of rowOf and columnOf.
      if (row >= 0 && row <= 9 && column >= 0 && column <= 9 && (row + column) % 2 != 0) {
         return (row * 5 + column / 2 + 1);
      }
      return 0;
   }

   public static Board initialBoard() {
      // Squares 1–20 get the side moving toward row 9, squares 31–50 the side moving first, and
      // rows 4 and 5 stay empty.
      byte[] squares = new byte[50];

      for (int i = 0; i < 20; ++i)
         squares[i] = -1;

      for (int i = 30; i < 50; ++i)
         squares[i] = 1;

      return new Board(0, true, squares);
   }

   public static final int[][] DIRECTIONS = {
         {-1, -1}, {-1, 1},
         {1, -1}, {1, 1}
   };

   /**
    * A depth-first search in which path and capturedPath are restored after each branch; a Move is
    * recorded only where no further jump exists and something was taken. Captured pieces stay on
    * the board copy, so they block the line and cannot be taken twice. The caller must clear the
    * origin so the piece can cross it again. Men jump in all four directions, but only over an
    * adjacent piece.
    */
   public void collectJumps(byte[] squares, int square, boolean flying, ArrayList path, ArrayList capturedPath, ArrayList results) {
      int row = rowOf(square);
      int col = columnOf(square);
      boolean extended = false;

      for (int i = 0; i < 4; ++i) {
         int[] dir = DIRECTIONS[i];
         int step = 1;
         int enemy = 0;

         while (true) {
            int candidate = squareAt(row + dir[0] * step, col + dir[1] * step);

            if (candidate == 0) {
               break;
            }

            if (squares[candidate - 1] != 0) {
               if ((sideToMove ? (squares[candidate - 1] < 0) : (squares[candidate - 1] > 0))
                     && !capturedPath.contains(candidate)) {
                  enemy = candidate;
               }
               break;
            }

            if (!flying) {
               break;
            }
            ++step;
         }

         if (enemy == 0)
            continue;

         // landing squares start right behind the captured piece
         ++step;

         while (true) {
            int landing = squareAt(row + dir[0] * step, col + dir[1] * step);

            if (landing == 0 || squares[landing - 1] != 0)
               break;
            // Each empty square beyond the captured piece is a separate branch; a king may stop on
            // any of them, a man only on the first.
            path.add(landing);
            capturedPath.add(enemy);
            collectJumps(squares, landing, flying, path, capturedPath, results);

            capturedPath.remove(capturedPath.size() - 1);
            path.remove(path.size() - 1);
            extended = true;

            if (!flying) {
               break;
            }
            ++step;
         }
      }

      if (!extended && !capturedPath.isEmpty()) {
         results.add(new Move(
               path.stream().mapToInt(new IntKeyExtractor(1)).toArray(),
               capturedPath.stream().mapToInt(new IntKeyExtractor(1)).toArray()
         ));
      }
   }

   // Accepts "from-to" for simple moves and "axbx..." for captures; "fromxto" matches a capture only if unambiguous.
   public Move parseMove(String text) {
      if (text == null)
         return null;

      // The -1 limit keeps empty parts, so "12x" or "x12" fail the digit check instead of being
      // silently shortened.
      text = text.trim().replace('×', 'x').replace('X', 'x');
      boolean capture = text.contains("x");
      String parts[] = text.split(capture ? "x" : "-", -1);

      if (parts.length < 2 || !capture && parts.length != 2)
         return null;

      int squares[] = new int[parts.length];

      for (int i = 0; i < parts.length; ++i) {
         if (!parts[i].matches("\\d{1,2}"))
            return null;
         squares[i] = Integer.parseInt(parts[i]);

         if (squares[i] < 1 || squares[i] > 50)
            return null;
      }
      Move exact = null;
      int matches = 0;

      // Only captures are listed when one exists, so a quiet move such as "32-28" gets null then;
      // a two-square capture text matching several routes also gets null.
      for (Move move : legalMoves()) {
         if ((move.captured.length > 0) != capture)
            continue;

         if (Arrays.equals(move.path, squares))
            return move;

         if (capture && squares.length == 2 && move.path[0] == squares[0]
               && move.path[move.path.length - 1] == squares[1]) {
            exact = move;
            ++matches;
         }
      }
      return matches == 1 ? exact : null;
   }

   public ArrayList<Move> legalMoves() {
      ArrayList<Move> moves = new ArrayList<>();
      int bestCapture = 0;

      // Finding a longer sequence clears the list, so with sequences of 1, 3 and 3 captures only
      // the two of length 3 remain.
      for (int sq = 1; sq <= 50; ++sq) {
         byte piece = squares[sq - 1];
         if (sideToMove ? (piece <= 0) : (piece >= 0))
            continue;

         boolean flying = piece == 2 || piece == -2;

         byte[] board = squares.clone();
         board[sq - 1] = 0;

         ArrayList path = new ArrayList();
         path.add(sq);
         ArrayList<Move> results = new ArrayList<>();
         collectJumps(board, sq, flying, path, new ArrayList(), results);

         for (Move move : results) {
            if (move.captured.length > bestCapture) {
               bestCapture = move.captured.length;
               moves.clear();
            }

            if (move.captured.length == bestCapture)
               moves.add(move);
         }
      }

      if (!moves.isEmpty())
         return moves;

      // Quiet moves: men one step forward only, kings any distance until blocked.
      for (int sq = 1; sq <= 50; ++sq) {
         byte piece = squares[sq - 1];
         if (sideToMove ? (piece <= 0) : (piece >= 0))
            continue;

         int row = rowOf(sq);
         int col = columnOf(sq);

         for (int[] dir : DIRECTIONS) {
            if (piece != 2 && piece != -2 && dir[0] != (sideToMove ? -1 : 1))
               continue;

            int step = 1;

            while (true) {
               int candidate = squareAt(row + dir[0] * step, col + dir[1] * step);

               if (candidate == 0 || squares[candidate - 1] != 0)
                  break;
               moves.add(new Move(new int[]{sq, candidate}, new int[0]));

               if (piece != 2 && piece != -2)
                  break;
               ++step;
            }
         }
      }
      return moves;
   }

   public Board applyMove(Move move) {
      byte[] next = squares.clone();
      int from = move.path[0];
      byte piece = next[from - 1];
      // Clearing the origin before writing the destination keeps the piece when a capture ends on
      // its starting square.
      next[from - 1] = 0;

      for (int captured : move.captured) {
         next[captured - 1] = 0;
      }

      int to = move.path[move.path.length - 1];

      // Promotion checks only the final square, so a man passing the last row during a capture
      // stays a man.
      if (piece == 1 && rowOf(to) == 0)
         piece = 2;

      if (piece == -1 && rowOf(to) == 9)
         piece = -2;
      next[to - 1] = piece;
      // Reads the old array because piece may have just been promoted; a man's promoting move
      // still resets the counter.
      boolean quiet = (squares[move.path[0] - 1] == 2 || squares[move.path[0] - 1] == -2) && (move.captured.length == 0);

      return new Board(quiet ? moveCount + 1 : 0, !sideToMove, next);
   }

   @Override
   public boolean equals(Object o) {
      return (o instanceof Board) && sideToMove == ((Board) o).sideToMove
            && moveCount == ((Board) o).moveCount && Arrays.equals(squares, ((Board) o).squares);
   }

   @Override
   public int hashCode() {
      return Arrays.hashCode(squares) * 31 + (sideToMove ? 1 : 0);
   }
}
