package nl.norlavo.wisp.ui;

import android.view.View;

/** A number pad key of the sudoku panel (mode 2): enters its value in the selected cell. */
public final class PanelClickListener implements View.OnClickListener {
    public final SudokuView owner;
    public final int value;
    public final int mode;

    public PanelClickListener(SudokuView owner, int value, int mode) {
        this.owner = owner;
        this.value = value;
        this.mode = mode;
    }

    @Override
    public void onClick(View v) {
        owner.enterNumber(value);
    }
}
