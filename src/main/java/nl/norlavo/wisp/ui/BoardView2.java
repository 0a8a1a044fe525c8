package nl.norlavo.wisp.ui;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Typeface;
import android.view.MotionEvent;
import android.view.View;

import app.delegate.TaskDispatcher;
import app.game.GameNode;
import androidx.core.content.ContextCompat;
import nl.norlavo.wisp.game.Chess;
import nl.norlavo.wisp.R;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

/**
 * The interactive board canvas. It paints the squares and pieces from a {@link Chess}, turns
 * taps into move selections on the {@link MultiCallback}'s controller and shows the promotion picker.
 */
public final class BoardView2 extends View {

    // Chess piece glyphs, rendered as text (monochrome) with a text presentation forced, colored via
    // the paint. Indexed by the absolute piece value (1..6).
    public static final String[] PIECE_SYMBOLS = {"",
            "♟", "♞", "♝", "♜", "♛", "♚"};
    // Promotion picker order (top to bottom): queen, knight, rook, bishop (absolute piece types).
    public static final int[] PROMOTION_TYPES = {5, 2, 4, 3};

    public final Paint lightSquarePaint = new Paint();
    public final Paint darkSquarePaint = new Paint();
    public final Paint sealPaint = new Paint();      // seal-tinted full square (selected and highlighted squares)
    public final Paint pieceFillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final Paint pieceEdgePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final Paint moveDotPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final Paint dimPaint = new Paint();
    public final Paint promotionPanelPaint = new Paint(Paint.ANTI_ALIAS_FLAG); // surface card + soft shadow
    public final Paint promotionCrossPaint = new Paint(Paint.ANTI_ALIAS_FLAG); // the "cancel" cross

    public final int whiteFillColor;
    public final int whiteEdgeColor;
    public final int blackFillColor;
    public final int blackEdgeColor;

    public Chess board = Chess.startPosition();
    public boolean flipped;          // from Black's perspective

    // Tap input handler; null = taps on squares are ignored.
    public MultiCallback inputHandler;
    public int selectedSquare = -1;                       // seal-tinted square, -1 = none
    public HashSet legalTargets = new HashSet<>();        // squares the selected piece can move to (dots)
    public HashSet highlightedSquares = new HashSet<>();  // further seal-tinted squares

    // Open promotion picker (-1 = closed): the 4 pieces stack onto the touched square and grow
    // toward the visible half, below the pawn when it's in the top half, above otherwise.
    public int promotionSquare = -1;
    public boolean promotionIsWhite;
    public TaskDispatcher pendingPromotion;                          // completes the move on a piece pick

    public BoardView2(GameActivity activity) {
        super(activity);
        lightSquarePaint.setColor(ContextCompat.getColor(activity, R.color.board_light));
        darkSquarePaint.setColor(ContextCompat.getColor(activity, R.color.board_dark));
        int seal = ContextCompat.getColor(activity, R.color.seal);
        sealPaint.setColor(seal);
        sealPaint.setAlpha(90);
        moveDotPaint.setColor(seal);
        whiteFillColor = ContextCompat.getColor(activity, R.color.piece_white);
        whiteEdgeColor = ContextCompat.getColor(activity, R.color.piece_white_edge);
        blackFillColor = ContextCompat.getColor(activity, R.color.piece_black);
        blackEdgeColor = ContextCompat.getColor(activity, R.color.piece_black_edge);
        // Fill and outline share alignment and typeface so the stroked glyph lies exactly on the
        // filled one.
        for (Paint paint : new Paint[]{pieceFillPaint, pieceEdgePaint}) {
            paint.setTextAlign(Paint.Align.CENTER);
            paint.setTypeface(Typeface.DEFAULT);
        }
        pieceEdgePaint.setStyle(Paint.Style.STROKE);
        dimPaint.setColor(0x59101620);                   // soft scrim behind the open picker
        promotionPanelPaint.setColor(ContextCompat.getColor(activity, R.color.surface));
        promotionPanelPaint.setShadowLayer(8f, 0f, 3f, 0x55000000);
        promotionCrossPaint.setColor(ContextCompat.getColor(activity, R.color.muted));
        promotionCrossPaint.setStyle(Paint.Style.STROKE);
        promotionCrossPaint.setStrokeCap(Paint.Cap.ROUND);
        setContentDescription(activity.getString(R.string.cd_board));
    }

    /**
     * The board fits 8 squares into the shorter side; for example, an 800×1000 px view gives 100
     * px squares.
     */
    public final float squareSize() {
        return (float) Math.min(getWidth(), getHeight()) / 8f;
    }

    /**
     * Squares are numbered 0..63 with column unit % 8 and row unit / 8, row 0 at the bottom unless
     * flipped. For example, unit 10 with s = 100 draws at x 200, y 600, or at x 500, y 100 when
     * flipped.
     */
    public final float squareX(int unit) {
        int col = unit % 8;
        return (flipped ? 7 - col : col) * squareSize();
    }

    public final float squareY(int unit) {
        int row = unit / 8;
        return (flipped ? row : 7 - row) * squareSize();
    }

