/*
 * Renders a Sokoban yard as a grid of square cells and turns fling gestures into single-letter
 * moves for a listener. show stores the board and the current position, then invalidates.
 * onMeasure keeps the cells square, and onDraw paints the cells row by row from the board's walls
 * and goals and the position's boxes and player. Touches first reach a GestureDetector, whose
 * fling handler picks 'L', 'R', 'U' or 'D' and calls the listener, while ACTION_UP also reports a
 * click. Nothing is drawn until show has supplied both a board and a position.
 */
package nl.norlavo.wisp.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import androidx.core.content.ContextCompat;

import nl.norlavo.wisp.R;
import nl.norlavo.wisp.game.Sokoban;

/** Draws the yard and turns swipes into moves. */
final class SokobanView extends View {

    /**
     * Receives one of 'L', 'R', 'U' or 'D' for each accepted fling.
     */
    interface Listener {
        void onMove(char direction);
    }

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final int wallColour;
    private final int floorColour;
    private final int goalColour;
    private final int boxColour;
    private final int homeColour;
    private final int playerColour;
    private final GestureDetector swipes;
    /**
     * Null until show is called; while it is null, onMeasure falls back to a square view.
     */
    private Sokoban level;
    /**
     * Box and player placement, drawn on top of the board's walls, floor and goals.
     */
    private Sokoban.Position position;
    private Listener listener;

    SokobanView(Context context) {
        super(context);
        wallColour = ContextCompat.getColor(
                context, R.color.board_dark);
        floorColour = ContextCompat.getColor(
                context, R.color.board_light);
        goalColour = ContextCompat.getColor(context, R.color.seal);
        boxColour = ContextCompat.getColor(context, R.color.seal);
        homeColour = ContextCompat.getColor(context, R.color.accent);
        playerColour = ContextCompat.getColor(context, R.color.accent);

        swipes = new GestureDetector(context,
                new GestureDetector.SimpleOnGestureListener() {
                    @Override public boolean onDown(MotionEvent event) {
                        // Claim the press so the fling that follows is reported.
                        return true;
                    }

                    @Override public boolean onFling(MotionEvent down,
                            MotionEvent up, float vx, float vy) {
                        // Without the down event there is no start point, and without a listener
                        // the fling is left unconsumed.
                        if (down == null || listener == null) return false;
                        float dx = up.getX() - down.getX();
                        float dy = up.getY() - down.getY();
                        // The longer of the two movements is measured against the threshold; at
                        // density 2.75 the threshold is 66 px, so a 60 px swipe is dropped.
                        float reach = Math.max(Math.abs(dx), Math.abs(dy));
                        // Ignore swipes shorter than 24dp.
                        if (reach < 24 * getResources().getDisplayMetrics()
                                .density) return false;
                        // The longer axis wins and a tie goes to the vertical branch; y grows
                        // downward, so positive dy is down. Example: dx = -120, dy = 40 gives 'L',
                        // and dx = 50, dy = 50 gives 'D'.
                        char heading;
                        if (Math.abs(dx) > Math.abs(dy)) {
                            heading = dx > 0 ? 'R' : 'L';
                        } else {
                            heading = dy > 0 ? 'D' : 'U';
                        }
                        listener.onMove(heading);
                        return true;
                    }
                });
    }

    void setListener(Listener value) {
        listener = value;
    }

    void show(Sokoban board, Sokoban.Position at) {
        level = board;
        position = at;
        invalidate();
    }

    @Override protected void onMeasure(int widthSpec, int heightSpec) {
        // Square cells: the height follows the shape of the yard.
        int width = MeasureSpec.getSize(widthSpec);
        // Integer arithmetic: a yard 8 wide and 6 high on a 1080 px width gives 1080 * 6 / 8 = 810
        // px.
        int height = level == null
                ? width : width * level.height / level.width;
        setMeasuredDimension(width, height);
    }

    @Override public boolean onTouchEvent(MotionEvent event) {
        // The detector sees every event first; the event counts as handled if either the detector
        // or the base View used it.
        boolean used = swipes.onTouchEvent(event);
        if (event.getAction() == MotionEvent.ACTION_UP) {
            performClick();
        }
        return used || super.onTouchEvent(event);
    }

    /**
     * Overridden so the click reported from onTouchEvent goes through the standard View click
     * path.
     */
    @Override public boolean performClick() {
        return super.performClick();
    }

    @Override protected void onDraw(Canvas canvas) {
        if (level == null || position == null) return;
        // Same formula as onMeasure; because show only invalidates, a yard of a new shape shows up
        // here as a mismatch.
        int drawnHeight = getWidth() * level.height / level.width;
        if (getHeight() != drawnHeight) {
            // The view was handed a height that does not fit the shape.
            requestLayout();
        }
        // Cell size comes from the width alone, and this frame is still drawn at the current
        // height.
        float cell = (float) getWidth() / level.width;
        RectF box = new RectF();
        // Cells are numbered row by row: spot 13 on a yard 8 wide is column 5, row 1.
        for (int spot = 0; spot < level.width * level.height; spot++) {
            float left = spot % level.width * cell;
            float top = spot / level.width * cell;
            box.set(left, top, left + cell, top + cell);
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(level.wall(spot) ? wallColour : floorColour);
            canvas.drawRect(box, paint);

            // Walls get only their fill; goals, boxes and the player are drawn on floor cells
            // only.
            if (level.wall(spot)) continue;
            if (level.goal(spot)) {
                // The goal ring is 8% of a cell thick with a 22% radius. A box, inset 12% on each
                // side, reaches 38% from the centre and so covers the ring.
                paint.setStyle(Paint.Style.STROKE);
                paint.setStrokeWidth(cell * 0.08f);
                paint.setColor(goalColour);
                canvas.drawCircle(left + cell / 2, top + cell / 2,
                        cell * 0.22f, paint);
            }
            if (position.box(spot)) {
                // Boxes on a goal get the home colour.
                paint.setStyle(Paint.Style.FILL);
                paint.setColor(level.goal(spot) ? homeColour : boxColour);
                // inset shrinks the shared RectF in place; the next spot's set call restores its
                // full size.
                box.inset(cell * 0.12f, cell * 0.12f);
                canvas.drawRoundRect(box, cell * 0.12f, cell * 0.12f, paint);
            } else if (spot == position.player) {
                // The player is drawn only where no box stands.
                paint.setStyle(Paint.Style.FILL);
                paint.setColor(playerColour);
                canvas.drawCircle(left + cell / 2, top + cell / 2, cell * 0.32f, paint);
            }
        }
    }
}
