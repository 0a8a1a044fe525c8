/*
 * Runs the Sokoban puzzle as a GameBoard. On first show it builds the level on a background
 * thread, then replays any saved progress once the level exists. Arrow buttons and the board
 * view's listener call step, and undo and restart trim the move string and replay it from the
 * start. Every change then goes through changed, which records a solve time, saves progress as
 * "1|moves|seconds", redraws and notifies the host. While the puzzle is playable and its clock has
 * started, a runnable posted a second ahead notifies the host each second.
 */
package nl.norlavo.wisp.ui;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.google.android.material.button.MaterialButton;

import nl.norlavo.wisp.R;
import nl.norlavo.wisp.game.Game;
import nl.norlavo.wisp.game.GameText;
import nl.norlavo.wisp.game.Sokoban;

/** The Sokoban puzzle board. */
final class SokobanBoard extends GameBoard {

  private final LinearLayout view;
  private final SokobanView board;
  private final Handler main = new Handler(Looper.getMainLooper());
  /**
   * Posted a second ahead by show and cleared there first, so at most one is pending.
   */
  private final Runnable everySecond = () -> host.changed();
  /**
   * All six buttons, enabled or disabled together from editable().
   */
  private final MaterialButton[] controls;

  private Sokoban level;
  /**
   * Stops show from starting a second level-building thread while one is running.
   */
  private boolean making;
  private Sokoban.Position position;
  private final StringBuilder moves = new StringBuilder();
  /**
   * -1 means not solved yet; otherwise the clock seconds at the moment of solving.
   */
  private int solvedSeconds = -1;
  /**
   * Saved progress is loaded once, on the first show after the level exists.
   */
  private boolean loaded;
  /**
   * Makes sure host.opened is reported only once.
   */
  private boolean openedSent;
  private Game game;