    public final void drawPiece(Canvas canvas, int type, boolean white, float cx, float baselineY) {
        // type must be 1..6; index 0 is the empty string kept for empty squares.
        String glyph = PIECE_SYMBOLS[type] + "\uFE0E"; // U+FE0E forces the text (not emoji) presentation
        pieceFillPaint.setColor(white ? whiteFillColor : blackFillColor);
        pieceEdgePaint.setColor(white ? whiteEdgeColor : blackEdgeColor);
        // Fill first, then the outline stroked on top of it.
        canvas.drawText(glyph, cx, baselineY, pieceFillPaint);
        canvas.drawText(glyph, cx, baselineY, pieceEdgePaint);
    }

    @Override
    public final void onDraw(Canvas canvas) {
        float s = squareSize();

        // Squares: light/dark checkerboard + seal tint on the selected and highlighted squares.
        for (int unit = 0; unit < 64; unit++) {
            // (col + row) odd is light, so square 0 is dark.
            boolean light = ((unit % 8) + (unit / 8)) % 2 == 1;
            canvas.drawRect(squareX(unit), squareY(unit), squareX(unit) + s,
                    squareY(unit) + s, light ? lightSquarePaint : darkSquarePaint);
            if (highlightedSquares.contains(unit) || unit == selectedSquare) {
                canvas.drawRect(squareX(unit), squareY(unit), squareX(unit) + s,
                        squareY(unit) + s, sealPaint);
            }
        }

        // Pieces — text-symbol glyphs, centered on their square. Sized relative to the square; the
        // outline scales with it too.
        float textSize = 0.8f * s;
        pieceFillPaint.setTextSize(textSize);
        pieceEdgePaint.setTextSize(textSize);
        pieceEdgePaint.setStrokeWidth(Math.max(1.5f, s * 0.035f));
        Paint.FontMetrics metrics = pieceFillPaint.getFontMetrics();
        // Moves the baseline so the glyph box is centred vertically. ascent is negative; for
        // example, ascent −60 and descent 15 give an offset of 22.5.
        float textVOffset = -(metrics.ascent + metrics.descent) / 2f;
        for (int unit = 0; unit < 64; unit++) {
            // Positive values are white pieces, negative values black and 0 empty.
            int piece = board.squares[unit];
            if (piece != 0) {
                drawPiece(canvas, Math.abs(piece), piece > 0,
                        squareX(unit) + s / 2f, squareY(unit) + s / 2f + textVOffset);
            }
        }

        // Move dots on the destinations of the selected piece.
        for (Object destinationObj : legalTargets) {
            // legalTargets must hold Integer square numbers; anything else fails this cast.
            int destination = (int) destinationObj;
            canvas.drawCircle(squareX(destination) + s / 2f, squareY(destination) + s / 2f, s * 0.14f, moveDotPaint);
        }

        // Promotion picker: a surface-card panel (soft shadow) holding 4 pieces, below the pawn when
        // it's in the top half, above otherwise, plus a "cancel" cross at the far end.
        if (promotionSquare >= 0) {
            canvas.drawRect(0, 0, getWidth(), getHeight(), dimPaint);
            // +s when the pawn's square is in the top half, so the panel grows downward; −s
            // otherwise.
            float direction = squareY(promotionSquare) < squareSize() * 4f ? squareSize() : -squareSize();
            float left = squareX(promotionSquare);
            // The panel spans 5 squares: 4 pieces plus the cancel slot. For example, a square at y
            // 0 with s 100 gives a panel from 0 to 500.
            float panelTop = Math.min(squareY(promotionSquare), squareY(promotionSquare) + 4 * direction);
            float panelBottom = Math.max(squareY(promotionSquare), squareY(promotionSquare) + 4 * direction) + s;
            // Only the corners at the far end from the pawn are rounded.
            float radius = s / 2f;
            Path panel = new Path();
            // Radii run top-left, top-right, bottom-right, bottom-left, so only the end away from
            // the pawn is rounded.
            panel.addRoundRect(left, panelTop, left + s, panelBottom,
                    direction > 0
                            ? new float[]{0f, 0f, 0f, 0f, radius, radius, radius, radius}
                            : new float[]{radius, radius, radius, radius, 0f, 0f, 0f, 0f},
                    Path.Direction.CW);
            canvas.drawPath(panel, promotionPanelPaint);
            for (int index = 0; index < 4; index++) {
                drawPiece(canvas, PROMOTION_TYPES[index], promotionIsWhite,
                        left + s / 2f, squareY(promotionSquare) + index * direction + s / 2f + textVOffset);
            }
            float centerX = left + s / 2f;
            float centerY = squareY(promotionSquare) + 4 * direction + s / 2f;
            float arm = s * 0.16f;
            promotionCrossPaint.setStrokeWidth(Math.max(2f, s * 0.06f));
            canvas.drawLine(centerX - arm, centerY - arm, centerX + arm, centerY + arm, promotionCrossPaint);
            canvas.drawLine(centerX + arm, centerY - arm, centerX - arm, centerY + arm, promotionCrossPaint);
        }
    }

