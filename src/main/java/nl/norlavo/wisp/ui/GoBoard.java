/*
 * Draws a Go position and turns taps into either a point to play or a set of groups proposed dead.
 * show stores the game and its replay and drops selections once the move count or the scoring
 * phase changes. It then passes the last move, the chosen point and the dead stones to
 * GoBoardView. onPoint does nothing until show has supplied a game and a replay. extras offers
 * pass, propose dead, agree and play on, each sent through the host.
 */
package nl.norlavo.wisp.ui;

import android.view.View;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import nl.norlavo.wisp.R;
import nl.norlavo.wisp.game.Game;
import nl.norlavo.wisp.game.GameKind;
import nl.norlavo.wisp.game.GameText;
import nl.norlavo.wisp.game.Go;

/** Go's board and the score talk around it; passing is a move, scoring is naming the stones worth taking off the board. */
final class GoBoard extends GameBoard {

  private final GoBoardView view;
  private String chosen; // a point to play, by name; not a move until it is sent
  /**
   * Insertion order is kept, so the proposal sent from extras lists points in the order they were
   * tapped.
   */
  private final Set<String> marked = new LinkedHashSet<>(); // stones proposed dead while scoring
  private Game game;
  private Go.Replay replay; // the replay of the game last shown

  GoBoard(Host host) {
    super(host);
    view = new GoBoardView(host.activity());
    view.setListener(this::onPoint);
  }

  @Override
  View view() {
    return view;
  }

  /**
   * Taps before the first show, or while the replay is null, are ignored.
   */
  private void onPoint(int x, int y) {
    if (game == null || replay == null) return;
    String lettered = replay.position.name(x, y);
    if (game.myProposal()) {
      // While proposing dead stones, tapping a stone marks its group, or unmarks a group already marked
      if (replay.position.stone(x, y) == 0) return;
      // Each mark is stored as the tapped point's name, not the whole group; deadStones expands a
      // name into its group's point indices and may give null.
      Set<Integer> stones = replay.position.deadStones(List.of(lettered));
      String same = null;
      // Looks for an existing mark whose group contains the tapped group; if one is found, that
      // mark is removed, so tapping any stone of a marked group unmarks it. When several match,
      // the last one in order wins.
      for (String point : marked) {
        Set<Integer> other = replay.position.deadStones(List.of(point));
        if (other != null && stones != null && other.containsAll(stones)) same = point;
      }
      if (same != null) marked.remove(same);
      else marked.add(lettered);
      host.changed();
    } else if (game.myTurn()) {
      // A new tap replaces the previous choice; storing the canonical name keeps the label and the
      // sent move in one form.
      chosen = replay.canonical(lettered);
      host.changed();
    }
  }

  @Override
  void show(Game game) {
    // A change in move count or scoring phase clears the chosen point and the marks, so a choice
    // made before the opponent moved is not carried over. The first show never clears.
    if (this.game != null
        && (game.moves.size() != this.game.moves.size() || game.scoring() != this.game.scoring())) clear();
    this.game = game;
    replay = game.go();
    // When no replay can be built, the game is stored but the view keeps its earlier drawing.
    if (replay == null) return;
    Go position = replay.position;
    int lastX = -1, lastY = -1;
    if (!game.moves.isEmpty()) {
      // A negative point, as for a move that is not a point on the board, leaves the last-move
      // marker off.
      int point = position.point(game.moves.get(game.moves.size() - 1));
      if (point >= 0) {
        // Points are row-major: on a 19 board, point 40 gives x 2 and y 2.
        lastX = point % position.size;
        lastY = point / position.size;
      }
    }
    int chosenX = -1, chosenY = -1;
    if (chosen != null) {
      int point = position.point(chosen);
      chosenX = point % position.size;
      chosenY = point / position.size;
    }
    Set<Integer> dead = new HashSet<>();
    Set<Integer> known = position.deadStones(
        game.myProposal() && game.deadStonesBy != Game.Offer.MINE ? new ArrayList<>(marked) : game.deadStones);
    if (known != null) dead.addAll(known);
    view.show(position, lastX, lastY, chosenX, chosenY, position.blackToMove(), dead);
  }

  @Override
  String hint(Game game) {
    return host.activity().getString(R.string.game_status_your_move_go);
  }

  @Override
  String note(Game game) {
    return game.score != null ? host.activity().getString(R.string.game_score, game.score) : null;
  }

  @Override
  String moveLabel(Game game) {
    return chosen;
  }

  @Override
  String moveText(Game game) {
    // The move is numbered with the current move count, i.e. as the next move.
    return chosen == null ? null : GameText.move(GameKind.GO, game.moves.size(), chosen);
  }

  @Override
  boolean hasSelection() {
    return chosen != null;
  }

  @Override
  void clear() {
    chosen = null;
    marked.clear();
  }

  @Override
  List<Extra> extras(Game game) {
    List<Extra> extras = new ArrayList<>();
    // Passing needs no chosen point and is sent at once.
    if (game.myTurn()) {
      extras.add(new Extra(host.activity().getString(R.string.game_pass),
          () -> host.send(GameText.move(GameKind.GO, game.moves.size(), "pass"))));
    }
    if (game.myProposal() && game.deadStonesBy != Game.Offer.MINE) {
      extras.add(new Extra(host.activity().getString(R.string.game_propose_dead),
          () -> host.send(GameText.deadStones(new ArrayList<>(marked)))));
    }
    // Agreeing is offered only once they have proposed dead stones, while playing on is offered
    // throughout scoring.
    if (game.scoring() && game.deadStonesBy == Game.Offer.THEIRS) {
      extras.add(new Extra(host.activity().getString(R.string.game_agree_score),
          () -> host.send(GameText.scoreAgreed())));
    }
    if (game.scoring()) {
      extras.add(new Extra(host.activity().getString(R.string.game_play_on),
          () -> host.send(GameText.playOn())));
    }
    return extras;
  }

  /** The status line while scoring, by who has proposed dead stones. */
  String scoringLine(Game game, String friend) {
    if (game.deadStonesBy == Game.Offer.THEIRS) {
      return host.activity().getString(R.string.game_status_scoring_theirs, friend);
    }
    if (game.deadStonesBy == Game.Offer.MINE) {
      return host.activity().getString(R.string.game_status_scoring_proposed, friend);
    }
    if (game.myProposal()) return host.activity().getString(R.string.game_status_scoring_mine);
    return host.activity().getString(R.string.game_status_scoring_wait, friend);
  }
}
