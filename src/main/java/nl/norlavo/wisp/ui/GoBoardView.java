/*
 * Draws a Go position as a square board and turns taps into board points. A caller passes
 * everything to draw through show, which stores the position, last move, ghost stone and dead set
 * and then asks for a redraw. onDraw paints from that stored state alone. Rows count up from the
 * bottom, so x, y and the touch handler share one gap-based mapping and must change together. Taps
 * that land on a point go to the Listener, and no game rules are checked here.
 */
package nl.norlavo.wisp.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.MotionEvent;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;

import java.util.HashSet;
import java.util.Set;

import nl.norlavo.wisp.R;
import nl.norlavo.wisp.game.Go;

/** The board for Go: a grid of lines, star points, dead-stone marks, the last move, and a
 *  half-transparent ghost stone. Taps pass the board coordinates up; the board itself enforces
 *  nothing. */
final class GoBoardView extends View {

    /** A tap on a point of the board, in board coordinates. */
    interface Listener {
        void onPoint(int col, int row);
    }

    private final Paint board = new Paint();
    private final Paint line = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * stone and edge are shared by every stone drawn, so drawStone sets their color and alpha
     * again each time.
     */
    private final Paint stone = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint edge = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Stroke paint shared by the dead-stone crosses and the last-move ring.
     */
    private final Paint mark = new Paint(Paint.ANTI_ALIAS_FLAG);

    private final int whiteFill;
    private final int whiteEdge;
    private final int blackFill;
    private final int blackEdge;

    /**
     * Starts as an empty 9x9 position, so measuring and drawing work before the first show call.
     */
    private Go position = Go.empty(9);
    /** The ghost stone in board coordinates, or -1 for none. */
    private int ghostColumn = -1;
    private int ghostRow = -1;
    private boolean ghostBlack;
    /** Stones marked as dead, as row * size + column. */
    private Set<Integer> dead = new HashSet<>();
    /**
     * Only lastColumn is tested against -1 when drawing, so a negative column hides the last-move
     * ring.
     */
    private int lastColumn = -1;
    private int lastRow = -1;

    /**
     * Stays null until set, and taps are ignored while it is null.
     */
    private Listener listener;

    GoBoardView(@NonNull Context context) {
        super(context);
        board.setColor(ContextCompat.getColor(context, R.color.board_light));
        line.setColor(ContextCompat.getColor(context, R.color.muted));
        mark.setColor(ContextCompat.getColor(context, R.color.seal));
        mark.setStyle(Paint.Style.STROKE);
        edge.setStyle(Paint.Style.STROKE);
        whiteFill = ContextCompat.getColor(context, R.color.piece_white);
        whiteEdge = ContextCompat.getColor(context, R.color.piece_white_edge);
        blackFill = ContextCompat.getColor(context, R.color.piece_black);
        blackEdge = ContextCompat.getColor(context, R.color.piece_black_edge);
        setContentDescription(context.getString(R.string.cd_board));
    }

    void setListener(Listener l) {
        listener = l;
    }

    void show(@NonNull Go position, int lastColumn, int lastRow, int ghostColumn, int ghostRow,
              boolean ghostBlack, @NonNull Set<Integer> dead) {
        this.position = position;
        this.lastColumn = lastColumn;
        this.lastRow = lastRow;
        this.ghostColumn = ghostColumn;
        this.ghostRow = ghostRow;
        this.ghostBlack = ghostBlack;
        // Copies the set, so later changes by the caller do not alter what is drawn until the next
        // show.
        this.dead = new HashSet<>(dead);
        invalidate();
    }

    @Override
    protected void onMeasure(int widthSpec, int heightSpec) {
        // Keep the board square and no taller than 70% of the screen.
        int size = MeasureSpec.getSize(widthSpec);
        // Only the width spec is read. For example, a 1080 px width on a 2000 px tall display
        // gives a cap of 1400, so the board is 1080 px square.
        int cap = (int) (getResources().getDisplayMetrics().heightPixels * 0.7f);
        size = Math.min(size, cap);
        setMeasuredDimension(size, size);
    }

    private float gap() {
        // Each point sits in the centre of a gap-sized cell, so the grid lines start half a gap in
        // from the edge.
        return Math.min(getWidth(), getHeight()) / (float) position.size;
    }

    private float x(int col) {
        return (col + 0.5f) * gap();
    }

