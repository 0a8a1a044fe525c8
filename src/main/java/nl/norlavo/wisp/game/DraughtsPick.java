package nl.norlavo.wisp.game;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Builds a move from taps: origin first, then landing squares, so capture paths are assembled
 * square by square.
 *
 * <p>Several captures can share an origin and a final square, so each tap narrows the set of
 * candidate moves to those whose path continues through it, and only once a single move
 * remains does it count as chosen.
 */
public final class DraughtsPick {

  private final List<Integer> path = new ArrayList<>();

  /**
   * Records a tap on {@code square}. A tap that continues no move in progress starts afresh,
   * so a wrong first tap never has to be undone.
   */
  public void tap(List<Draughts.Move> moves, int square) {

    if (!path.isEmpty()) {
      List<Draughts.Move> candidates = candidates(moves);

      // The tap is the next square on a candidate's path.
      for (Draughts.Move move : candidates) {
        int[] moved = move.path();
        // The path is extended only when the tapped square is the next one on some candidate.
        if (moved.length > path.size() && moved[path.size()] == square) {
          path.add(square);
          return;
        }
      }

      Draughts.Move dead = null;
      int matches = 0;

      // A final square by itself is also enough when only one candidate ends there.
      for (Draughts.Move move : candidates) {
        if (move.to() == square) {
          dead = move;
          matches++;
        }
      }

      // Tapping the final square of the only candidate ending there fills in its whole path,
      // intermediate landings included.
      if (matches == 1) {
        path.clear();
        for (int step : dead.path()) {
          path.add(step);
        }
        return;
      }
    }

    // Start over; a square with nothing to move from leaves the selection empty.
    path.clear();
    for (Draughts.Move move : moves) {
      if (move.from() == square) {
        path.add(square);
        return;
      }
    }
  }

  /** The move when the path selects exactly one, else null. */
  public Draughts.Move chosen(List<Draughts.Move> moves) {

    if (path.size() < 2) {
      return null;
    }

    Draughts.Move only = null;

    for (Draughts.Move move : candidates(moves)) {
      // A candidate longer than the path means a continuation is still open, so nothing is chosen
      // yet.
      if (move.path().length != path.size()) {
        return null;
      }
      if (only != null) {
        return null;
      }
      only = move;
    }

    return only;
  }

  /** Squares the next tap may land on, for the view to highlight. */
  public Set<Integer> targets(List<Draughts.Move> moves) {

    Set<Integer> targets = new HashSet<>();

    // There are no targets before an origin is picked or once the move is settled.
    if (path.isEmpty() || chosen(moves) != null) {
      return targets;
    }

    for (Draughts.Move move : candidates(moves)) {
      int[] moved = move.path();
      if (moved.length > path.size()) {
        targets.add(moved[path.size()]);
      }
    }

    return targets;
  }

  /** Squares worth highlighting as origins before anything is selected. */
  public Set<Integer> movable(List<Draughts.Move> moves) {

    Set<Integer> movable = new HashSet<>();

    if (path.isEmpty()) {
      for (Draughts.Move move : moves) {
        movable.add(move.from());
      }
    }

    return movable;
  }

  /** Squares tapped so far, origin first. */
  public List<Integer> path() {
    return Collections.unmodifiableList(new ArrayList<>(path));
  }

  public boolean isEmpty() {
    return path.isEmpty();
  }

  public void clear() {
    path.clear();
  }

  private List<Draughts.Move> candidates(List<Draughts.Move> moves) {

    List<Draughts.Move> matches = new ArrayList<>();

    for (Draughts.Move move : moves) {

      int[] moved = move.path();

      // A path shorter than the selection cannot continue it.
      if (moved.length < path.size()) {
        continue;
      }

      boolean prefix = true;

      for (int i = 0; i < path.size(); i++) {
        prefix &= moved[i] == path.get(i);
      }

      if (prefix) {
        matches.add(move);
      }
    }

    return matches;
  }

  /** Squares to highlight for the last move of the game: origin first, then its landings. */
  public static List<Integer> lastMove(Game game) {

    if (game.moves.isEmpty()) {
      return Collections.emptyList();
    }

    // Moves are kept as notation, so the board is replayed from the start. The last move is
    // resolved against the position before it, which recovers its full path even when written as
    // two ends only.
    Draughts draughts = Draughts.start();

    for (int i = 0; i < game.moves.size() - 1; i++) {
      draughts = draughts.play(draughts.find(game.moves.get(i)));
    }

    Draughts.Move move = draughts.find(game.moves.get(game.moves.size() - 1));
    List<Integer> squares = new ArrayList<>();

    if (move != null) {
      for (int square : move.path()) {
        squares.add(square);
      }
    }

    return squares;
  }
}