    @Override
    public final void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Square board, capped to 70% of the screen height.
        int width = MeasureSpec.getSize(widthMeasureSpec);
        // heightMeasureSpec is ignored; the view is always square.
        int size = Math.min(width, (int) (getResources().getDisplayMetrics().heightPixels * 0.7f));
        setMeasuredDimension(size, size);
    }

    @Override
    public final boolean onTouchEvent(MotionEvent event) {
        // Returning true on ACTION_DOWN is needed, or the matching ACTION_UP is never delivered.
        if (event.getAction() == MotionEvent.ACTION_DOWN) return true;
        if (event.getAction() != MotionEvent.ACTION_UP) return super.onTouchEvent(event);
        float s = squareSize();

        // Open picker: a tap picks a piece or cancels.
        if (promotionSquare >= 0) {
            super.performClick();
            float direction = squareY(promotionSquare) < squareSize() * 4f ? squareSize() : -squareSize();
            int chosen = 0;                                      // 0 = cancelled
            float left = squareX(promotionSquare);
            if (event.getX() >= left && event.getX() < left + s) {
                float origin = squareY(promotionSquare);
                // Slot index counted from the pawn's square toward the far end. For example,
                // growing up from origin 700 with s 100, a tap at y 550 gives floor(250/100) = 2,
                // the rook. Slot 4 is the cross.
                int index = (int) Math.floor(direction > 0
                        ? (event.getY() - origin) / s
                        : (origin + s - event.getY()) / s);
                if (index >= 0 && index < 4) chosen = PROMOTION_TYPES[index];
            }
            // Taken before the picker state is cleared below.
            TaskDispatcher pending = pendingPromotion;
            if (promotionSquare >= 0) {
                promotionSquare = -1;
                pendingPromotion = null;
                setContentDescription(getContext().getString(R.string.cd_board));
                invalidate();
            }
            if (pending != null) {
                MoveSelectionController move = (MoveSelectionController) pending.first;
                ArrayList options = (ArrayList) pending.second;
                move.promotionIndex = -1;
                // Cancelling, with chosen 0, also clears the square selection. A tap outside the
                // panel's column cancels as well.
                if (chosen == 0) move.selectedSquare = -1;
                for (Object optionObject : options) {
                    Chess.Move option = (Chess.Move) optionObject;
                    // If several options share the chosen promotion, the last one wins.
                    if (option.promotion == chosen) move.selectedMove = option;
                }
                move.host.updateUi();
            }
            return true;
        }

        int col = (int) (event.getX() / s);
        int row = (int) (event.getY() / s);
        // The view can be larger than the 8×8 board; taps beyond it are consumed and ignored.
        if (col < 0 || col > 7 || row < 0 || row > 7) return true;
        // Inverse of squareX and squareY: screen column and row back to board coordinates.
        if (flipped) col = 7 - col;
        if (!flipped) row = 7 - row;
        if (inputHandler != null) {
            super.performClick();
            int square = row * 8 + col;
            MoveSelectionController move = (MoveSelectionController) inputHandler.host;
            GameActivity activity = move.host;
            GameNode game = move.game;
            // With no game, or when it is not the user's turn, taps change nothing.
            if (game != null && game.isPending()) {
                if (move.selectedSquare >= 0) {
                    ArrayList targets = new ArrayList<>();
                    for (Chess.Move option : (List<Chess.Move>) move.legalMoves()) {
                        if (option.from == move.selectedSquare && option.to == square) {
                            targets.add(option);
                        }
                    }
                    if (targets.size() == 1) {
                        move.selectedMove = (Chess.Move) targets.get(0);
                        activity.updateUi();
                        return true;
                    }
                    // More than one move to the same square means a promotion, so the picker opens
                    // instead of choosing a move.
                    if (targets.size() > 1) {
                        // Several moves to the same square: a promotion, so open the picker.
                        move.promotionIndex = ((Chess.Move) targets.get(0)).to;
                        activity.updateUi();
                        BoardView2 view = move.boardView;
                        int pickerSquare = move.promotionIndex;
                        boolean white = move.position.position.whiteToMove;
                        // The controller and the candidate moves go into the dispatcher; the
                        // picker branch above reads them back as primary and secondary.
                        TaskDispatcher pick = new TaskDispatcher(move, 7, targets);
                        view.promotionSquare = pickerSquare;
                        view.promotionIsWhite = white;
                        view.pendingPromotion = pick;
                        view.setContentDescription(view.getContext().getString(R.string.game_promote_title));
                        view.invalidate();
                        return true;
                    }
                }
                // A tap that is not a destination restarts the selection. It selects the tapped
                // square if a legal move starts there, so tapping the selected piece keeps it
                // selected; otherwise the selection is cleared.
                move.selectedMove = null;
                move.selectedSquare = -1;
                for (Chess.Move option : (List<Chess.Move>) move.legalMoves()) {
                    if (option.from == square) {
                        move.selectedSquare = square;
                        break;
                    }
                }
                activity.updateUi();
                return true;
            }
        }
        return true;
    }
}
