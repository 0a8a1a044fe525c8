/*
 * Draws a square Go board from a GoBoard and turns taps into scoring marks or a chosen point.
 * onDraw paints the background, grid, star points, stones from the board's byte array, crosses on
 * cells in markedCells, a ring on the selected point and a half-transparent ghost stone, with rows
 * flipped so row 0 sits at the bottom. onTouchEvent maps a lifted finger back to a column and row
 * with the same flip. It then reads the game, replay and marks from the GameActionMenu held by
 * controller.host, updates them and asks the activity to refresh. The public fields hold all the
 * state onDraw reads, and nothing here calls invalidate.
 */
package nl.norlavo.wisp.ui;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.MotionEvent;
import android.view.View;

import androidx.core.content.ContextCompat;
import nl.norlavo.wisp.game.Go;
import app.game.GoBoard;
import nl.norlavo.wisp.R;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

public final class BoardView5 extends View {

    public final Paint boardPaint = new Paint();
    public final Paint gridPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final Paint pieceFillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final Paint pieceEdgePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final Paint markPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Resolved once in the constructor; drawPiece copies them into the shared piece paints for
     * each stone.
     */
    public final int whiteColor, whiteEdgeColor, blackColor, blackEdgeColor;

    public GoBoard board = GoBoard.create(9);
    /**
     * A column of -1 means there is no selection or ghost; only the column is checked before
     * drawing, so the row must be valid whenever the column is 0 or more.
     */
    public int selectedCol = -1, selectedRow = -1;
    public int ghostCol = -1, ghostRow = -1;
    public boolean ghostBlack;
    /**
     * Holds Integer cell indices col + row * size; onDraw crosses only those that hold a stone.
     */
    public HashSet markedCells = new HashSet();
    public MultiCallback controller;

    public BoardView5(GameActivity context) {
        super(context);
        boardPaint.setColor(ContextCompat.getColor(context, R.color.board_light));
        gridPaint.setColor(ContextCompat.getColor(context, R.color.muted));
        markPaint.setColor(ContextCompat.getColor(context, R.color.seal));
        markPaint.setStyle(Paint.Style.STROKE);
        pieceEdgePaint.setStyle(Paint.Style.STROKE);

        whiteColor = ContextCompat.getColor(context, R.color.piece_white);
        whiteEdgeColor = ContextCompat.getColor(context, R.color.piece_white_edge);
        blackColor = ContextCompat.getColor(context, R.color.piece_black);
        blackEdgeColor = ContextCompat.getColor(context, R.color.piece_black_edge);
        setContentDescription(context.getString(R.string.cd_board));
    }

    /**
     * Both paints are shared, so colour and alpha are set again on every call; the fill and then
     * the stroke give an outlined disc, at alpha 255 for stones and 140 for the ghost.
     */
    public void drawPiece(Canvas canvas, int col, int row, boolean isBlack, float rad, int alpha) {
        pieceFillPaint.setColor(isBlack ? blackColor : whiteColor);
        pieceFillPaint.setAlpha(alpha);
        pieceEdgePaint.setColor(isBlack ? blackEdgeColor : whiteEdgeColor);
        pieceEdgePaint.setAlpha(alpha);
        canvas.drawCircle(cellX(col), cellY(row), rad, pieceFillPaint);
        canvas.drawCircle(cellX(col), cellY(row), rad, pieceEdgePaint);
    }

    /**
     * Side of one cell is the shorter view dimension over the board size, e.g. 450 px on 9x9 gives
     * 50.
     */
    public float cellSize() {
        return (float) Math.min(getWidth(), getHeight()) / board.size;
    }

    /**
     * Cell centres sit half a cell in, so with 50-px cells cellX(0) is 25.
     */
    public float cellX(int col) {
        return cellSize() * (col + 0.5f);
    }

    /**
     * Rows are flipped so row 0 is the bottom line: on 9x9 with 50-px cells cellY(0) is 425 and
     * cellY(8) is 25.
     */
    public float cellY(int row) {
        return cellSize() * (board.size - row - 0.5f);
    }

