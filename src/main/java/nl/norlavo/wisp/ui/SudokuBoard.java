/*
 * Runs one timed Sudoku round inside a GameBoard. It builds the grid and a panel of digit, notes,
 * erase and undo buttons, keeps the player's entries and pencil notes, and passes them to the host
 * as a versioned string after every edit. show loads the saved work once, reports the first
 * opening, redraws, and schedules a one-second tick that asks the host to refresh while the clock
 * runs. Every edit and undo passes through changed, which records the solve time as soon as the
 * board is solved, saves, redraws and notifies the host. Once a solve time or the player's own
 * time exists, editable turns false and every control is disabled.
 */
package nl.norlavo.wisp.ui;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.google.android.material.button.MaterialButton;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.Locale;

import nl.norlavo.wisp.R;
import nl.norlavo.wisp.game.Game;
import nl.norlavo.wisp.game.GameText;
import nl.norlavo.wisp.game.Sudoku;

/**
 * One round of Sudoku. While the round is open the board ticks every second,
 * and the work is saved after every change.
 */
final class SudokuBoard extends GameBoard {

    private final SudokuGridView grid;
    private final MaterialButton[] digits = new MaterialButton[9];
    private final MaterialButton notesButton;
    private final MaterialButton eraseButton;
    private final MaterialButton undoButton;
    private final LinearLayout view;
    private final Handler tick = new Handler(
            Looper.getMainLooper());
    /**
     * show removes any pending run before posting a new one, so at most one tick is queued.
     */
    private final Runnable everySecond = () -> host.changed();
    /**
     * Each entry is {cell index, previous digit, previous notes bits}, pushed before every edit.
     */
    private final Deque<int[]> undo = new ArrayDeque<>();

    private Game game;
    private Sudoku sudoku;
    /**
     * 81 digits row by row, 0 for empty; clue cells keep their given value.
     */
    private int[] cells;
    /**
     * Per cell, a bitmask with bit n set when note n is shown, so only bits 1 to 9 are used.
     */
    private int[] notes;
    /**
     * -1 means no cell is selected.
     */
    private int selected = -1;
    private boolean notesMode = false;
    /**
     * Guards load so that later show calls don't replace in-memory edits with game.progress.
     */
    private boolean loaded = false;
    private boolean openedSent = false;
    /**
     * Clock seconds at the moment the board became solved, -1 while unsolved; also written into
     * the saved work.
     */
    private int solvedSeconds = -1;

    SudokuBoard(GameBoard.Host controller) {
        super(controller);
        Activity activity = host.activity();
        view = new LinearLayout(activity);
        view.setOrientation(LinearLayout.VERTICAL);

        grid = new SudokuGridView(activity);
        grid.setListener(index -> { selected = index; refresh(); });
        view.addView(grid, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));

        LinearLayout numbers = row(activity);
        LinearLayout controls = row(activity);
        // Digits 1 to 5 fill the first row, and 6 to 9 share the second row with the notes toggle.
        for (int value = 1; value <= 9; value++) {
            MaterialButton button = button(activity, String.valueOf(value));
            // A copy of the loop variable, because the lambda needs an effectively final value.
            int chosen = value;
            button.setOnClickListener(v -> enter(chosen));
            digits[value - 1] = button;
            (value <= 5 ? numbers : controls).addView(button, weight());
        }
        notesButton = button(activity,
                activity.getString(R.string.sudoku_notes));
        notesButton.setCheckable(true);
        // Notes mode only changes what the digit buttons do; the toggle is not part of the saved
        // work.
        notesButton.setOnClickListener(v -> {
            notesMode = !notesMode;
            notesButton.setChecked(notesMode);
        });
        controls.addView(notesButton, weight());

        LinearLayout tools = row(activity);
        eraseButton = button(activity,
                activity.getString(R.string.sudoku_erase));
        eraseButton.setOnClickListener(v -> enter(0));
        undoButton = button(activity,
                activity.getString(R.string.sudoku_undo));
        undoButton.setOnClickListener(v -> undo());
        tools.addView(eraseButton, weight());
        tools.addView(undoButton, weight());

