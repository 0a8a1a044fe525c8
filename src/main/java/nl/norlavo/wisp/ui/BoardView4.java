/*
 * Draws a square 9×9 Sudoku board and turns a finished tap into a cell choice on the hosting game.
 * onDraw reads the shared arrays givens, values and notes, plus the selected index. For each cell
 * it paints a background, then either a digit or its pencil marks, and it draws the grid lines
 * last. onTouchEvent maps the lift point to a cell index and writes it to the host's selectedCell
 * rather than to this view's own selected field, then asks the host to refresh.
 */
package nl.norlavo.wisp.ui;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.view.MotionEvent;
import android.view.View;

import app.game.FillSet;
import androidx.core.content.ContextCompat;

/** Sudoku board: draws cells, digits and pencil marks, and reports taps. */
public final class BoardView4 extends View {
    public final Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final Paint linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final Paint marksPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public boolean highlightConflicts;
    /**
     * All three arrays are indexed row * 9 + column. A non-zero givens entry marks a clue, which
     * is drawn bold and never drawn in the error colour.
     */
    public int[] givens = new int[81];
    public int[] values = new int[81];
    /**
     * Bit d (1 to 9) of each entry marks pencil digit d, so 0b1010 (10) shows the marks 1 and 3;
     * bit 0 is never read.
     */
    public int[] notes = new int[81];
    /**
     * A value of -1 means nothing is selected, and onDraw then skips both peer and same-value
     * highlighting.
     */
    public int selected = -1;
    public MultiCallback listener;
    public final int textColor, accentColor, errorColor, mutedColor, surfaceColor, selectedColor, boardLightColor, highlightColor, dividerColor;

    public BoardView4(GameActivity activity) {
        super(activity);
        textColor = ContextCompat.getColor(activity, nl.norlavo.wisp.R.color.on_bg);
        accentColor = ContextCompat.getColor(activity, nl.norlavo.wisp.R.color.accent);
        errorColor = ContextCompat.getColor(activity, nl.norlavo.wisp.R.color.error);
        mutedColor = ContextCompat.getColor(activity, nl.norlavo.wisp.R.color.muted);
        surfaceColor = ContextCompat.getColor(activity, nl.norlavo.wisp.R.color.surface);
        selectedColor = ContextCompat.getColor(activity, nl.norlavo.wisp.R.color.seal_container);
        boardLightColor = ContextCompat.getColor(activity, nl.norlavo.wisp.R.color.board_light);
        highlightColor = ContextCompat.getColor(activity, nl.norlavo.wisp.R.color.surface_high);
        dividerColor = ContextCompat.getColor(activity, nl.norlavo.wisp.R.color.divider);
        textPaint.setTextAlign(Paint.Align.CENTER);
        marksPaint.setTextAlign(Paint.Align.CENTER);
        setClickable(true);
    }

    @Override
    public void onMeasure(int w, int h) {
        int s = MeasureSpec.getSize(w);
        // Only the width spec is used and the height spec is ignored, so the board's side always
        // equals the given width.
        setMeasuredDimension(s, s); // square, always
    }

    @Override
    public void onDraw(Canvas canvas) {
        float szz; int szzInt = getWidth();
        szz = (float) szzInt;
        float cell = szz / 9.0F;
        // Value of the selected cell; it is 0 when nothing is selected or the selected cell is
        // empty, which turns off same-value highlighting.
        int v = selected >= 0 ? values[selected] : 0;
        for (int i = 0; i < 81; i++) {
            float x = i % 9 * cell, y = i / 9 * cell;
            int bg = surfaceColor;
            if (selected >= 0) {
                // Later assignments win, so the priority runs from a peer of the selection, to a
                // cell with the same value, to the selected cell itself.
                for (int peer : FillSet.PEERS[selected]) {
                    if (peer == i) {
                        bg = highlightColor;
                        break;
                    }
                }
            }
            if (v != 0 && values[i] == v) bg = boardLightColor; // every cell holding the selected value
            if (i == selected) bg = selectedColor;
            fillPaint.setColor(bg);
            canvas.drawRect(x, y, x + cell, y + cell, fillPaint);
            if (values[i] != 0) {
                boolean conflict = false;
                // The scan runs only when highlightConflicts is set and stops at the first hit. A
                // cell conflicts when some other cell with the same value appears in
                // FillSet.PEERS[i].
                for (int k = 0; k < 81 && highlightConflicts && !conflict; k++) {
                    if (k != i && values[k] == values[i]) {
                        for (int peer : FillSet.PEERS[i]) {
                            if (peer == k) {
                                conflict = true;
                                break;
                            }
                        }
                    }
                }
                textPaint.setTextSize(cell * 0.62f);
                textPaint.setTypeface(givens[i] != 0 ? Typeface.DEFAULT_BOLD : Typeface.DEFAULT);
                // Clues use textColor even when they conflict; entered digits use errorColor when
                // in conflict and accentColor otherwise.
                textPaint.setColor(conflict && givens[i] == 0 ? errorColor
                        : givens[i] != 0 ? textColor : accentColor);
                canvas.drawText(String.valueOf(values[i]), x + cell / 2,
                        y + cell / 2 - (textPaint.descent() + textPaint.ascent()) / 2, textPaint);
            } else if (notes[i] != 0) {
                marksPaint.setTextSize(cell * 0.27f);
                marksPaint.setColor(mutedColor);
                for (int d = 1; d <= 9; d++) {
                    if ((notes[i] & 1 << d) != 0) {
                        // Each mark gets its own slot in a 3×3 sub-grid. For d = 5, (4 % 3) and (4
                        // / 3) are both 1, so the mark lands at x + cell / 3 + cell / 6, the exact
                        // centre of the cell.
                        float nx = x + (d - 1) % 3 * cell / 3 + cell / 6;
                        float ny = y + (d - 1) / 3 * cell / 3 + cell / 6;
                        canvas.drawText(String.valueOf(d), nx,
                                ny - (marksPaint.descent() + marksPaint.ascent()) / 2, marksPaint);
                    }
                }
            }
        }
        // Lines last, so the box borders overdraw the cell fills cleanly.
        float stroke = getResources().getDisplayMetrics().density;
        for (int l = 0; l <= 9; l++) {
            boolean box = l % 3 == 0;
            linePaint.setColor(box ? textColor : dividerColor);
            linePaint.setStrokeWidth(box ? stroke * 2 : stroke);
            float p = l * cell;
            // keeping the hairlines whole is the draw's business; the touch
            // grid taps the true cell border and must not move with them
            p = Math.min(Math.max(p, linePaint.getStrokeWidth() / 2), szz - linePaint.getStrokeWidth() / 2);
            canvas.drawLine(p, 0, p, szz, linePaint);
            canvas.drawLine(0, p, szz, p, linePaint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent e) {
        // The method returns true for every event, so the view keeps receiving the gesture after
        // ACTION_DOWN. Only ACTION_UP selects a cell, and only while a listener is set.
        if (e.getAction() == MotionEvent.ACTION_UP && listener != null) {
            float cell = getWidth() / 9.0F;
            // Each coordinate is divided by the cell size and truncated. On a 900-pixel board, a
            // touch at (450, 120) gives column 4, row 1, which becomes index 13.
            int x = (int) (e.getX() / cell), y = (int) (e.getY() / cell);
            if (x >= 0 && x < 9 && y >= 0 && y < 9) {
                SudokuView game = (SudokuView) listener.host;
                game.selectedCell = y * 9 + x;
                game.refreshBoard();
                // performClick lets click handling and accessibility see the tap as a click.
                super.performClick();
            }
        }
        return true;
    }
}
