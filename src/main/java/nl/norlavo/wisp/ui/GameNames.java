package nl.norlavo.wisp.ui;

import android.content.Context;

import nl.norlavo.wisp.R;
import nl.norlavo.wisp.game.Game;
import nl.norlavo.wisp.game.GameKind;

/**
 * GameKind is the code's name; this is what a user sees - the name, the title, the "?" card body, the colour
 * words and the verdict of an over game. One place for every one of them, so they cannot drift.
 */
final class GameNames {

  private GameNames() {}

  /** The kind's name, for use in a sentence. */
  static String name(Context context, GameKind kind) {
    switch (kind) {
      case CHECKERS: return context.getString(R.string.game_name_checkers);
      case CHESS: return context.getString(R.string.game_name_chess);
      case GO: return context.getString(R.string.game_name_go);
      case SEA_BATTLE: return context.getString(R.string.game_name_sea_battle);
      case SUDOKU: return context.getString(R.string.game_name_sudoku);
      case SOKOBAN: return context.getString(R.string.game_name_sokoban);
    }
    // Reached only by a GameKind constant not listed. Every switch in this class must list each
    // kind.
    throw new IncompatibleClassChangeError();
  }

  /** The kind's title. */
  static String title(Context context, GameKind kind) {
    switch (kind) {
      case CHECKERS: return context.getString(R.string.game_title_checkers);
      case CHESS: return context.getString(R.string.game_title_chess);
      case GO: return context.getString(R.string.game_title_go);
      case SEA_BATTLE: return context.getString(R.string.game_title_sea_battle);
      case SUDOKU: return context.getString(R.string.game_title_sudoku);
      case SOKOBAN: return context.getString(R.string.game_title_sokoban);
    }
    // As in name(), a kind missing here throws.
    throw new IncompatibleClassChangeError();
  }

  /** What the "?" card for this kind says about a game with {@code friend}. */
  static String newGameBody(Context context, GameKind kind, String friend) {
    switch (kind) {
      case CHECKERS: return context.getString(R.string.game_new_body_checkers, friend);
      case CHESS: return context.getString(R.string.game_new_body_chess, friend);
      case GO: return context.getString(R.string.game_new_body_go, friend);
      case SEA_BATTLE: return context.getString(R.string.game_new_body_sea_battle, friend);
      case SUDOKU: return context.getString(R.string.game_new_body_sudoku, friend);
      case SOKOBAN: return context.getString(R.string.game_new_body_sokoban, friend);
    }
    // As in name(), a kind missing here throws.
    throw new IncompatibleClassChangeError();
  }

  /** The colour you play, by whether you play the one the kind puts first. */
  static String colour(Context context, GameKind kind, boolean youFirst) {
    // White when youFirst matches the kind's firstIsWhite. For example, firstIsWhite true and
    // youFirst true gives white. firstIsWhite false and youFirst true gives black.
    return context.getString(kind.firstIsWhite == youFirst ? R.string.game_white : R.string.game_black);
  }

  /** The verdict for an over game, by its result. */
  static String over(Context context, Game game, String friend) {
    switch (game.result) {
      case WON: return context.getString(R.string.game_bar_won, friend, name(context, game.kind));
      case LOST: return context.getString(R.string.game_bar_lost, friend, name(context, game.kind));
      case DRAW: return context.getString(R.string.game_bar_draw, friend, name(context, game.kind));
      case DECLINED: return context.getString(R.string.game_bar_declined, friend, name(context, game.kind));
      // An over game with no result reads the same as an abandoned one.
      case ABANDONED:
      case NONE: return context.getString(R.string.game_bar_abandoned, friend, name(context, game.kind));
    }
    // Reached only by a result constant not listed above.
    throw new IncompatibleClassChangeError();
  }
}
