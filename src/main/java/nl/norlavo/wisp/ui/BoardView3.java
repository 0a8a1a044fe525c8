/*
 * Draws a 10 by 10 square board and turns taps on it into a cell choice. onMeasure sizes the view
 * as a square, and onDraw paints the background and grid lines, then draws each cell from the
 * public arrays cellStates, marked and outlined, plus a cursor on selectedCell. Other code must
 * fill those arrays before the board is drawn. On a finger lift inside the grid, onTouchEvent
 * converts the point to a cell index and, if a controller is set, stores the choice in the
 * controller's host FleetPanel, then asks the activity to refresh.
 */
package nl.norlavo.wisp.ui;

import android.annotation.SuppressLint;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.MotionEvent;
import android.view.View;

import androidx.core.content.ContextCompat;
import app.game.GameNode;
import nl.norlavo.wisp.R;

public final class BoardView3 extends View {
    private static final int SIZE       = 10;
    /**
     * Cells are indexed row by row, so cell = row * SIZE + column, giving 0 to 99.
     */
    private static final int CELL_COUNT = SIZE * SIZE;

    // Toestanden van een vak in cellStates
    private static final int MISS    = 1;
    private static final int SHIP    = 2;
    private static final int HIT     = 3;

    /**
     * Fraction of the available width that onMeasure gives the board.
     */
    public  final float            scale;
    public  final Paint            lightPaint   = new Paint();
    public  final Paint            dividerPaint = new Paint();
    public  final Paint            darkPaint    = new Paint(Paint.ANTI_ALIAS_FLAG);
    public  final Paint            piecePaint   = new Paint(Paint.ANTI_ALIAS_FLAG);
    public  final Paint            borderPaint  = new Paint(Paint.ANTI_ALIAS_FLAG);
    public  final Paint            cursorPaint  = new Paint();
    /**
     * Read by cell index in onDraw, so each array needs at least CELL_COUNT entries.
     */
    public        int[]            cellStates   = new int[CELL_COUNT];
    public        boolean[]        marked       = new boolean[CELL_COUNT];
    public        boolean[]        outlined     = new boolean[CELL_COUNT];
    /**
     * -1 matches no cell index, so no cursor is drawn.
     */
    public        int              selectedCell = -1;
    public  final int              errorColor;
    public  final int              mutedColor;
    public        MultiCallback controller;

    public BoardView3(GameActivity activity, float scale) {
        super(activity);
        this.scale = scale;

        lightPaint  .setColor(ContextCompat.getColor(activity, R.color.board_light));
        dividerPaint.setColor(ContextCompat.getColor(activity, R.color.divider));
        darkPaint   .setColor(ContextCompat.getColor(activity, R.color.board_dark));
        errorColor   = ContextCompat.getColor(activity, R.color.error);
        mutedColor   = ContextCompat.getColor(activity, R.color.muted);

        borderPaint.setStyle(Paint.Style.STROKE);
        borderPaint.setColor(ContextCompat.getColor(activity, R.color.seal));

        cursorPaint.setColor(ContextCompat.getColor(activity, R.color.seal));
        // Alpha 120 of 255 leaves the cell contents visible under the cursor tint.
        cursorPaint.setAlpha(120);

        setContentDescription(activity.getString(R.string.cd_board));
    }

    // Vierkant: breedte maal schaal, hoogstens 40% van de schermhoogte.
    @Override public final void  onMeasure(int widthMs, int heightMs) {
        // Example: a width of 1080 with scale 0.9 gives 972, and a display height of 2000 caps it
        // at 800, so the view measures 800 by 800. heightMs is not used.
        int size = (int) (MeasureSpec.getSize(widthMs) * scale);
        size = Math.min(size, (int) (getResources().getDisplayMetrics().heightPixels * 0.4F));
        setMeasuredDimension(size, size);
    }