        view.addView(numbers);
        view.addView(controls);
        view.addView(tools);
    }

    private static LinearLayout row(Activity activity) {
        LinearLayout layout = new LinearLayout(activity);
        layout.setOrientation(LinearLayout.HORIZONTAL);
        layout.setGravity(Gravity.CENTER);
        return layout;
    }

    // Compact outlined button: no minimum width and no padding.
    private static MaterialButton button(Activity activity, String text) {
        MaterialButton button = new MaterialButton(activity, null,
                com.google.android.material.R.attr.materialButtonOutlinedStyle);
        button.setText(text);
        button.setAllCaps(false);
        button.setMinWidth(0);
        button.setMinimumWidth(0);
        button.setPadding(0, 0, 0, 0);
        return button;
    }

    private LinearLayout.LayoutParams weight() {
        // Zero width with weight 1 makes the buttons in a row split its width evenly, each with a
        // 2dp margin.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                0, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
        int pad = Math.round(2 * host.activity().getResources()
                .getDisplayMetrics().density);
        params.setMargins(pad, pad, pad, pad);
        return params;
    }

    @Override View view() { return view; }

    private boolean editable() {
        // Editing needs a round in PLAYING, no own time recorded yet (mySeconds < 0) and no local
        // solve time.
        return game != null && game.status == Game.Status.PLAYING
                && game.mySeconds < 0 && solvedSeconds < 0;
    }

    @Override void show(Game game) {
        this.game = game;
        // The puzzle is fetched once; if the game has none, show returns before loading or drawing
        // anything.
        if (sudoku == null) sudoku = game.sudoku();
        if (sudoku == null) return;
        if (!loaded) {
            load(game.progress);
            loaded = true;
        }
        if (game.status == Game.Status.PLAYING && game.startedAt == 0
                && !openedSent) {
            // Report the first opening of the board once.
            openedSent = true;
            host.opened();
        }
        refresh();
        tick.removeCallbacks(everySecond);
        // The tick runs only while the board is editable, the clock has started (startedAt
        // non-zero) and the activity is not finishing.
        if (editable() && game.startedAt != 0 && !host.activity().isFinishing()) {
            tick.postDelayed(everySecond, 1000);
        }
    }

    private void refresh() {
        // host.alone() decides whether the grid marks clashing entries.
        grid.show(sudoku.clues, cells, notes, selected, host.alone());
        boolean live = editable();
        for (MaterialButton button : digits) button.setEnabled(live);
        notesButton.setEnabled(live);
        eraseButton.setEnabled(live);
        undoButton.setEnabled(live);
    }

    /** Pull the filled cells and notes out of the saved work. */
    private void load(String saved) {
        // Starts from the clues with no notes; a save of the wrong shape leaves it that way.
        cells = sudoku.clues.clone();
        notes = new int[81];
        if (saved == null) return;
        String[] parts = saved.split("\\|");
        // Expected shape: "1|" + 81 digits + "|" + 243 hex characters + "|" + seconds.
        if (parts.length != 4 || !parts[0].equals("1")
                || parts[1].length() != 81 || parts[2].length() != 243) return;
        // Each cell's notes take three hex characters: "00a" is 10, which is bits 1 and 3, so
        // notes 1 and 3.
        for (int i = 0; i < 81; i++) {
            int value = parts[1].charAt(i) - '0';
            // Clue cells keep their given digit, and characters outside 0 to 9 are skipped.
            if (sudoku.clues[i] == 0 && value >= 0 && value <= 9) {
                cells[i] = value;
            }
            // Only bits 1 to 9 carry notes.
            notes[i] = Integer.parseInt(
                    parts[2].substring(i * 3, i * 3 + 3), 16)
                    & 0x3fe;
        }
        try {
            solvedSeconds = Integer.parseInt(parts[3]);
        } catch (NumberFormatException ignored) {
            solvedSeconds = -1;
        }
        if (solvedSeconds >= 0 && !sudoku.solved(cells)) {
            // A saved time only counts for a board that is really solved.
            solvedSeconds = -1;
        }
    }

    /** The work as the versioned string the phone keeps. */
    private String work() {
        // Mirrors load: one digit per cell, three lowercase hex digits per notes mask (at most
        // 0x3fe), then the solve time. Locale.ROOT keeps the digits ASCII whatever the device
        // locale.
        StringBuilder out = new StringBuilder("1|");
        for (int cell : cells) out.append(cell);
        out.append('|');
        for (int cell : notes) out.append(String.format(Locale.ROOT, "%03x", cell));
        return out.append('|').append(solvedSeconds).toString();
    }

    private void enter(int value) {
        // An absent selection or a clue cell stops the edit before anything is pushed to undo.
        if (!editable() || selected < 0 || sudoku.clues[selected] != 0) return;
        // Records the state before the change so undo can restore both digit and notes.
        undo.push(new int[]{selected, cells[selected], notes[selected]});
        if (value == 0) {
            cells[selected] = 0;
            notes[selected] = 0;
        } else if (notesMode && cells[selected] == 0) {
            // Flips the note bit: entering 4 toggles 1 << 4 = 16. On a filled cell, notes mode
            // falls through to the digit branch instead.
            notes[selected] ^= 1 << value;
        } else {
            // Pressing the digit already in the cell clears it, and placing a digit drops the
            // cell's notes.
            cells[selected] = cells[selected] == value ? 0 : value;
            notes[selected] = 0;
        }
        changed();
    }

    private void undo() {
        // Once the board is solved, editable is false, so nothing can be undone.
        if (!editable() || undo.isEmpty()) return;
        int[] last = undo.pop();
        cells[last[0]] = last[1];
        notes[last[0]] = last[2];
        // Moves the selection back to the restored cell.
        selected = last[0];
        changed();
    }

    private void changed() {
        // After this, editable() returns false, which locks the board and disables every button on
        // refresh.
        if (sudoku.solved(cells)) {
            // The moment the last cell lands: that is the time that counts.
            solvedSeconds = game.secondsSoFar(System.currentTimeMillis());
        }
        // The saved string carries any solve time recorded just above.
        host.saveProgress(work());
        refresh();
        host.changed();
    }

    @Override String moveText(Game game) {
        // Move text exists only for a local solve that has not yet been recorded as the player's
        // own time.
        if (game.status != Game.Status.PLAYING || game.mySeconds >= 0
                || solvedSeconds < 0) return null;
        return GameText.solved(game.kind, solvedSeconds);
    }

    @Override String moveLabel(Game game) {
        return null;
    }

    @Override String hint(Game game) {
        Activity activity = host.activity();
        // Checked from most to least final: own time sent, local solve, clock not started, clock
        // running.
        if (game.mySeconds >= 0) {
            return activity.getString(R.string.sudoku_sent,
                    GameText.clock(game.mySeconds), host.name());
        }
        if (solvedSeconds >= 0) {
            return activity.getString(R.string.sudoku_solved,
                    GameText.clock(solvedSeconds));
        }
        if (game.startedAt == 0) {
            return activity.getString(R.string.sudoku_clock_open);
        }
        String text = activity.getString(R.string.sudoku_clock,
                GameText.clock(game.secondsSoFar(System.currentTimeMillis())));
        // The tap-a-cell prompt is added only while the clock runs and nothing is selected.
        if (selected < 0) {
            return text + " " + activity.getString(R.string.sudoku_tap_cell);
        }
        return text;
    }

    @Override String note(Game game) {
        Activity activity = host.activity();
        // When the round is over and both times are known, both are shown; otherwise the
        // opponent's time alone, if they have one.
        if (game.status == Game.Status.OVER && game.mySeconds >= 0
                && game.theirSeconds >= 0) {
            return activity.getString(R.string.game_race_times,
                    GameText.clock(game.mySeconds), host.name(),
                    GameText.clock(game.theirSeconds));
        }
        if (game.theirSeconds >= 0) {
            return activity.getString(R.string.sudoku_they_solved, host.name(),
                    GameText.clock(game.theirSeconds));
        }
        return null;
    }

    /**
     * The board never reports a selection to the host, and clear has nothing to reset.
     */
    @Override boolean hasSelection() {
        return false;
    }

    @Override void clear() {
    }
}
