/*
 * Draws, and handles taps on, a 10 by 10 board whose pieces sit on 50 numbered squares. The owner
 * sets board, flipped and the square sets and then invalidates the view. onDraw paints in this
 * order: the grid, highlight squares, hint squares, pieces with their outlines and rings, and
 * finally legal-target dots, so later layers sit on top. A tap becomes a square number through
 * squareSize, the flip and Board.squareAt. It then edits the selected path of a
 * CheckersBoardController and asks its activity to refresh.
 */
package nl.norlavo.wisp.ui;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import app.game.Board;
import app.game.GameNode;
import app.game.Move;
import androidx.core.content.ContextCompat;
import nl.norlavo.wisp.R;

public final class ChessBoardView extends View {
   public final Paint lightPaint = new Paint();
   public final Paint darkPaint = new Paint();
   /**
    * The 1 flag turns on anti-aliasing for the round shapes; the two plain square paints go
    * without it.
    */
   public final Paint piecePaint = new Paint(1);
   public final Paint outlinePaint = new Paint(1);
   public final Paint markPaint = new Paint(1);
   /**
    * Drawn in sealColor at alpha 90 of 255, so highlighted squares tint the board without hiding
    * it.
    */
   public final Paint highlightPaint = new Paint();
   public final int whitePieceColor;
   public final int whitePieceEdgeColor;
   public final int blackPieceColor;
   public final int blackPieceEdgeColor;
   public final int sealColor;
   public Board board;
   public boolean flipped;
   /**
    * Squares that get a small dot; like the other two sets, it holds Integer square numbers.
    */
   public Set legalTargets;
   /**
    * Squares whose piece gets an extra outer ring, shown only while hintMoves is empty.
    */
   public Set selectedTargets;
   public Set highlightSquares;
   /**
    * onDraw iterates this as Integer square numbers, not as Move objects.
    */
   public List hintMoves;
   /**
    * When a tap lands, only its MultiCallback host is used, cast to CheckersBoardController. A
    * null listener makes taps change nothing.
    */
   public ChatMarker listener;

   public ChessBoardView(GameActivity activity) {
      super(activity, null);
      // Starts on the initial position with empty sets, so onDraw can run before the owner
      // supplies any data.
      this.board = Board.initialBoard();
      this.hintMoves = Collections.emptyList();
      Set empty = Collections.emptySet();
      this.legalTargets = empty;
      this.selectedTargets = empty;
      this.highlightSquares = empty;
      this.lightPaint.setColor(ContextCompat.getColor(activity, R.color.board_light));
      this.darkPaint.setColor(ContextCompat.getColor(activity, R.color.board_dark));
      this.whitePieceColor = ContextCompat.getColor(activity, R.color.piece_white);
      this.whitePieceEdgeColor = ContextCompat.getColor(activity, R.color.piece_white_edge);
      this.blackPieceColor = ContextCompat.getColor(activity, R.color.piece_black);
      this.blackPieceEdgeColor = ContextCompat.getColor(activity, R.color.piece_black_edge);
      this.sealColor = ContextCompat.getColor(activity, R.color.seal);
      this.outlinePaint.setStyle(Paint.Style.STROKE);
      this.markPaint.setColor(this.sealColor);
      this.highlightPaint.setColor(this.sealColor);
      this.highlightPaint.setAlpha(90);
      this.setContentDescription(activity.getString(R.string.cd_board));
   }

   /**
    * A tenth of the shorter side; for example, 800 by 900 gives 80-pixel squares. onMeasure keeps
    * the view square, so both sides normally match.
    */
   public final float squareSize() {
      return (float)Math.min(this.getWidth(), this.getHeight()) / 10.0F;
   }

   public final float squareX(int square) {
      int column = Board.columnOf(square);
      // Flipping mirrors the index across the 10 cells: column 2 becomes 9 - 2 = 7, so with
      // 80-pixel squares x is 560 instead of 160.
      float position = this.flipped ? 9 - column : column;
      return this.squareSize() * position;
   }

