/*
 * Draws a 10x10 draughts board from a Draughts position and turns taps into square numbers for a
 * listener. Callers push each new state through show, which stores the position and highlight sets
 * and then requests a redraw. Drawing goes in layers: checkered squares, shading for the last move
 * and the picked path, pieces with their rings, then dots on the target squares. When flipped,
 * both drawing and hit-testing mirror rows and columns through 9 minus the index, so a tap always
 * maps to the square drawn under it.
 */
package nl.norlavo.wisp.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;

import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import nl.norlavo.wisp.R;
import nl.norlavo.wisp.game.Draughts;

/**
 * A 10x10 draughts board, turned around when flipped. An inner ring in the seal colour marks a
 * king.
 */
public final class DraughtsBoardView extends View {

    /**
     * Gets only squares for which squareAt gives a positive number.
     */
    public interface Listener {
        void onSquare(int square);
    }

    private final Paint light = new Paint();
    private final Paint dark = new Paint();
    private final Paint piece = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint edge = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mark = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint shade = new Paint();

    /**
     * Colours are resolved once here and reused on every draw.
     */
    private final int whiteFill, whiteEdge, blackFill, blackEdge, seal;

    /**
     * The starting position means the board can be drawn before the first call to show.
     */
    private Draughts position = Draughts.start();
    private boolean flipped;
    private Set<Integer> lastMove = Collections.emptySet();
    /**
     * The path keeps its order and is stored as passed in. The three sets are copied in show.
     */
    private List<Integer> path = Collections.emptyList();
    private Set<Integer> targets = Collections.emptySet();
    private Set<Integer> movable = Collections.emptySet();
    private Listener listener;

    public DraughtsBoardView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        light.setColor(ContextCompat.getColor(context, R.color.board_light));
        dark.setColor(ContextCompat.getColor(context, R.color.board_dark));
        whiteFill = ContextCompat.getColor(context, R.color.piece_white);
        whiteEdge = ContextCompat.getColor(context, R.color.piece_white_edge);
        blackFill = ContextCompat.getColor(context, R.color.piece_black);
        blackEdge = ContextCompat.getColor(context, R.color.piece_black_edge);
        seal = ContextCompat.getColor(context, R.color.seal);

        edge.setStyle(Paint.Style.STROKE);
        mark.setColor(seal);
        shade.setColor(seal);
        // An alpha of 90 out of 255 lets the square colour show through the shading.
        shade.setAlpha(90);
        setContentDescription(context.getString(R.string.cd_board));
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    public void show(Draughts position, boolean flipped, Collection<Integer> lastMove, List<Integer> path,
                     Collection<Integer> targets, Collection<Integer> movable) {
        this.position = position;
        this.flipped = flipped;
        // Copying into new sets gives fast contains checks and keeps this view apart from later
        // changes to the caller's collections.
        this.lastMove = new HashSet<>(lastMove);
        this.path = path;
        this.targets = new HashSet<>(targets);
        this.movable = new HashSet<>(movable);
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int size = MeasureSpec.getSize(widthMeasureSpec);
        // The board is kept to 70% of the screen height. For example, a width of 1080 on a
        // 1200-pixel-high screen gives a cap of 840, so the side is 840.
        int cap = (int) (getResources().getDisplayMetrics().heightPixels * 0.70f);
        int side = Math.min(size, cap);
        // A bounded height spec also limits the side. An unspecified height is ignored, because
        // its size carries no limit.
        if (MeasureSpec.getMode(heightMeasureSpec) != MeasureSpec.UNSPECIFIED)
            side = Math.min(side, MeasureSpec.getSize(heightMeasureSpec));
        setMeasuredDimension(side, side);
    }

    private float cell() {
        // A side of 840 gives cells of 84 pixels.
        return Math.min(getWidth(), getHeight()) / 10f;
    }

    private float left(int square) {
        int c = Draughts.columnOf(square);
        // Flipping mirrors the column, so column 2 is drawn at column 7.
        return (flipped ? 9 - c : c) * cell();
    }

    private float top(int square) {
        int r = Draughts.rowOf(square);
        return (flipped ? 9 - r : r) * cell();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float cell = cell();
        // When row plus column is even, the square is light, so the top-left corner is light.
        for (int row = 0; row < 10; row++)
            for (int col = 0; col < 10; col++)
                canvas.drawRect(col * cell, row * cell, (col + 1) * cell, (row + 1) * cell,
                        (row + col) % 2 == 0 ? light : dark);

        // The same shade paint is used for the last move and the path, so a square in both sets is
        // shaded twice and looks darker.
        for (int square : lastMove)
            canvas.drawRect(left(square), top(square), left(square) + cell, top(square) + cell, shade);
        for (int square : path)
            canvas.drawRect(left(square), top(square), left(square) + cell, top(square) + cell, shade);

        // At least 2 pixels; with 84-pixel cells the width is 84 times 0.06, about 5 pixels.
        float stroke = Math.max(2f, cell * 0.06f);
        edge.setStrokeWidth(stroke);

        for (int sq = 1; sq <= 50; sq++) {
            // A positive value is white, a negative value is black, 0 is empty, and a magnitude of
            // 2 is a king.
            int p = position.piece(sq);
            if (p == 0) continue;
            float cx = left(sq) + cell / 2f;
            float cy = top(sq) + cell / 2f;
            float radius = cell * 0.38f;

            boolean isWhite = p > 0;
            piece.setColor(isWhite ? whiteFill : blackFill);
            edge.setColor(isWhite ? whiteEdge : blackEdge);
            canvas.drawCircle(cx, cy, radius, piece);
            canvas.drawCircle(cx, cy, radius, edge);

            // This changes the shared edge colour; the next piece sets it back at the top of the
            // loop.
            if (Math.abs(p) == 2) {
                // A king: an inner ring in the seal colour.
                edge.setColor(seal);
                canvas.drawCircle(cx, cy, radius * 0.55f, edge);
            }

            // The ring for pieces that can move shows only before a path is picked. It sits one
            // stroke outside the piece's edge.
            if (movable.contains(sq) && path.isEmpty()) {
                // Which pieces can move at all: an outer ring in the seal colour.
                edge.setColor(seal);
                canvas.drawCircle(cx, cy, radius + stroke, edge);
            }
        }

        // Targets are drawn last, so their dots lie on top of any piece.
        for (int target : targets) {
            float cx = left(target) + cell / 2f;
            float cy = top(target) + cell / 2f;
            canvas.drawCircle(cx, cy, cell * 0.14f, mark);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Accepting ACTION_DOWN makes the view receive the ACTION_UP that follows, and the tap is
        // handled on that ACTION_UP.
        if (event.getAction() == MotionEvent.ACTION_DOWN) return true;
        if (event.getAction() != MotionEvent.ACTION_UP) return super.onTouchEvent(event);

        float cell = cell();
        // Pixels are divided by the cell size, so x = 100 with 84-pixel cells gives column 1.
        int col = (int) (event.getX() / cell);
        int row = (int) (event.getY() / cell);
        if (flipped) {
            col = 9 - col;
            row = 9 - row;
        }
        int square = Draughts.squareAt(row, col);
        // A square that is zero or negative from squareAt, or a missing listener, ends the tap
        // here.
        if (square > 0 && listener != null) {
            // Calling performClick keeps the tap visible to accessibility services as a click.
            performClick();
            listener.onSquare(square);
        }
        return true;
    }

    @Override
    public boolean performClick() {
        return super.performClick();
    }
}
