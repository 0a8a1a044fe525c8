/*
 * Tracks the chess move a player is building and mirrors it onto a BoardView2. onBoardChanged
 * replays the stored move list into position and drops the selection when the move count changes.
 * It then pushes the board, flip, highlights and legal targets to the view. selectedSquare,
 * selectedMove and promotionIndex are shared state that clearSelection resets, and the status
 * text, title and share text all read them. getActions offers a draw claim that runs
 * ActionRunnable code 2.
 */
package nl.norlavo.wisp.ui;

import android.view.View;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;

import app.game.GameEvent;
import app.game.GameNode;
import app.game.GameType;
import app.listeners.GameBoard;
import app.util.MathUtil;
import nl.norlavo.wisp.R;
import nl.norlavo.wisp.game.Chess;

public final class MoveSelectionController extends GameBoard {
   public GameNode game;
   public Chess.Replay position;
   public Chess.Move selectedMove;
   /**
    * -1 means no square is picked; hasSelection and getStatusText test for values of 0 or more.
    */
   public int selectedSquare = -1;
   /**
    * When this is 0 or more, onBoardChanged takes its promotion branch and the status text asks
    * for a promotion piece.
    */
   public int promotionIndex = -1;
   public final BoardView2 boardView;

   public MoveSelectionController(GameActivity activity) {
      super(activity);
      BoardView2 view = new BoardView2(activity);
      this.boardView = view;
      view.inputHandler = new MultiCallback(0, this);
   }

   @Override
   public final void clearSelection() {
      this.selectedSquare = -1;
      this.selectedMove = null;
      this.promotionIndex = -1;
      BoardView2 view = this.boardView;
      // The view's promotion overlay is reset, and the view redrawn, only while an overlay is
      // showing.
      if (view.promotionSquare >= 0) {
         view.promotionSquare = -1;
         view.pendingPromotion = null;
         view.setContentDescription(view.getContext().getString(R.string.cd_board));
         view.invalidate();
      }

   }

   @Override
   public final List getActions(GameNode node) {
      Chess.Replay registry = Chess.Replay.fromMoves(node.moves);
      // The draw-claim action is offered only for status 5 with a replay that can claim a draw;
      // otherwise the list is empty.
      if (node.status == 5 && registry != null && registry.canClaimDraw()) {
         PendingAction2 claimDraw = new PendingAction2(this.host.getString(R.string.game_claim_draw), new ActionRunnable(2, this));
         Object[] actions = new Object[]{claimDraw};
         ArrayList list = new ArrayList(actions.length);

         for(int i = 0; i < actions.length; ++i) {
            Object action = actions[i];
            Objects.requireNonNull(action);
            list.add(action);
         }

         return Collections.unmodifiableList(list);
      } else {
         return Collections.emptyList();
      }
   }

   @Override
   public final boolean hasSelection() {
      return this.selectedSquare >= 0 || this.selectedMove != null;
   }

   @Override
   public final String getStatusText(GameNode node) {
      GameActivity activity = this.host;
      int textId;
      // Promotion takes priority: any promotionIndex of 0 or more shows the promotion prompt, even
      // with a square selected.
      if (this.promotionIndex >= 0) {
         textId = R.string.game_status_pick_promotion;
      } else if (this.selectedSquare < 0) {
         textId = R.string.game_status_your_move;
      } else {
         textId = R.string.game_status_pick_landing;
      }

      return activity.getString(textId);
   }

   @Override
   public final String getTitle() {
      // Null until both a chosen move and a replayed position exist; the move is written in that
      // position's notation.
      return this.selectedMove != null && this.position != null ? this.position.board.notation(this.selectedMove) : null;
   }

   @Override
   public final String getShareText(GameNode node) {
      // The current move count is passed as the move number; for example, 12 stored moves pass 12.
      return this.selectedMove != null && this.position != null ? GameEvent.moveText(GameType.CHESS, node.moves.size(), this.position.board.notation(this.selectedMove)) : null;
   }

   @Override
   public final void onBoardChanged(GameNode node) {
      // A change in move count means the position has moved on, so the old selection no longer
      // applies. The first call, with game still null, keeps it.
      if (this.game != null && node.moves.size() != this.game.moves.size()) {
         this.clearSelection();
      }

      this.game = node;
      List moves = node.moves;
      // A null replay leaves the view untouched, still showing whatever it drew last.
      this.position = Chess.Replay.fromMoves(moves);
      if (this.position != null) {
         ArrayList targets = new ArrayList();
         BoardView2 view = this.boardView;
         if (this.promotionIndex >= 0) {
            Chess board = this.position.board;
            // The board is flipped when the node does not match this player's side.
            boolean flipped = !node.matchesSide();
            Object[] squares = new Object[]{this.selectedSquare, this.promotionIndex};
            ArrayList marked = new ArrayList(2);

            for(int i = 0; i < 2; ) {
               Object square = squares[i];
               i = MathUtil.addNonNull(square, marked, square, i, 1);
            }

            List highlighted = Collections.unmodifiableList(marked);
            view.board = board;
            view.flipped = flipped;
            view.highlightedSquares = new HashSet(highlighted);
            // In promotion mode no piece is selected and targets stays empty, so no dots are
            // drawn.
            view.selectedSquare = -1;
            view.legalTargets = new HashSet(targets);
            view.invalidate();
         } else {
            // Targets are gathered only after a square is picked and before a move is chosen, from
            // the legal moves that start on that square.
            if (this.selectedSquare >= 0 && this.selectedMove == null) {
               for(Object o : this.legalMoves()) {
                  Chess.Move move = (Chess.Move)o;
                  if (move.from == this.selectedSquare) {
                     targets.add(Integer.valueOf(move.to));
                  }
               }
            }

            ArrayList highlighted = new ArrayList();
            Chess.Move lastMove;
            if (this.selectedMove != null) {
               highlighted.add(Integer.valueOf(this.selectedMove.from));
               highlighted.add(Integer.valueOf(this.selectedMove.to));
            } else if (!moves.isEmpty()) {
               // The last move is found by replaying every move but the last and parsing the last
               // one against that earlier board. If the replay or the parse fails, nothing is
               // highlighted.
               Chess.Replay previous = Chess.Replay.fromMoves(moves.subList(0, moves.size() - 1));
               if (previous == null) {
                  lastMove = null;
               } else {
                  lastMove = previous.board.parseMove((String)moves.get(moves.size() - 1));
               }

               if (lastMove != null) {
                  highlighted.add(Integer.valueOf(lastMove.from));
                  highlighted.add(Integer.valueOf(lastMove.to));
               }
            }

            Chess board;
            if (this.selectedMove != null) {
               // A chosen move is previewed by drawing the board as it stands after that move.
               board = this.position.board.afterMove(this.selectedMove);
            } else {
               board = this.position.board;
            }

            boolean flipped = !node.matchesSide();
            int square;
            // Once a move is chosen, the view shows no selected square.
            if (this.selectedMove == null) {
               square = this.selectedSquare;
            } else {
               square = -1;
            }

            view.board = board;
            view.flipped = flipped;
            view.highlightedSquares = new HashSet(highlighted);
            view.selectedSquare = square;
            view.legalTargets = new HashSet(targets);
            view.invalidate();
         }

      }
   }

   @Override
   public final View getView() {
      return this.boardView;
   }

   /**
    * Empty when there is no game, the game is not pending, or the moves failed to replay.
    */
   public final List legalMoves() {
      GameNode node = this.game;
      if (node != null) {
         if (node.isPending() && this.position != null) {
            Chess board = this.position.board;
            return board.allMoves();
         }
      }

      return Collections.emptyList();
   }
}
