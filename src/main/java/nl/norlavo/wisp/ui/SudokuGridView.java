/*
 * Draws a 9×9 Sudoku from arrays of clues, entries and note bitmasks, and turns a tap into a cell
 * index for a listener. show keeps the arrays it is given and invalidates, so the owner edits them
 * and calls show again to redraw. onDraw paints each cell's highlight, then either its digit or
 * its notes in a 3×3 pattern, then the grid lines, thicker around each box. Clashing entries are
 * coloured only when show was asked to mark them.
 */
package nl.norlavo.wisp.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.view.MotionEvent;
import android.view.View;

import androidx.core.content.ContextCompat;

import nl.norlavo.wisp.R;
import nl.norlavo.wisp.game.Sudoku;

/** Draws the 9×9 board and passes the taps on. */
final class SudokuGridView extends View {

    interface Listener {
        void onCell(int index);
    }

    private final Paint fill = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint line = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint digit = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint note = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final int ink;
    private final int accent;
    private final int error;
    private final int muted;
    private final int surface;
    private final int selectedFill;
    private final int sameFill;
    private final int peerFill;
    private final int thin;
    private Listener listener;
    /**
     * The arrays start as all zeros so that onDraw works before the first show.
     */
    private int[] clues = new int[81];
    private int[] cells = new int[81];
    private int[] notes = new int[81];
    /**
     * -1 means no selection.
     */
    private int selected = -1;
    private boolean markClashes = false;

    SudokuGridView(Context context) {
        super(context);
        ink = ContextCompat.getColor(
                context, R.color.on_bg);
        accent = ContextCompat.getColor(
                context, R.color.accent);
        error = ContextCompat.getColor(
                context, R.color.error);
        muted = ContextCompat.getColor(
                context, R.color.muted);
        surface = ContextCompat.getColor(
                context, R.color.surface);
        selectedFill = ContextCompat.getColor(
                context, R.color.seal_container);
        sameFill = ContextCompat.getColor(
                context, R.color.board_light);
        peerFill = ContextCompat.getColor(
                context, R.color.surface_high);
        thin = ContextCompat.getColor(
                context, R.color.divider);
        digit.setTextAlign(Paint.Align.CENTER);
        note.setTextAlign(Paint.Align.CENTER);
        setClickable(true);
    }

    void setListener(Listener value) {
        listener = value;
    }

    void show(int[] givens, int[] filled, int[] notesBits, int pos,
            boolean showClashes) {
        clues = givens;
        cells = filled;
        notes = notesBits;
        selected = pos;
        markClashes = showClashes;
        invalidate();
    }

    @Override protected void onMeasure(int widthSpec, int heightSpec) {
        // The board is as tall as it is wide.
        int size = MeasureSpec.getSize(widthSpec);
        setMeasuredDimension(size, size);
    }

    @Override public boolean onTouchEvent(MotionEvent event) {
        // Only the finger lifting selects a cell. On a 900 px view each cell is 100 px, so a lift
        // at (250, 730) is column 2, row 7, index 65.
        if (event.getAction() == MotionEvent.ACTION_UP) {
            float cell = getWidth() / 9f;
            int spot = (int) (event.getX() / cell);
            int row = (int) (event.getY() / cell);
            // Lifts past the right or bottom edge are dropped.
            if (spot >= 0 && spot < 9 && row >= 0 && row < 9 && listener != null) {
                listener.onCell(row * 9 + spot);
                performClick();
            }
        }
        // Always true, so the view keeps receiving the gesture after ACTION_DOWN until the
        // ACTION_UP arrives.
        return true;
    }

    @Override public boolean performClick() {
        return super.performClick();
    }

    @Override protected void onDraw(Canvas canvas) {
        float size = getWidth();
        float cell = size / 9f;
        // The digit in the selected cell, or 0 if nothing is selected or the cell is empty.
        int chosen = selected >= 0 ? cells[selected] : 0;
        for (int spot = 0; spot < 81; spot++) {
            float left = spot % 9 * cell;
            float top = spot / 9 * cell;
            int background = surface;
            // Highlight the peers of the selection, equal digits and the selected cell.
            if (selected >= 0 && Sudoku.sees(selected, spot)) {
                background = peerFill;
            }
            // Applied after the peer fill, so an equal digit overrides it, and the selected cell
            // overrides both.
            if (chosen != 0 && cells[spot] == chosen) background = sameFill;
            if (spot == selected) background = selectedFill;
            fill.setColor(background);
            canvas.drawRect(left, top, left + cell, top + cell, fill);

            if (cells[spot] != 0) {
                boolean clash = false;
                // The scan stops at the first clash and is skipped entirely when markClashes is
                // false.
                for (int other = 0; other < 81 && markClashes && !clash; other++) {
                    if (other != spot && cells[other] == cells[spot]
                            && Sudoku.sees(spot, other)) {
                        clash = true;
                    }
                }
                digit.setTextSize(cell * 0.62f);
                digit.setTypeface(clues[spot] != 0
                        ? Typeface.DEFAULT_BOLD : Typeface.DEFAULT);
                // Clues stay bold ink even when clashing; the player's entries are accent, or
                // error when they clash.
                digit.setColor(clash && clues[spot] == 0 ? error
                        : clues[spot] != 0 ? ink : accent);
                // Subtracting half of descent plus ascent (ascent is negative) centres the glyphs
                // vertically on the cell middle.
                canvas.drawText(String.valueOf(cells[spot]),
                        left + cell / 2,
                        top + cell / 2 - (digit.descent() + digit.ascent()) / 2,
                        digit);
            } else if (notes[spot] != 0) {
                note.setTextSize(cell * 0.27f);
                note.setColor(muted);
                for (int value = 1; value <= 9; value++) {
                    if ((notes[spot] & (1 << value)) == 0) continue;
                    // Note n goes to slot n - 1 of a 3×3 pattern: note 6 is slot 5, column 2, row
                    // 1, centred at left + cell * 2.5 / 3 and top + cell * 1.5 / 3.
                    int slot = value - 1;
                    float x = left + cell * (slot % 3 + 0.5f) / 3;
                    float y = top + cell * (slot / 3 + 0.5f) / 3;
                    canvas.drawText(String.valueOf(value), x,
                            y - (note.descent() + note.ascent()) / 2, note);
                }
            }
        }
        float density = getResources().getDisplayMetrics().density;
        for (int rule = 0; rule <= 9; rule++) {
            // Rules 0, 3, 6 and 9 are box borders, drawn 2dp wide in ink; the rest are 1dp in the
            // divider colour.
            boolean thick = rule % 3 == 0;
            line.setColor(thick ? ink : thin);
            line.setStrokeWidth(thick ? 2 * density : density);
            // Keep the outer lines fully inside the view.
            float edge = Math.min(
                    Math.max(rule * cell, line.getStrokeWidth() / 2),
                    size - line.getStrokeWidth() / 2);
            // Rule 0 moves in from 0 to half a stroke, and rule 9 moves back from size by half a
            // stroke; inner rules stay at rule * cell.
            canvas.drawLine(edge, 0, edge, size, line);
            canvas.drawLine(0, edge, size, edge, line);
        }
    }
}