  SokobanBoard(Host host) {
    super(host);
    Activity activity = host.activity();
    view = new LinearLayout(activity);
    view.setOrientation(LinearLayout.VERTICAL);
    board = new SokobanView(activity);
    board.setListener(this::step);
    view.addView(board, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    // The top row holds undo, up and restart, and the bottom row left, down and right.
    LinearLayout arrows = row(activity);
    LinearLayout directions = row(activity);
    MaterialButton up = button(activity, "\u2191");
    MaterialButton left = button(activity, "\u2190");
    MaterialButton down = button(activity, "\u2193");
    MaterialButton right = button(activity, "\u2192");
    MaterialButton undo = button(activity, activity.getString(R.string.sudoku_undo));
    MaterialButton restart = button(activity, activity.getString(R.string.sokoban_restart));
    // These letters are the only ones load accepts in saved moves.
    up.setOnClickListener(v -> step('U'));
    down.setOnClickListener(v -> step('D'));
    left.setOnClickListener(v -> step('L'));
    right.setOnClickListener(v -> step('R'));
    undo.setOnClickListener(v -> undo());
    restart.setOnClickListener(v -> restart());
    arrows.addView(undo, weight());
    arrows.addView(up, weight());
    arrows.addView(restart, weight());
    directions.addView(left, weight());
    directions.addView(down, weight());
    directions.addView(right, weight());
    view.addView(arrows);
    view.addView(directions);
    controls = new MaterialButton[] {up, left, down, right, undo, restart};
  }

  private static LinearLayout row(Activity activity) {
    LinearLayout row = new LinearLayout(activity);
    row.setOrientation(LinearLayout.HORIZONTAL);
    row.setGravity(android.view.Gravity.CENTER);
    return row;
  }

  private static MaterialButton button(Activity activity, String label) {
    MaterialButton b = new MaterialButton(
        activity, null, com.google.android.material.R.attr.materialButtonOutlinedStyle);
    b.setText(label);
    b.setAllCaps(false);
    return b;
  }

  private LinearLayout.LayoutParams weight() {
    // Zero width with weight 1 splits each row into equal button widths.
    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
    // 3 dp margins, e.g. about 8 px at density 2.75.
    int m = Math.round(3 * host.activity().getResources().getDisplayMetrics().density);
    params.setMargins(m, m, m, m);
    return params;
  }

  @Override
  View view() {
    return view;
  }

  /**
   * Moves are allowed only while playing, with no own time recorded on the game and no local
   * solve, and only once the level has been built.
   */
  private boolean editable() {
    return level != null
        && game != null
        && game.status == Game.Status.PLAYING
        && game.mySeconds < 0
        && solvedSeconds < 0;
  }

  @Override
  void show(Game g) {
    game = g;
    // Without a level the board only starts building one and returns; the post back to the main
    // thread stores it and asks the host to refresh.
    if (level == null) {
      if (!making) {
        making = true;
        new Thread(() -> {
          Sokoban made = g.sokoban();
          main.post(() -> {
            level = made;
            host.changed();
          });
        }, "sokoban-level").start();
      }
      return;
    }
    // Loading needs the level, because the saved moves are replayed against it.
    if (!loaded) {
      load(g.progress);
      loaded = true;
    }
    // Reported while the game is playing but its start time is still zero.
    if (g.status == Game.Status.PLAYING && g.startedAt == 0 && !openedSent) {
      openedSent = true;
      host.opened();
    }
    board.show(level, position);
    boolean editable = editable();
    for (MaterialButton b : controls) {
      b.setEnabled(editable);
    }
    // Cleared before reposting so repeated show calls never stack several ticks.
    main.removeCallbacks(everySecond);
    if (editable && g.startedAt != 0 && !host.activity().isFinishing()) {
      main.postDelayed(everySecond, 1000);
    }
  }

  /**
   * Progress is stored as "1|moves|solvedSeconds"; a solved time is kept only
   * if replaying the moves actually solves the level.
   */
  private void load(String saved) {
    // Starts empty so that missing or malformed saved text means a fresh start.
    moves.setLength(0);
    solvedSeconds = -1;
    if (saved != null) {
      // The -1 limit keeps empty fields, so "1||-1" splits into three parts with no moves.
      String[] parts = saved.split("\\|", -1);
      // Text with the wrong version tag, part count or a move letter outside UDLR is ignored.
      if (parts.length == 3 && parts[0].equals("1") && parts[1].matches("[UDLR]*")) {
        moves.append(parts[1]);
        try {
          solvedSeconds = Integer.parseInt(parts[2]);
        } catch (NumberFormatException ignored) {
          solvedSeconds = -1;
        }
      }
    }
    replay();
    // Guards against a saved solve time whose moves do not end in a solved position.
    if (solvedSeconds >= 0 && !level.solved(position)) {
      solvedSeconds = -1;
    }
  }

  private void replay() {
    // Every replay starts from the level's start, so the position always follows from the move
    // string alone.
    position = level.start();
    for (int i = 0; i < moves.length(); i++) {
      position = level.move(position, moves.charAt(i));
    }
  }

  private void step(char direction) {
    if (!editable()) {
      return;
    }
    Sokoban.Position next = level.move(position, direction);
    // When move hands back the same position object the step changed nothing, and nothing is
    // recorded or saved.
    if (next == position) {
      return;
    }
    position = next;
    moves.append(direction);
    changed();
  }

  private void undo() {
    if (!editable() || moves.length() == 0) {
      return;
    }
    // Drops the last move and rebuilds the position by replaying the rest from the start.
    moves.setLength(moves.length() - 1);
    replay();
    changed();
  }

  private void restart() {
    // With no moves made there is nothing to reset, so no save or redraw happens.
    if (!editable() || moves.length() == 0) {
      return;
    }
    moves.setLength(0);
    replay();
    changed();
  }

  private void changed() {
    // Once solved, editable() turns false, so no further moves can overwrite this time.
    if (level.solved(position)) {
      solvedSeconds = game.secondsSoFar(System.currentTimeMillis());
    }
    // Saved as e.g. "1|UURD|-1" before solving, or "1|UURD|83" once solved in 83 seconds.
    host.saveProgress("1|" + moves + "|" + solvedSeconds);
    board.show(level, position);
    host.changed();
  }

  @Override
  String moveText(Game g) {
    // Offers the solve as the move text only while playing, solved locally and not yet recorded on
    // the game.
    if (g.status == Game.Status.PLAYING && g.mySeconds < 0 && solvedSeconds >= 0) {
      return GameText.solved(g.kind, solvedSeconds, moves.toString());
    }
    return null;
  }

  @Override
  String hint(Game g) {
    Activity activity = host.activity();
    if (level == null) {
      return activity.getString(R.string.sokoban_making);
    }
    // Checked in order: level still being built, own result recorded, solved locally, clock not
    // started, then the running clock with moves and pushes.
    if (g.mySeconds >= 0) {
      return activity.getString(R.string.sokoban_sent, GameText.clock(g.mySeconds), g.myMoves, host.name());
    }
    if (solvedSeconds >= 0) {
      return activity.getString(R.string.sokoban_solved, GameText.clock(solvedSeconds), moves.length());
    }
    if (g.startedAt == 0) {
      return activity.getString(R.string.sudoku_clock_open);
    }
    return activity.getString(
        R.string.sokoban_clock,
        GameText.clock(g.secondsSoFar(System.currentTimeMillis())),
        position == null ? 0 : position.moves,
        position == null ? 0 : position.pushes);
  }

  @Override
  String note(Game g) {
    Activity activity = host.activity();
    // Both times are shown side by side only when the game is over and both sides have a time.
    if (g.status == Game.Status.OVER && g.mySeconds >= 0 && g.theirSeconds >= 0) {
      return activity.getString(
          R.string.sokoban_times,
          GameText.clock(g.mySeconds),
          g.myMoves,
          host.name(),
          GameText.clock(g.theirSeconds),
          g.theirMoves);
    }
    if (g.theirSeconds >= 0) {
      return activity.getString(R.string.sokoban_they_solved, host.name(), GameText.clock(g.theirSeconds), g.theirMoves);
    }
    if (g.theirMoves == -2) {
      return activity.getString(R.string.sokoban_they_failed, host.name());
    }
    return null;
  }

  @Override
  String moveLabel(Game g) {
    // Sokoban has no move label, no square selection and nothing to clear.
    return null;
  }

  @Override
  boolean hasSelection() {
    return false;
  }

  @Override
  void clear() {
  }
}