   public final float squareY(int square) {
      int row = Board.rowOf(square);
      float position = this.flipped ? 9 - row : row;
      return this.squareSize() * position;
   }

   @Override
   public final void onDraw(Canvas canvas) {
      float size = this.squareSize();

      // The grid is painted without the flip because a 180-degree turn keeps each cell's colour:
      // (9 - c) + (9 - r) = 18 - (c + r) has the same parity as c + r.
      for(int row = 0; row < 10; ++row) {
         for(int column = 0; column < 10; ++column) {
            Paint paint;
            if ((column + row) % 2 == 0) {
               paint = this.lightPaint;
            } else {
               paint = this.darkPaint;
            }

            canvas.drawRect((float)column * size, (float)row * size, (float)(column + 1) * size, (float)(row + 1) * size, paint);
         }
      }

      // Highlight and hint squares share one translucent paint, so a square in both gets two
      // layers and looks darker.
      for(Object o : this.highlightSquares) {
         int square = (Integer)o;
         canvas.drawRect(this.squareX(square), this.squareY(square), this.squareX(square) + size, this.squareY(square) + size, this.highlightPaint);
      }

      for(Object o : this.hintMoves) {
         int square = (Integer)o;
         canvas.drawRect(this.squareX(square), this.squareY(square), this.squareX(square) + size, this.squareY(square) + size, this.highlightPaint);
      }

      Paint outline = this.outlinePaint;
      // Stroke width is 6% of a square with a floor of 2 pixels: 80-pixel squares give 4.8, while
      // 30-pixel squares would give 1.8 and are raised to 2.
      outline.setStrokeWidth(Math.max(2.0F, size * 0.06F));

      // Squares run 1 to 50 while the squares array is 0-based, hence square - 1. A value of 0
      // means empty, the sign picks the colour, and magnitude 2 adds an inner ring at 0.55 of the
      // radius.
      for(int square = 1; square <= 50; ++square) {
         byte piece = this.board.squares[square - 1];
         if (piece != 0) {
            float centerX = this.squareX(square) + size / 2.0F;
            float centerY = this.squareY(square) + size / 2.0F;
            float radius = 0.38F * size;
            boolean white;
            if (piece > 0) {
               white = true;
            } else {
               white = false;
            }

            int color;
            if (white) {
               color = this.whitePieceColor;
            } else {
               color = this.blackPieceColor;
            }

            this.piecePaint.setColor(color);
            if (white) {
               color = this.whitePieceEdgeColor;
            } else {
               color = this.blackPieceEdgeColor;
            }

            // The single outline paint is recoloured for each piece and each ring, so every
            // drawCircle must follow its own setColor.
            outline.setColor(color);
            canvas.drawCircle(centerX, centerY, radius, this.piecePaint);
            canvas.drawCircle(centerX, centerY, radius, outline);
            if (Math.abs(piece) == 2) {
               outline.setColor(this.sealColor);
               canvas.drawCircle(centerX, centerY, radius * 0.55F, outline);
            }

            if (this.selectedTargets.contains(square) && this.hintMoves.isEmpty()) {
               outline.setColor(this.sealColor);
               // The selection ring sits one stroke width outside the piece's edge.
               canvas.drawCircle(centerX, centerY, radius + outline.getStrokeWidth(), outline);
            }
         }
      }

      // Dots are drawn last so they stay visible on top of pieces.
      for(Object o : this.legalTargets) {
         int square = (Integer)o;
         float half = size / 2.0F;
         canvas.drawCircle(this.squareX(square) + half, this.squareY(square) + half, 0.14F * size, this.markPaint);
      }

   }

