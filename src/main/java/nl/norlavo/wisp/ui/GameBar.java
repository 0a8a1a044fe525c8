/*
 * Builds the strip of game cards: show empties the container and inflates one card per game, then
 * bind chooses the card's text and up to two buttons from the game's status. Race kinds go first
 * through bindRace, which fills the card itself or returns false to fall through to the general
 * switch. Card holds the text and both buttons, and every button click calls back into Actions
 * with the game's kind. Once all cards are added, the container hides itself if no card was shown.
 */
package nl.norlavo.wisp.ui;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.android.material.button.MaterialButton;

import java.util.Iterator;
import java.util.List;
import java.util.Map;

import nl.norlavo.wisp.R;
import nl.norlavo.wisp.game.Game;
import nl.norlavo.wisp.game.GameKind;
import nl.norlavo.wisp.game.GameText;

/**
 * The games strip, one card per game with the friend, each saying what the game is about and offering the
 * actions that settle it.
 */
final class GameBar {

  /** What the strip's buttons do, in terms of the game. */
  interface Actions {
    void play(GameKind kind);
    void noThanks(GameKind kind);
    void withdraw(GameKind kind);
    void close(GameKind kind);
    /** Open the board of a game in progress, or of an over game to show its moves. */
    void open(GameKind kind);
    /** Keep playing the game under way, despite a new invitation. */
    void keepPlaying(GameKind kind);
    /** Start the game again from scratch, after a new invitation. */
    void startOver(GameKind kind);
    /** Accept a withdrawn invitation after all. */
    void playAfterAll(GameKind kind);
  }

  private final Activity activity;
  private final ViewGroup bars;

  /**
   * The container is looked up once in the activity's current layout, so the activity's content
   * view must already be set when this is built.
   */
  GameBar(Activity activity) {
    this.activity = activity;
    this.bars = activity.findViewById(R.id.game_bars);
  }

  /**
   * Rebuilds the strip from scratch on each call. A kind missing from firstIsWhite, or mapped to
   * null, counts as false.
   */
  void show(List<Game> games, String opponent, Map<GameKind, Boolean> firstIsWhite, boolean turnsOn, Actions actions) {
    bars.removeAllViews();
    for (Game game : games) {
      // A withdrawn invitation gets a card only when it can still be accepted late, so the
      // WITHDRAWN case in bind only ever sees lateAccept games.
      if (game.status == Game.Status.WITHDRAWN && !game.lateAccept) continue;
      // Inflated with attachToRoot false so the container's layout params apply, and the card is
      // added only after it is fully bound.
      View card = LayoutInflater.from(activity).inflate(R.layout.item_game_bar, bars, false);
      boolean mineWhite = Boolean.TRUE.equals(firstIsWhite.get(game.kind));
      bind(card, game, opponent, mineWhite, actions);
      if (turnsOn) {
        TextView text = card.findViewById(R.id.game_bar_text);
        // Appended after bind, so the suffix follows whatever text the status chose, on every
        // card.
        text.setText(text.getText() + " " + activity.getString(R.string.game_bar_turns_on));
      }
      bars.addView(card);
    }
    // GONE rather than INVISIBLE, so an empty strip takes no space.
    bars.setVisibility(bars.getChildCount() > 0 ? View.VISIBLE : View.GONE);
  }

