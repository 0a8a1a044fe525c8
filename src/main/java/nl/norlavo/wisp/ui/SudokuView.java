/*
 * Drives a single-player Sudoku on top of GameBoard. onBoardChanged builds the grid from the
 * game's seal once, restores saved progress once, then redraws and schedules a one-second tick on
 * the main thread. Edits go through enterNumber into saveState, which encodes board, notes and
 * solve time into the game variant and refreshes the board and UI. isEditable gates both input and
 * button enabling. puzzle must be set, by onBoardChanged, before refreshBoard, saveState or
 * enterNumber run.
 */
package nl.norlavo.wisp.ui;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.google.android.material.button.MaterialButton;

import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.Locale;

import app.game.GameEvent;
import app.game.GameNode;
import app.game.GameType;
import app.game.Match;
import app.game.Rng;
import app.game.FillSet;
import app.util.ActionKind;
import nl.norlavo.wisp.R;
import app.listeners.GameBoard;
import app.util.MathUtil;

// Sudoku panel: a 9x9 board with a number pad, notes/erase/undo buttons below it, and a running
// clock.
public final class SudokuView extends GameBoard {
    public final LinearLayout root;
    public final BoardView4 boardView;
    public final MaterialButton[] numberButtons;
    public final MaterialButton notesButton;
    public final MaterialButton eraseButton;
    public final MaterialButton undoButton;
    public final Handler handler;
    public final ActionRunnable ticker;
    /**
     * Entries are int[3] of cell index, previous digit and previous note mask, with the newest on
     * top.
     */
    public final ArrayDeque undoStack;
    /**
     * Null until onBoardChanged builds it; it stays null for non-Sudoku games and games without a
     * seal.
     */
    public FillSet puzzle;
    /**
     * 81 cell digits, 0 for an empty cell.
     */
    public int[] board;
    /**
     * Per-cell note bitmask where bit n means note n, so notes 1 and 3 give 0b1010.
     */
    public int[] notes;
    /**
     * -1 means no cell is selected.
     */
    public int selectedCell;
    public boolean notesMode;
    /**
     * Elapsed seconds when the grid was solved, or -1 while unsolved.
     */
    public int solvedAt;
    /**
     * Set after the first pass that has a puzzle, so saved state is read only once.
     */
    public boolean restored;
    /**
     * Makes the zero-time save in onBoardChanged happen only once.
     */
    public boolean timeoutHandled;
    public GameNode state;

