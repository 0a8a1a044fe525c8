package nl.norlavo.wisp.ui;

import android.app.Activity;
import android.view.View;

import java.util.Collections;
import java.util.List;

import nl.norlavo.wisp.game.Game;
import nl.norlavo.wisp.game.GameKind;

/**
 * The board of one game kind, with everything that kind cares about. The host does what these ask.
 */
abstract class GameBoard {

  /** What a board asks of the page around it. */
  interface Host {
    /** The board's state changed. */
    void changed();

    /** Shuffle the sea battle fleet. */
    void shuffleFleet();

    /** Save the board's own progress. */
    void saveProgress(String progress);

    /** Run board work in the background. */
    void io(Runnable work);

    Activity activity();
    String name();
    String address();
    boolean alone();
    void send(String message);
    /** The board was opened. */
    void opened();
  }

  /** A button on the board card. */
  static final class Extra {
    final String label;
    final Runnable action;

    Extra(String label, Runnable action) {
      this.label = label;
      this.action = action;
    }
  }

  final Host host;

  GameBoard(Host host) {
    this.host = host;
  }

  abstract View view();

  /** Draw the game's position. */
  abstract void show(Game game);

  /** The status line for whose turn it is. */
  abstract String hint(Game game);

  /** The label of the move this player has chosen; null if there isn't one. */
  abstract String moveLabel(Game game);

  /** The move this player has chosen and not yet played, as it would be sent; null if there isn't one. */
  abstract String moveText(Game game);

  abstract void clear();

  abstract boolean hasSelection();

  /** A line the game wants shown on the board card, like a Go score; null for nothing. */
  String note(Game game) {
    return null;
  }

  /** Extra buttons this game adds to the page; none by default. */
  List<Extra> extras(Game game) {
    return Collections.emptyList();
  }

  /** The board for a game kind. */
  static GameBoard of(GameKind kind, Host host) {
    switch (kind) {
      case CHESS:
        return new ChessBoard(host);
      case CHECKERS:
        return new DraughtsBoard(host);
      case GO:
        return new GoBoard(host);
      case SEA_BATTLE:
        return new SeaBattleBoard(host);
      case SUDOKU:
        return new SudokuBoard(host);
      case SOKOBAN:
        return new SokobanBoard(host);
    }
    // Only reached by a GameKind constant with no case above. A new kind must be added here, or
    // opening its board throws.
    throw new IncompatibleClassChangeError();
  }
}