    @Override
    public void onDraw(Canvas canvas) {
        int size = board.size;
        float cell = cellSize();

        canvas.drawRect(0, 0, getWidth(), getHeight(), boardPaint);

        // Line width grows with the cell but never drops below 1 px.
        gridPaint.setStrokeWidth(Math.max(1f, cell * 0.04f));
        for (int i = 0; i < size; i++) {
            // Lines join the first and last cell centres, so the grid stops half a cell inside
            // each edge.
            canvas.drawLine(cellX(0), cellY(i), cellX(size - 1), cellY(i), gridPaint);
            canvas.drawLine(cellX(i), cellY(0), cellX(i), cellY(size - 1), gridPaint);
        }
        int[][] hoshiPoints;
        // Star points: 9x9 gets five fixed points; 13x13 has edge 9 and mid 6, giving (3,3),
        // (9,3), (6,6), (3,9), (9,9); other sizes get nine, e.g. 19 gives 3, 9 and 15 on each
        // axis.
        if (size == 9) {
            hoshiPoints = new int[][]{{2, 2}, {6, 2}, {4, 4}, {2, 6}, {6, 6}};
        } else {
            int mid = size / 2;
            int edge = size - 4;
            if (size == 13) {
                hoshiPoints = new int[][]{{3, 3}, {edge, 3}, {mid, mid}, {3, edge}, {edge, edge}};
            } else {
                hoshiPoints = new int[][]{{3, 3}, {mid, 3}, {edge, 3}, {3, mid}, {mid, mid}, {edge, mid}, {3, edge}, {mid, edge}, {edge, edge}};
            }
        }
        for (int[] hp : hoshiPoints) {
            canvas.drawCircle(cellX(hp[0]), cellY(hp[1]), cell * 0.1f, gridPaint);
        }

        float pieceRadius = cell * 0.46f;
        pieceEdgePaint.setStrokeWidth(Math.max(1.5f, cell * 0.05f));
        markPaint.setStrokeWidth(Math.max(2f, cell * 0.08f));

        for (int row = 0; row < size; row++) {
            for (int col = 0; col < size; col++) {
                // The flat array is row-major; 0 is empty, 1 is drawn black and any other nonzero
                // value white.
                byte p = ((byte[]) board.data)[col + row * board.size];
                if (p != 0) {
                    drawPiece(canvas, col, row, p == 1, pieceRadius, 255);
                    // A cross at half the stone radius is drawn only over a stone, never on an
                    // empty marked cell.
                    if (markedCells.contains(col + row * size)) {
                        float r = pieceRadius * 0.5f;
                        canvas.drawLine(cellX(col) - r, cellY(row) - r, cellX(col) + r, cellY(row) + r, markPaint);
                        canvas.drawLine(cellX(col) - r, cellY(row) + r, cellX(col) + r, cellY(row) - r, markPaint);
                    }
                }
            }
        }
        // Ring and ghost come after the stones so they stay on top.
        if (selectedCol >= 0) {
            canvas.drawCircle(cellX(selectedCol), cellY(selectedRow), pieceRadius * 0.45f, markPaint);
        }
        if (ghostCol >= 0) {
            drawPiece(canvas, ghostCol, ghostRow, ghostBlack, pieceRadius, 140);
        }
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The side is the available width capped at 70% of the display height; the height spec is
        // ignored.
        int maxSize = (int) (getResources().getDisplayMetrics().heightPixels * 0.7f);
        int s = Math.min(MeasureSpec.getSize(widthMeasureSpec), maxSize);
        setMeasuredDimension(s, s);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // ACTION_DOWN returns true so the view keeps the gesture and later sees ACTION_UP; actions
        // other than down and up go to super.
        if (event.getAction() != MotionEvent.ACTION_DOWN) {
            if (event.getAction() == MotionEvent.ACTION_UP) {
                float cell = cellSize();
                int c = (int) (event.getX() / cell);
                // Inverse of cellY: y = 430 with 50-px cells on 9x9 gives 8, so row 0.
                int r = board.size - 1 - (int) (event.getY() / cell);
                if (c >= 0 && c < board.size && r >= 0 && r < board.size && controller != null) {
                    super.performClick();
                    GameActionMenu action = (GameActionMenu) controller.host;
                    GameActivity callback = action.activity;  
                    Set marks = action.marks;
                    if (action.game != null && action.board != null) {
                        Go.Replay store = action.board;
                        String coord = store.board.toName(r * store.board.size + c);
                        // After passes, unless check is 2, a tap on a stone toggles a mark: a
                        // stored mark is removed if its toIndices cells contain those of the
                        // tapped coordinate (the last match found wins), otherwise the coordinate
                        // is added.
                        if (action.game.isAfterPasses() && action.game.check != 2) {
                            if (((byte[]) store.board.data)[r * store.board.size + c] != 0) {
                                HashSet groupCells = store.board.toIndices(List.of(coord));
                                String existing = null;
                                for (Object optObj : marks) {
                                    HashSet optCells = store.board.toIndices(List.of((String) optObj));
                                    if (optCells != null && groupCells != null && optCells.containsAll(groupCells)) existing = (String) optObj;
                                }
                                if (existing != null) marks.remove(existing);
                                else marks.add(coord);
                                callback.updateUi();
                                // A tap on an empty point in this phase falls through with no
                                // refresh.
                                return true;
                            }
                        } else if (action.game.isPending()) {
                            // While the game is pending, the tap stores the canonical form of the
                            // coordinate as markedPoint.
                            action.markedPoint = store.canonical(coord);
                            callback.updateUi();
                        }
                    } 
                    // Taps inside the board are consumed even when no game or replay is set.
                    return true;
                }
                // Taps outside the board, or with no controller, are consumed as well.
                return true;
            } else {
                return super.onTouchEvent(event);
            }
        }
        return true;
    }
}