    public SudokuView(final GameActivity activity) {
        super(activity);
        this.numberButtons = new MaterialButton[9];
        // A main-looper handler makes the ticker run on the UI thread.
        this.handler = new Handler(Looper.getMainLooper());
        this.ticker = new ActionRunnable(14, this);
        this.undoStack = new ArrayDeque();
        this.selectedCell = -1;
        this.solvedAt = -1;
        this.root = new LinearLayout((Context) activity);
        this.root.setOrientation(LinearLayout.VERTICAL);
        (this.boardView = new BoardView4(activity)).listener = new MultiCallback(13, this);
        this.root.addView((View) this.boardView, (ViewGroup.LayoutParams) new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        final LinearLayout topRow = new LinearLayout((Context) activity);
        topRow.setOrientation(LinearLayout.HORIZONTAL);
        topRow.setGravity(Gravity.CENTER);
        final LinearLayout bottomRow = new LinearLayout((Context) activity);
        bottomRow.setOrientation(LinearLayout.HORIZONTAL);
        bottomRow.setGravity(Gravity.CENTER);
        // Digits 1 to 5 fill the top row and 6 to 9 the bottom row, where the notes toggle becomes
        // the fifth button.
        for (int digit = 1; digit <= 9; ++digit) {
            final MaterialButton numButton = createButton(activity, String.valueOf(digit));
            final int value = digit;
            numButton.setOnClickListener((View.OnClickListener) new PanelClickListener(this, value, 2));
            this.numberButtons[digit - 1] = numButton;
            ((ViewGroup) ((digit <= 5) ? topRow : bottomRow)).addView((View) numButton, this.createCellParams());
        }
        (this.notesButton = createButton(activity, activity.getString(R.string.sudoku_notes))).setCheckable(true);
        this.notesButton.setOnClickListener((View.OnClickListener) new OptionClickListener(this, 0));
        bottomRow.addView((View) this.notesButton, this.createCellParams());
        final LinearLayout utilityRow = new LinearLayout((Context) activity);
        utilityRow.setOrientation(LinearLayout.HORIZONTAL);
        utilityRow.setGravity(Gravity.CENTER);
        (this.eraseButton = createButton(activity, activity.getString(R.string.sudoku_erase))).setOnClickListener((View.OnClickListener) new OptionClickListener(this, 1));
        (this.undoButton = createButton(activity, activity.getString(R.string.sudoku_undo))).setOnClickListener((View.OnClickListener) new OptionClickListener(this, 2));
        utilityRow.addView((View) this.eraseButton, this.createCellParams());
        utilityRow.addView((View) this.undoButton, this.createCellParams());
        this.root.addView((View) topRow);
        this.root.addView((View) bottomRow);
        this.root.addView((View) utilityRow);
    }

    /**
     * Zero minimum widths and padding let each button shrink to the width its layout weight gives
     * it.
     */
    public static MaterialButton createButton(final GameActivity activity, final String label) {
        final MaterialButton button = new MaterialButton((Context) activity, null, R.attr.materialButtonOutlinedStyle);
        button.setText((CharSequence) label);
        button.setAllCaps(false);
        button.setMinWidth(0);
        button.setMinimumWidth(0);
        button.setPadding(0, 0, 0, 0);
        return button;
    }

    @Override
    public final View getView() {
        return (View) this.root;
    }

    @Override
    public final String getTitle() {
        return null;
    }

    @Override
    public final void clearSelection() {
    }

    @Override
    public final boolean hasSelection() {
        return false;
    }

    // Solved means every cell equals the puzzle's solution; a board full of wrong digits keeps the
    // game open.
    @Override
    public final String getStatusText(final GameNode state) {
        final GameActivity activity = this.activity;
        // Precedence is a sent time first, then a recorded solve, then an unstarted clock; only
        // the running clock can add the tap hint.
        if (state.scoreBlack >= 0) {
            return activity.getString(R.string.sudoku_sent, new Object[]{GameEvent.formatClock(state.scoreBlack), activity.opponentName});
        }
        if (this.solvedAt >= 0) {
            return activity.getString(R.string.sudoku_solved, new Object[]{GameEvent.formatClock(this.solvedAt)});
        }
        if (state.timeMillis == 0L) {
            return activity.getString(R.string.sudoku_clock_open);
        }
        final String clock = activity.getString(R.string.sudoku_clock, new Object[]{GameEvent.formatClock(state.elapsedSeconds(System.currentTimeMillis()))});
        if (this.selectedCell < 0) {
            return MathUtil.startBuilder(clock, " ").append(activity.getString(R.string.sudoku_tap_cell)).toString();
        }
        return clock;
    }

    @Override
    public final String getShareText(final GameNode state) {
        // Share text is offered only for a recorded solve at status 5 that has not been sent.
        if (state.status == 5 && state.scoreBlack < 0 && this.solvedAt >= 0) {
            return "\ud83c\udfae " + state.kind.label + ": solved in " + GameEvent.formatClock(this.solvedAt) + ".";
        }
        return null;
    }

    @Override
    public final String getDebugText(final GameNode state) {
        final GameActivity activity = this.activity;
        final int opponentTime = state.scoreWhite;
        // Status 6 with both times shows the race result; otherwise only the opponent's time is
        // shown, if there is one.
        if (state.status == 6 && state.scoreBlack >= 0 && opponentTime >= 0) {
            return activity.getString(R.string.game_race_times, new Object[]{GameEvent.formatClock(state.scoreBlack), activity.opponentName, GameEvent.formatClock(opponentTime)});
        }
        if (opponentTime >= 0) {
            return activity.getString(R.string.sudoku_they_solved, new Object[]{activity.opponentName, GameEvent.formatClock(opponentTime)});
        }
        return null;
    }

    // Builds the puzzle once, restores the saved grid, notes and solve time once, and keeps the
    // clock ticking while the game is editable.
    @Override
    public final void onBoardChanged(final GameNode state) {
        final GameActivity activity = this.activity;
        this.state = state;
        if (this.puzzle == null) {
            this.puzzle = createPuzzle(state);
        }
        // With no puzzle there is nothing to draw, and the ticker is not scheduled.
        if (this.puzzle == null) {
            return;
        }
        if (!this.restored) {
            final String encoded = state.comment;
            // Cloning keeps edits out of the givens array.
            this.board = this.puzzle.cells.clone();
            this.notes = new int[81];
            if (encoded != null) {
                final String[] parts = encoded.split("\\|");
                // Only version "1" with exactly four parts and 81 digits plus 243 note characters
                // is restored; any other shape keeps the fresh grid and leaves solvedAt unchanged.
                if (parts.length == 4 && parts[0].equals("1")) {
                    if (parts[1].length() == 81 && parts[2].length() == 243) {
                        for (int i = 0; i < 81; ++i) {
                            final int digit = parts[1].charAt(i) - '0';
                            // Saved digits fill only open cells, so a given keeps its puzzle
                            // digit, and a character outside '0' to '9' is ignored.
                            if (this.puzzle.cells[i] == 0 && digit >= 0 && digit <= 9) {
                                this.board[i] = digit;
                            }
                            // Three hex characters per cell; the 0x3FE mask keeps bits 1 to 9, so
                            // "00b" gives 11 & 0x3FE = 10, which is notes 1 and 3.
                            this.notes[i] = (Integer.parseInt(parts[2].substring(i * 3, (i + 1) * 3), 16) & 0x3FE);
                        }
                        try {
                            this.solvedAt = Integer.parseInt(parts[3]);
                        } catch (final NumberFormatException exception) {
                            this.solvedAt = -1;
                        }
                        // A stored solve time stands only if the restored board still equals
                        // puzzle.candidates.
                        if (this.solvedAt >= 0 && !Arrays.equals(this.board, this.puzzle.candidates)) {
                            this.solvedAt = -1;
                        }
                    }
                }
            }
            this.restored = true;
        }
        // Status 5 with a zero time triggers a single save and refresh, guarded by timeoutHandled.
        final boolean paused = state.status == 5 && state.timeMillis == 0L;
        if (paused && !this.timeoutHandled) {
            this.timeoutHandled = true;
            activity.saveAndRefresh();
        }
        this.refreshBoard();
        // Removing the pending tick first means repeated calls never queue more than one.
        this.handler.removeCallbacks((Runnable) this.ticker);
        if (this.isEditable() && state.timeMillis != 0L && !activity.isFinishing()) {
            this.handler.postDelayed((Runnable) this.ticker, 1000L);
        }
    }

    // Records the solve time when the grid matches the solution, then saves grid, notes and solve
    // time as one encoded string.
    public final void saveState() {
        final GameActivity activity = this.activity;
        // Checked on every save, so the edit that completes the grid stamps the time, and
        // isEditable then blocks further edits.
        if (Arrays.equals(this.board, this.puzzle.candidates)) {
            this.solvedAt = this.state.elapsedSeconds(System.currentTimeMillis());
        }
        // The result looks like "1|" plus 81 digits, "|", 243 hex characters, "|" and the solve
        // time, for example "|-1" while unsolved.
        final StringBuilder encoded = new StringBuilder("1|");
        for (final int cell : this.board) {
            encoded.append(cell);
        }
        encoded.append('|');
        for (final int mask : this.notes) {
            // Each mask is written as three lowercase hex digits, so 10 becomes "00a", which
            // matches the fixed-width parse on restore.
            encoded.append(String.format(Locale.ROOT, "%03x", new Object[]{mask}));
        }
        encoded.append('|').append(this.solvedAt);
        activity.setGameVariant(encoded.toString());
        this.refreshBoard();
        activity.updateUi();
    }

    // Whether the player can still act: status 5, no time sent yet and not yet solved.
    public final boolean isEditable() {
        return this.state != null && this.state.status == 5 && this.state.scoreBlack < 0 && this.solvedAt < 0;
    }

    // Enters a digit into the selected open cell, toggles a note in notes mode, or clears the cell
    // for 0. Every change is pushed onto the undo stack.
    public final void enterNumber(final int number) {
        if (!this.isEditable()) {
            return;
        }
        final int cell = this.selectedCell;
        if (cell < 0 || this.puzzle.cells[cell] != 0) {
            return; // given or nothing selected — not editable
        }
        // The cell's old state is saved before any change so undo can restore it.
        this.undoStack.push(new int[]{cell, this.board[cell], this.notes[cell]});
        // Number 0 clears both the digit and the notes.
        if (number == 0) {
            this.board[this.selectedCell] = 0;
            this.notes[this.selectedCell] = 0;
        } else if (this.notesMode && this.board[this.selectedCell] == 0) {
            final int[] notes = this.notes;
            final int selectedCell = this.selectedCell;
            // XOR toggles the note, so entering 3 twice sets and then clears bit 8.
            notes[selectedCell] ^= 1 << number;
        } else {
            // Entering the cell's own digit again empties it, and any digit wipes the notes; in
            // notes mode a filled cell also takes this branch.
            this.board[this.selectedCell] = ((this.board[this.selectedCell] == number) ? 0 : number);
            this.notes[this.selectedCell] = 0;
        }
        this.saveState();
    }

    // Redraws the board and applies editability to the number pad and the toggles.
    public final void refreshBoard() {
        final int[] givens = this.puzzle.cells;
        final int[] cells = this.board;
        final int[] notes = this.notes;
        final int selectedCell = this.selectedCell;
        final Match match = this.activity.phoneGame;
        final BoardView4 boardView = this.boardView;
        boardView.givens = givens;
        boardView.values = cells;
        boardView.notes = notes;
        boardView.selected = selectedCell;
        // Conflicts are highlighted unless the current match is rated.
        boardView.highlightConflicts = !(match != null && match.rated);
        boardView.invalidate();
        // Buttons follow the same rule as input, so a solved or sent game disables the whole pad.
        final boolean editable = this.isEditable();
        for (final MaterialButton numButton : this.numberButtons) {
            numButton.setEnabled(editable);
        }
        this.notesButton.setEnabled(editable);
        this.eraseButton.setEnabled(editable);
        this.undoButton.setEnabled(editable);
    }

    // Rebuilds the grid deterministically from the game's seal and difficulty; games without a seal
    // get no puzzle.
    private static FillSet createPuzzle(final GameNode state) {
        final GameType kind = state.kind;
        // Only Sudoku games get a puzzle.
        if (kind != GameType.SUDOKU) {
            return null;
        }
        final GameEvent record = state.findModel();
        if (record == null || record.seal == null) {
            return null;
        }
        // boardSize holds the level name; when it is null the game type's default level is used.
        String levelName = state.boardSize;
        if (levelName == null) {
            levelName = kind.defaultLevel();
        }
        // Levels are 1-based; 0 means the name matched none of them.
        int level = 0;
        for (final int candidate : ActionKind.values(4)) {
            final String name;
            switch (candidate) {
                case 1:
                    name = "easy";
                    break;
                case 2:
                    name = "normal";
                    break;
                case 3:
                    name = "hard";
                    break;
                case 4:
                    name = "beginner";
                    break;
                default:
                    throw null;
            }
            // Names match ignoring case, so "Hard" selects level 3.
            if (name.equalsIgnoreCase(levelName)) {
                level = candidate;
                break;
            }
        }
        // The seal is read as unsigned hex, so values up to the full 64 bits parse.
        final long seed = Long.parseUnsignedLong(record.seal, 16);
        if (level == 0) {
            // A level name that matched nothing falls back to normal.
            level = 2;
        }
        // The level factor is multiplied first and then XORed with the seed, so one seal gives a
        // different but repeatable grid for each level.
        final Rng rng = new Rng((ActionKind.ordinal(level) + 1) * -7046029254386353131L ^ seed, false);
        int attempt = 0;
        while (true) {
            final int[] solution = new int[81];
            // A full random solution is generated first, and givens start as a copy of it.
            FillSet.fillRandom(solution, 0, rng);
            final int[] givens = solution.clone();
            final int[] order = new int[81];
            for (int i = 0; i < 81; i++) {
                order[i] = i;
            }
            // A Fisher-Yates shuffle of cell indices sets the order in which removals are tried.
            for (int i = 80; i > 0; i--) {
                final int swap = rng.nextInt(i + 1);
                final int held = order[i];
                order[i] = order[swap];
                order[swap] = held;
            }
            // Remove cells in shuffled order while the puzzle keeps a unique solution, until the
            // level's clue count is reached.
            int remaining = 81;
            for (int i = 0; i < 81; i++) {
                final int cell = order[i];
                final int target;
                switch (level) {
                    case 1:
                        target = 36;
                        break;
                    case 2:
                        target = 28;
                        break;
                    case 3:
                        target = 0;
                        break;
                    case 4:
                        target = 45;
                        break;
                    default:
                        throw null;
                }
                // Targets are clue counts (easy 36, normal 28, beginner 45); hard has 0, so it
                // tries every cell in the order.
                if (remaining <= target) {
                    break;
                }
                final int removed = givens[cell];
                givens[cell] = 0;
                // countSolutions is capped at 2, which is enough to tell a unique solution from
                // several; non-hard levels also need solveLogically, with true passed only for
                // normal.
                if (FillSet.countSolutions(givens.clone(), 2) == 1 && (level == 3 || FillSet.solveLogically(givens, level == 2))) {
                    remaining--;
                } else {
                    // A removal that breaks the checks is undone, and that cell stays a clue.
                    givens[cell] = removed;
                }
            }
            // Hard grids are regenerated, at most 20 more times, while the check still passes.
            if (level != 3 || !FillSet.solveLogically(givens, true) || attempt >= 20) {
                return new FillSet(givens, solution);
            }
            // The rng is not reset, so each retry draws a new grid from the same seeded stream.
            attempt++;
        }
    }

    // Equal-weight buttons with a 2dp margin.
    public final LinearLayout.LayoutParams createCellParams() {
        // Zero width with weight 1 splits the row equally among its buttons.
        final LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1.0f);
        // The 2dp margin is turned into pixels, so a density of 2.75 gives round(5.5) = 6 px.
        final int pad = Math.round(this.activity.getResources().getDisplayMetrics().density * 2.0f);
        params.setMargins(pad, pad, pad, pad);
        return params;
    }
}