    private float y(int row) {
        // Flips rows so that row 0 is drawn at the bottom. With size 9 and gap 40, row 0 lands at
        // y=340 and row 8 at y=20.
        return (position.size - row - 0.5f) * gap();
    }

    @Override
    protected void onDraw(@NonNull Canvas canvas) {
        int size = position.size;
        float gap = gap();

        canvas.drawRect(0, 0, getWidth(), getHeight(), board);

        // Stroke widths scale with the cell but have a floor, so lines stay visible on small
        // views.
        line.setStrokeWidth(Math.max(1f, gap * 0.04f));
        for (int i = 0; i < size; i++) {
            canvas.drawLine(x(0), y(i), x(size - 1), y(i), line);
            canvas.drawLine(x(i), y(0), x(i), y(size - 1), line);
        }
        for (int[] star : stars(size)) {
            canvas.drawCircle(x(star[0]), y(star[1]), gap * 0.1f, line);
        }

        edge.setStrokeWidth(Math.max(1.5f, gap * 0.05f));
        mark.setStrokeWidth(Math.max(2f, gap * 0.08f));
        // A radius of 0.46 of a gap leaves a thin space between neighbouring stones.
        float radius = gap * 0.46f;

        for (int row = 0; row < size; row++) {
            for (int col = 0; col < size; col++) {
                int value = position.stone(col, row);
                if (value == 0) {
                    continue;
                }
                // Value 1 is drawn black and any other non-zero value white.
                drawStone(canvas, col, row, value == 1, radius, 255);
                // Dead stones are looked up by the same row * size + column key the caller builds.
                if (dead.contains(row * size + col)) {
                    float cross = radius * 0.5f;
                    canvas.drawLine(x(col) - cross, y(row) - cross,
                            x(col) + cross, y(row) + cross, mark);
                    canvas.drawLine(x(col) - cross, y(row) + cross,
                            x(col) + cross, y(row) - cross, mark);
                }
            }
        }

        if (lastColumn >= 0) {
            canvas.drawCircle(x(lastColumn), y(lastRow), radius * 0.45f, mark);
        }
        // The ghost is drawn last at alpha 140 of 255, so it shows over the stones and the
        // last-move ring.
        if (ghostColumn >= 0) {
            drawStone(canvas, ghostColumn, ghostRow, ghostBlack, radius, 140);
        }
    }

    private void drawStone(Canvas canvas, int col, int row, boolean isBlack, float radius, int alpha) {
        stone.setColor(isBlack ? blackFill : whiteFill);
        // Alpha is set after the color because setColor also replaces alpha.
        stone.setAlpha(alpha);
        edge.setColor(isBlack ? blackEdge : whiteEdge);
        edge.setAlpha(alpha);
        canvas.drawCircle(x(col), y(row), radius, stone);
        canvas.drawCircle(x(col), y(row), radius, edge);
    }

    /** The star points: five on 9x9 and 13x13, nine on other boards. */
    private static int[][] stars(int size) {
        if (size == 9) {
            return new int[][]{{2, 2}, {6, 2}, {4, 4}, {2, 6}, {6, 6}};
        }
        // For 13x13 this gives mid 6 and far 9. For 19x19 it gives mid 9 and far 15.
        int mid = size / 2;
        int far = size - 4;
        if (size == 13) {
            return new int[][]{{3, 3}, {far, 3}, {mid, mid}, {3, far}, {far, far}};
        }
        return new int[][]{{3, 3}, {mid, 3}, {far, 3},
                {3, mid}, {mid, mid}, {far, mid},
                {3, far}, {mid, far}, {far, far}};
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            // Claiming the down event is what lets this view receive the matching up event.
            return true;
        }
        if (event.getAction() != MotionEvent.ACTION_UP) {
            return super.onTouchEvent(event);
        }
        float gap = gap();
        int col = (int) (event.getX() / gap);
        int orow = (int) (event.getY() / gap);
        // Reverses the y mapping. With size 9 and gap 40, a tap at y=345 gives orow 8 and so row
        // 0.
        int row = position.size - 1 - orow;
        if (col >= 0 && col < position.size && row >= 0 && row < position.size && listener != null) {
            // performClick runs before the listener so accessibility click handling sees the tap.
            // Taps off the grid, or with no listener, trigger neither.
            performClick();
            listener.onPoint(col, row);
        }
        return true;
    }

    @Override
    public boolean performClick() {
        return super.performClick();
    }
}