    @Override public final void onDraw(Canvas canvas) {
        // Using the shorter side keeps all ten cells visible if the view ends up non-square; for
        // 800 pixels each cell is 80.
        final float square = Math.min(getWidth(), getHeight()) / (float) SIZE;
        final float side   = square * SIZE;

        canvas.drawRect(0, 0, side, side, lightPaint);

        // Grid lines are 3% of a cell and at least 1 pixel wide, so 2.4 for an 80-pixel cell.
        float threshold = Math.max(1f, square * 0.03F);
        Paint line = dividerPaint;
        line.setStrokeWidth(threshold);
        // The loop runs to SIZE inclusive, drawing 11 lines per axis so the outer edges are
        // included.
        for (int i = 0; i <= SIZE; i++) {
            float pos = i * square;
            canvas.drawLine(pos, 0, pos, side, line);
            canvas.drawLine(0, pos, side, pos, line);
        }

        // Serves as the miss-dot radius and the cross stroke width, 8 for an 80-pixel cell.
        float styleFactor = square * 0.1F;
        float strokeWidth = Math.max(2f, styleFactor);
        Paint fill = piecePaint;
        fill.setStrokeWidth(strokeWidth);
        float borderStroke = Math.max(2f, square * 0.08F);
        Paint outline = borderPaint;
        outline.setStrokeWidth(borderStroke);

        // Rounded squares sit 12% in from each edge, 9.6 pixels at 80.
        float shipInset = square * 0.12F;
        for (int cell = 0; cell < CELL_COUNT; cell++) {
            float view = Math.min(getWidth(), getHeight()) / (float) SIZE;
            final int cX   = cell % SIZE;
            final int cY   = cell / SIZE;
            RectF  bounds  = new RectF(cX * view, cY * view, (cX + 1) * view, (cY + 1) * view);
            int    state   = this.cellStates[cell];

            // A HIT cell gets the dark square and also the cross below, while a SHIP cell gets
            // only the cross.
            if (this.marked[cell] || state == HIT) {
                RectF dotBounds = new RectF(bounds.left + shipInset, bounds.top + shipInset, bounds.right - shipInset, bounds.bottom - shipInset);
                float cornerRadius = square * 0.15F;
                canvas.drawRoundRect(dotBounds, cornerRadius, cornerRadius, darkPaint);
            }

            if (this.outlined[cell]) {
                RectF dotBounds = new RectF(bounds.left + shipInset, bounds.top + shipInset, bounds.right - shipInset, bounds.bottom - shipInset);
                float cornerRadius = square * 0.15F;
                canvas.drawRoundRect(dotBounds, cornerRadius, cornerRadius, outline);
            }

            // piecePaint is shared by all cells, so its colour and style are set again for each
            // marker.
            if (state == MISS) {
                fill.setColor(this.mutedColor);
                fill.setStyle(Paint.Style.FILL);
                canvas.drawCircle(bounds.centerX(), bounds.centerY(), styleFactor, fill);

            } else if (state == SHIP || state == HIT) {
                int segColor = this.errorColor;
                fill.setColor(segColor);
                fill.setStyle(Paint.Style.STROKE);
                // At 80 pixels crossR is 22.4, so each diagonal spans 44.8 of the 80-pixel cell.
                float crossR = square * 0.28F;
                canvas.drawLine(bounds.centerX() - crossR, bounds.centerY() - crossR,
                        bounds.centerX() + crossR, bounds.centerY() + crossR, fill);
                canvas.drawLine(bounds.centerX() - crossR, bounds.centerY() + crossR,
                        bounds.centerX() + crossR, bounds.centerY() - crossR, fill);
            }

            // Drawn last, so the translucent cursor covers every other layer of its cell.
            if (cell == this.selectedCell) {
                canvas.drawRect(bounds, this.cursorPaint);
            }
        }
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override public final boolean onTouchEvent(MotionEvent event) {
        // ACTION_DOWN falls through to return true so the gesture's later events reach this view.
        // Actions other than down and up go to the default handling.
        if (event.getAction() != MotionEvent.ACTION_DOWN) {
            if (event.getAction() != MotionEvent.ACTION_UP) {
                return super.onTouchEvent(event);
            }

            // Uses the same cell size as onDraw so a tap maps to the cell drawn under it.
            float squ = Math.min(getWidth(), getHeight()) / (float) SIZE;
            int cX = (int) (event.getX() / squ);
            int cY = (int) (event.getY() / squ);
            // Taps beyond the grid are consumed without changing anything.
            if (cX < 0 || cX >= SIZE || cY < 0 || cY >= SIZE) {
                return true;
            }

            if (controller != null) {
                // The click is reported only when a controller is set.
                super.performClick();
                MultiCallback callback = this.controller;
                int cell = cY * SIZE + cX;
                FleetPanel board = (FleetPanel) callback.host;
                GameNode game = board.currentGame;
                // Alleen een vrij vak kiezen wanneer de zet mag
                if (game != null && game.isPending() && !FleetPanel.isLastShip(board.currentGame)
                        && !board.currentGame.moveCoords(true).contains(cell)) {
                    // The choice is stored on the FleetPanel, not in this view's selectedCell.
                    // updateUi then refreshes the screen.
                    board.selectedCell = cell;
                    board.activity.updateUi();
                }
            }
        }
        return true;
    }
}