  private void bind(View card, Game game, String opponent, boolean mineWhite, Actions actions) {
    GameKind kind = game.kind;
    String name = GameNames.name(activity, kind);
    String title = GameNames.title(activity, kind);
    // GameNames.colour gives white when the kind's firstIsWhite equals mineWhite. For example,
    // firstIsWhite true and mineWhite false gives black.
    String colour = GameNames.colour(activity, kind, mineWhite);
    Card c = new Card(card);
    // Race kinds return here when bindRace filled the card; otherwise they continue into the
    // general cases below.
    if (kind.race() && bindRace(c, game, opponent, name, title, actions)) return;
    switch (game.status) {
      case INVITED_BY_THEM:
        // Kinds without colours use a wording that takes only the opponent, so no colour is named.
        String body = kind.colours
            ? activity.getString(R.string.game_bar_invited_by_them, opponent, name, colour)
            : activity.getString(R.string.game_bar_invited_by_them_sea, opponent);
        c.set(body, R.string.game_action_play, () -> actions.play(kind),
            R.string.game_action_no_thanks, () -> actions.noThanks(kind));
        break;
      case CROSSED: // opposite invitations crossed
        c.set(
            kind.colours
                ? activity.getString(R.string.game_bar_crossed, name, colour)
                : activity.getString(R.string.game_bar_crossed_sea),
            R.string.game_action_play, () -> actions.play(kind),
            R.string.game_action_no_thanks, () -> actions.noThanks(kind));
        break;
      case INVITED_BY_ME:
        c.set(activity.getString(R.string.game_bar_invited_by_me, opponent, name),
            R.string.game_action_withdraw, () -> actions.withdraw(kind), 0, null);
        break;
      case WITHDRAWN: // a withdrawn invitation that can still be accepted
        c.set(
            activity.getString(R.string.game_bar_late, opponent, name),
            R.string.game_action_play, () -> actions.playAfterAll(kind),
            R.string.game_action_no_thanks, () -> actions.noThanks(kind));
        break;
      case PLAYING:
        // A fresh invitation during a game replaces the usual open button with a choice between
        // starting over and keeping on.
        if (game.newInvite) {
          // They invited again while a game is under way
          c.set(
              activity.getString(R.string.game_bar_new_invite, opponent, name),
              R.string.game_action_start_over, () -> actions.startOver(kind),
              R.string.game_action_keep_playing, () -> actions.keepPlaying(kind));
          break;
        }
        // The status line is built in pieces: scoring or whose-move text first, then a resend or
        // waiting note, then a problem note, then a pending draw offer from them.
        StringBuilder status = new StringBuilder(
            game.scoring()
                ? activity.getString(R.string.game_bar_scoring, opponent)
                : activity.getString(game.myTurn() ? R.string.game_bar_your_move : R.string.game_bar_their_move,
                    title, opponent));
        // A negative result means there is no move to resend; a resend note takes the place of the
        // "they wait" note.
        int resend = game.moveToResend();
        if (resend >= 0) {
          status.append(' ').append(activity.getString(R.string.game_bar_resend, opponent,
              GameText.moveNumber(kind, resend)));
        } else if (game.theyWaitFor >= 0 && game.myTurn()) {
          status.append(' ').append(activity.getString(R.string.game_bar_they_wait, opponent));
        }
        if (game.problem != Game.Problem.NONE) {
          status.append(' ').append(activity.getString(R.string.game_bar_problem, opponent));
        }
        if (game.drawOffer == Game.Offer.THEIRS) {
          status.append(' ').append(activity.getString(R.string.game_draw_from_them, opponent));
        }
        c.set(status.toString(), R.string.game_action_open, () -> actions.open(kind), 0, null);
        break;
      case OVER: // a game without moves has nothing to open
        String result = GameNames.over(activity, game, opponent);
        // A game that ended before any move only offers closing.
        if (game.moves.isEmpty()) {
          c.set(result, R.string.game_action_close, () -> actions.close(kind), 0, null);
        } else {
          c.set(result, R.string.game_action_open, () -> actions.open(kind),
              R.string.game_action_close, () -> actions.close(kind));
        }
        break;
    }
  }

  /** The card of a race game; returns false where the general card applies instead. */
  private boolean bindRace(Card c, Game game, String opponent, String name, String title, Actions actions) {
    // Only the statuses listed here get race wording; each returns true once the card is set.
    GameKind kind = game.kind;
    switch (game.status) {
      case INVITED_BY_THEM:
        // An invitation that names no board falls back to the kind's default board for the text.
        String board = game.board != null ? game.board : kind.defaultBoard();
        c.set(activity.getString(R.string.game_bar_invited_race, opponent, name, board),
            R.string.game_action_play, () -> actions.play(kind), R.string.game_action_no_thanks, () -> actions.noThanks(kind));
        return true;
      case CROSSED: // opposite invitations crossed
        c.set(activity.getString(R.string.game_bar_crossed_race, name),
            R.string.game_action_play, () -> actions.play(kind), R.string.game_action_no_thanks, () -> actions.noThanks(kind));
        return true;
      case PLAYING:
        if (game.newInvite) return false; // the general card asks about starting over
        // My solve time takes precedence over theirs; a negative seconds value means that player
        // has not solved yet, and with both negative the card says the race is still on.
        String status = game.mySeconds >= 0
            ? activity.getString(R.string.game_bar_race_you_solved, name, GameText.clock(game.mySeconds), opponent)
            : game.theirSeconds >= 0
                ? activity.getString(R.string.game_bar_race_they_solved, opponent, name, GameText.clock(game.theirSeconds))
                : activity.getString(R.string.game_bar_race_solving, title, opponent);
        c.set(status, R.string.game_action_open, () -> actions.open(kind), 0, null);
        return true;
      case OVER:
        // Both times are added only when both players solved it
        String over = GameNames.over(activity, game, opponent);
        if (game.mySeconds >= 0 && game.theirSeconds >= 0) {
          over += " " + activity.getString(R.string.game_race_times, GameText.clock(game.mySeconds),
              opponent, GameText.clock(game.theirSeconds));
        }
        c.set(over, R.string.game_action_open, () -> actions.open(kind),
            R.string.game_action_close, () -> actions.close(kind));
        return true;
      default:
        return false; // the other states get the general card
    }
  }

  /** The text and two buttons of a strip card. */
  private static final class Card {
    final TextView text;
    final MaterialButton primary, secondary;

    Card(View card) {
      text = card.findViewById(R.id.game_bar_text);
      primary = card.findViewById(R.id.game_bar_primary);
      secondary = card.findViewById(R.id.game_bar_secondary);
    }

    /**
     * Each call replaces the click listeners and sets the second button's visibility explicitly in
     * both branches, so a card is fully defined by its last call.
     */
    void set(String body, int primaryLabel, Runnable primaryAction, int secondaryLabel, Runnable secondaryAction) {
      text.setText(body);
      primary.setText(primaryLabel);
      primary.setOnClickListener(v -> primaryAction.run());
      if (secondaryLabel == 0) {
        secondary.setVisibility(View.GONE);
      } else {
        secondary.setVisibility(View.VISIBLE);
        secondary.setText(secondaryLabel);
        secondary.setOnClickListener(v -> secondaryAction.run());
      }
    }
  }
}
