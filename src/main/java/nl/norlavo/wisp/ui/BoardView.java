/*
 * Draws a grid board on a canvas and passes touches to a gesture detector. onMeasure makes the
 * height follow the board's aspect ratio. onDraw paints each cell in row-major order from
 * board.walls and board.goals, then adds marks for the cells in gameState.mPrefetchArray and for
 * the single cell gameState.mPrefetchDx. Both board and gameState must be set before anything is
 * drawn; until then onDraw paints nothing and onMeasure gives a square.
 */
package nl.norlavo.wisp.ui;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import app.game.Maze;
import app.game.PrefetchRegistry;
import nl.norlavo.wisp.R;
import androidx.core.content.ContextCompat;
public final class BoardView extends View {
    public final Paint paint;
    public final int darkColor;
    public final int lightColor;
    public final int markerColor;
    public final int moveColor;
    public final int selectedColor;
    public final int highlightColor;
    public Maze board;
    public PrefetchRegistry gameState;
    public MultiCallback listener;
    public final GestureDetector gestureDetector;

    public BoardView(GameActivity activity) {
        super(activity);
        this.paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        this.darkColor = ContextCompat.getColor(activity, R.color.board_dark);
        this.lightColor = ContextCompat.getColor(activity, R.color.board_light);
        this.markerColor = ContextCompat.getColor(activity, R.color.seal);
        this.moveColor = ContextCompat.getColor(activity, R.color.seal);
        this.selectedColor = ContextCompat.getColor(activity, R.color.accent);
        this.highlightColor = ContextCompat.getColor(activity, R.color.accent);
        this.gestureDetector = new GestureDetector(activity, new GestureListener(0, this));
    }

    @Override
    public void onDraw(Canvas canvas) {
        if (board == null) return;
        if (gameState == null) return;

        // Uses the same integer expression as onMeasure, so a mismatch means the board changed
        // since the last measure; e.g. width 1080 on a 9 by 7 board expects height 840.
        if (getHeight() != getWidth() * board.height / board.width) {
            requestLayout();
        }

        // Cells are square and sized from the width alone; at width 500 with 10 columns each cell
        // is 50 pixels.
        float cellSize = (float) getWidth() / board.width;
        RectF cell = new RectF();

        for (int i = 0; i < board.width * board.height; i++) {
            // Index i maps row-major: with 10 columns, i = 23 is column 3, row 2, so with 50-pixel
            // cells its corner is at (150, 100).
            float x = (i % board.width) * cellSize;
            float y = (i / board.width) * cellSize;
            cell.set(x, y, x + cellSize, y + cellSize);

            paint.setStyle(Paint.Style.FILL);
            paint.setColor(board.walls[i] ? darkColor : lightColor);
            canvas.drawRect(cell, paint);

            // Wall cells get only their fill; no goal ring or mark is drawn on them.
            if (board.walls[i]) continue;

            if (board.goals[i]) {
                paint.setStyle(Paint.Style.STROKE);
                paint.setStrokeWidth(cellSize * 0.08f);
                paint.setColor(markerColor);
                canvas.drawCircle(x + cellSize / 2f, y + cellSize / 2f,
                        cellSize * 0.22f, paint);
            }

            if (Maze.contains(gameState.mPrefetchArray, i)) {
                paint.setStyle(Paint.Style.FILL);
                paint.setColor(board.goals[i] ? selectedColor : moveColor);
                float inset = cellSize * 0.12f;
                // Shrinks the shared rect in place; this does not carry over because the next
                // iteration resets it with set. At 50-pixel cells the inset and the corner radius
                // are both 6 pixels.
                cell.inset(inset, inset);
                canvas.drawRoundRect(cell, inset, inset, paint);
            } else if (i == gameState.mPrefetchDx) {
                paint.setStyle(Paint.Style.FILL);
                paint.setColor(highlightColor);
                canvas.drawCircle(x + cellSize / 2f, y + cellSize / 2f,
                        cellSize * 0.32f, paint);
            }
        }
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int size = MeasureSpec.getSize(widthMeasureSpec);
        int height = (board == null) ? size : size * board.height / board.width;
        setMeasuredDimension(size, height);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        boolean consumed = gestureDetector.onTouchEvent(event);

        // Calling performClick on release lets accessibility services and click listeners see a
        // click even though the gesture detector handles the touch.
        if (event.getAction() == MotionEvent.ACTION_UP) {
            super.performClick();
        }

        // Falls back to the base handling when the detector does not consume the event.
        return consumed || super.onTouchEvent(event);
    }
}