   @Override
   public final void onMeasure(int widthSpec, int heightSpec) {
      // The side is capped at 70% of the display height. On a 2000-pixel-tall screen with a 1080
      // width spec, the side is min(1080, 1400) = 1080.
      int side = Math.min(MeasureSpec.getSize(widthSpec), (int)((float)this.getResources().getDisplayMetrics().heightPixels * 0.7F));
      // Mode 0 is UNSPECIFIED, whose size is no limit. An EXACTLY or AT_MOST height also caps the
      // side; for example, AT_MOST 900 shrinks 1080 to 900.
      if (MeasureSpec.getMode(heightSpec) != 0) {
         side = Math.min(side, MeasureSpec.getSize(heightSpec));
      }

      this.setMeasuredDimension(side, side);
   }

   @Override
   public final boolean onTouchEvent(MotionEvent event) {
      // Down is consumed so the gesture continues, only up selects, and every other action
      // goes to the superclass.
      if (event.getAction() != MotionEvent.ACTION_DOWN) {
         if (event.getAction() != MotionEvent.ACTION_UP) {
            return super.onTouchEvent(event);
         }

         float size = this.squareSize();
         // Truncating the division gives the cell index: with 80-pixel squares, a tap at x = 250
         // is column 3.
         int column = (int)(event.getX() / size);
         int row = (int)(event.getY() / size);
         if (this.flipped) {
            column = 9 - column;
            row = 9 - row;
         }

         // A result of 0 or less counts as no square, so such taps change nothing.
         int square = Board.squareAt(row, column);
         if (square > 0 && this.listener != null) {
            super.performClick();
            CheckersBoardController controller = (CheckersBoardController)((MultiCallback)this.listener).host;
            GameActivity activity = controller.host;
            ArrayList path = controller.selected;
            GameNode game = controller.board;
            // Taps change nothing unless a game is loaded and still pending.
            if (game != null && game.isPending()) {
               if (!path.isEmpty()) {
                  // Extend the path when a candidate move continues through the tapped square.
                  ArrayList candidates = controller.getMatchingMoves();
                  int candidateCount = candidates.size();
                  for(int i = 0; i < candidateCount; ++i) {
                     int[] route = ((Move)candidates.get(i)).getPath();
                     // path holds the squares chosen so far, so route[path.size()] is the next
                     // step. With path [32] and route [32, 23, 14], tapping 23 gives [32, 23].
                     if (route.length > path.size() && route[path.size()] == square) {
                        path.add(Integer.valueOf(square));
                        activity.updateUi();
                        return true;
                     }
                  }

                  // A single candidate landing on the tapped square fills in its whole route.
                  ArrayList landings = controller.getMatchingMoves();
                  int landingTotal = landings.size();
                  Move landing = null;
                  int landingCount = 0;
                  for(int i = 0; i < landingTotal; ++i) {
                     Move move = (Move)landings.get(i);
                     int[] squares = move.path;
                     // Only a unique landing counts; if two moves end on the tapped square, the
                     // tap falls through and restarts the selection.
                     if (squares[squares.length - 1] == square) {
                        ++landingCount;
                        landing = move;
                     }
                  }

                  if (landingCount == 1) {
                     path.clear();
                     for(int step : landing.getPath()) {
                        path.add(Integer.valueOf(step));
                     }

                     activity.updateUi();
                     return true;
                  }
               }

               // Any other tap starts over. The path becomes just the tapped square when some
               // current move starts there; otherwise it stays empty, which clears the selection.
               path.clear();
               for(Object o : controller.getCurrentMoves()) {
                  if (((Move)o).path[0] == square) {
                     path.add(Integer.valueOf(square));
                     break;
                  }
               }

               activity.updateUi();
               return true;
            }
         }
      }

      // ACTION_DOWN reaches this line and returns true, which keeps the gesture so the up event
      // arrives. Up events are consumed as well, even when they change nothing.
      return true;
   }

   public void setListener(ChatMarker listener) {
      this.listener = listener;
   }
}
