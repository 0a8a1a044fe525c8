/*
 * Handles three Sudoku control buttons by mode: mode 0 toggles notes mode and keeps the toggle
 * button in step, mode 1 enters 0 through enterNumber, and any other mode undoes the last move.
 */
package nl.norlavo.wisp.ui;

import android.view.View;

public final class OptionClickListener implements View.OnClickListener {
  public final int mode;

  public final SudokuView owner;

  public OptionClickListener(SudokuView owner, int mode) {
    this.mode = mode;
    this.owner = owner;
  }

  @Override
  public void onClick(View v) {
    switch (mode) {
      case 0:
        owner.notesMode = !owner.notesMode;
        owner.notesButton.setChecked(owner.notesMode);
        return;
      case 1:
        owner.enterNumber(0);
        return;
      default:
        final var owner = this.owner;
        final var undoStack = owner.undoStack;
        // Undo does nothing when the board is not editable or the stack is empty; after restoring,
        // it selects the cell and saves the state.
        if (owner.isEditable() && !undoStack.isEmpty()) {
          // Each entry holds the cell, its previous value and its previous notes.
          var entry = (int[]) undoStack.pop();
          owner.board[entry[0]] = entry[1];
          owner.notes[entry[0]] = entry[2];
          owner.selectedCell = entry[0];
          owner.saveState();
        }
    }
  }
}
