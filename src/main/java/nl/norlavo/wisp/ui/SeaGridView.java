/*
 * Draws a ten-by-ten board whose 100 squares are numbered row by row (square = y * 10 + x), and
 * reports taps back as square numbers. show copies the caller's shot, ship and revealed arrays and
 * asks for a redraw. onDraw paints the water, grid, ship fills, revealed outlines, shot marks and
 * the chosen-square highlight from those arrays. onTouchEvent turns a finished tap into a square
 * number for the Listener. onDraw reads indices 0 to 99 of every array, so each array passed to
 * show needs at least 100 entries.
 */
package nl.norlavo.wisp.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.MotionEvent;
import android.view.View;

import androidx.core.content.ContextCompat;

import nl.norlavo.wisp.R;

/**
 * Ten-by-ten board showing ships, shots, revealed ships and the chosen square.
 */
final class SeaGridView extends View {

  /**
   * Per-square shot states held in shots; a SUNK square gets both the ship fill and the hit cross.
   */
  static final int NOT_SHOT = 0;
  static final int MISS = 1;
  static final int HIT = 2;
  static final int SUNK = 3;

  interface Listener {
    void onSquare(int square);
  }

  /**
   * Fraction of the parent's offered width that the board may use, applied in onMeasure.
   */
  private final float share;
  private final Paint water = new Paint();
  private final Paint lines = new Paint();
  private final Paint ship = new Paint(Paint.ANTI_ALIAS_FLAG);
  private final Paint mark = new Paint(Paint.ANTI_ALIAS_FLAG);
  private final Paint outline = new Paint(Paint.ANTI_ALIAS_FLAG);
  private final Paint chosenPaint = new Paint();
  private final int hitColour;
  private final int missColour;

  private int[] shots = new int[100];
  private boolean[] ships = new boolean[100];
  private boolean[] revealed = new boolean[100];
  private int chosen = -1;
  private Listener listener;

  SeaGridView(Context context, float share) {
    super(context);
    this.share = share;
    water.setColor(ContextCompat.getColor(context, R.color.board_light));
    lines.setColor(ContextCompat.getColor(context, R.color.divider));
    ship.setColor(ContextCompat.getColor(context, R.color.board_dark));
    hitColour = ContextCompat.getColor(context, R.color.error);
    missColour = ContextCompat.getColor(context, R.color.muted);
    outline.setStyle(Paint.Style.STROKE);
    outline.setColor(ContextCompat.getColor(context, R.color.seal));
    chosenPaint.setColor(ContextCompat.getColor(context, R.color.seal));
    // Alpha 120 of 255 leaves the marks under the chosen square visible through the highlight.
    chosenPaint.setAlpha(120);
    setContentDescription(context.getString(R.string.cd_board));
  }

  void setListener(Listener value) {
    listener = value;
  }

  /**
   * Cloning means later changes the caller makes to its arrays do not reach the drawing until show
   * is called again.
   */
  void show(int[] newShots, boolean[] newShips, boolean[] newRevealed, int newChosen) {
    shots = newShots.clone();
    ships = newShips.clone();
    revealed = newRevealed.clone();
    chosen = newChosen;
    invalidate();
  }

  @Override
  protected void onMeasure(int widthSpec, int heightSpec) {
    // The board is square and takes the smaller of the width share and 40% of screen height, e.g.
    // width 1080 with share 0.5 gives 540, height 2000 gives 800, so the size is 540.
    int available = (int) (MeasureSpec.getSize(widthSpec) * share);
    int height = (int) (getResources().getDisplayMetrics().heightPixels * 0.4f);
    int size = Math.min(available, height);
    setMeasuredDimension(size, size);
  }

  private float cell() {
    // Uses the shorter side so all ten cells fit, e.g. 540 px gives 54 px cells.
    return Math.min(getWidth(), getHeight()) / 10f;
  }

  private RectF rect(int square) {
    float cell = cell();
    // Square 37 maps to column 7, row 3.
    int x = square % 10;
    int y = square / 10;
    return new RectF(x * cell, y * cell, (x + 1) * cell, (y + 1) * cell);
  }

  @Override
  protected void onDraw(Canvas canvas) {
    float cell = cell();
    float size = cell * 10;
    canvas.drawRect(0, 0, size, size, water);
    // Scales line width with cell size but never below 1 px, e.g. a 54 px cell gives 1.62 px.
    lines.setStrokeWidth(Math.max(1f, cell * 0.03f));
    for (int line = 0; line <= 10; line++) {
      canvas.drawLine(line * cell, 0, line * cell, size, lines);
      canvas.drawLine(0, line * cell, size, line * cell, lines);
    }
    mark.setStrokeWidth(Math.max(2f, cell * 0.10f));
    outline.setStrokeWidth(Math.max(2f, cell * 0.08f));
    float pad = cell * 0.12f;
    for (int square = 0; square < 100; square++) {
      RectF r = rect(square);
      // Own ships and sunk enemy squares share the same inset rounded fill.
      if (ships[square] || shots[square] == SUNK) {
        canvas.drawRoundRect(
            new RectF(r.left + pad, r.top + pad, r.right - pad, r.bottom - pad),
            cell * 0.15f,
            cell * 0.15f,
            ship);
      }
      // The outline is stroked after the fill, so it stays visible on top of it.
      if (revealed[square]) {
        canvas.drawRoundRect(
            new RectF(r.left + pad, r.top + pad, r.right - pad, r.bottom - pad),
            cell * 0.15f,
            cell * 0.15f,
            outline);
      }
      if (shots[square] == MISS) {
        mark.setColor(missColour);
        mark.setStyle(Paint.Style.FILL);
        canvas.drawCircle(r.centerX(), r.centerY(), cell * 0.10f, mark);
      } else if (shots[square] == HIT || shots[square] == SUNK) {
        mark.setColor(hitColour);
        mark.setStyle(Paint.Style.STROKE);
        float arm = cell * 0.28f;
        canvas.drawLine(
            r.centerX() - arm, r.centerY() - arm, r.centerX() + arm, r.centerY() + arm, mark);
        canvas.drawLine(
            r.centerX() - arm, r.centerY() + arm, r.centerX() + arm, r.centerY() - arm, mark);
      }
      // The highlight is drawn last, tinting whatever marks the square already has.
      if (square == chosen) {
        canvas.drawRect(r, chosenPaint);
      }
    }
  }

  @Override
  public boolean onTouchEvent(MotionEvent event) {
    // Claiming the DOWN event is what makes the view receive the matching UP that selects a
    // square.
    if (event.getAction() == MotionEvent.ACTION_DOWN) {
      return true;
    }
    if (event.getAction() != MotionEvent.ACTION_UP) {
      return super.onTouchEvent(event);
    }
    float cell = cell();
    // Integer division by cell size finds the column, e.g. x = 200 with 54 px cells is column 3.
    int x = (int) (event.getX() / cell);
    int y = (int) (event.getY() / cell);
    // Taps off the grid or with no listener are consumed without a callback.
    if (x < 0 || x >= 10 || y < 0 || y >= 10 || listener == null) {
      return true;
    }
    // Fires the click for accessibility before the square is reported.
    performClick();
    listener.onSquare(y * 10 + x);
    return true;
  }

  @Override
  public boolean performClick() {
    return super.performClick();
  }
}
