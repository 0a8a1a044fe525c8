/*
 * Turns touches into drawing actions on a square canvas. In pen mode it collects points, mapped to
 * a 0–127 unit space, into a stroke and commits it to the shared DrawingHistory only if the whole
 * drawing still encodes. In eraser mode it removes each stroke near the finger. Each committed
 * stroke pushes UNDO_MARKER onto the history queue, and each eraser pass that removed something
 * pushes its list of removed strokes. After a change, notifyChanged re-encodes the drawing, hands
 * it to the background drawable and reports the cost to the hosting DrawingActivity through the
 * listener's host.
 */
package nl.norlavo.wisp.ui;

import android.view.MotionEvent;
import android.view.View;

import java.util.List;

import app.attachment.Attachment;
import app.attachment.PreviewConfig;
import app.attachment.Sketch;
import app.attachment.ImageTracer;
import app.attachment.Stroke;
import app.attachment.Stroke2;
import m.HostTask;
import nl.norlavo.wisp.R;

/** Records touches into strokes or erases strokes, and draws the stroke in progress over the drawing. */
public final class DrawingCanvasView extends View {

    /**
     * Sentinel pushed onto state.queue for each committed pen stroke, which sets it apart from
     * eraser batches, which are lists.
     */
    public static final Object UNDO_MARKER = new Object();

    public final PathProgressDrawable background;
    public final android.graphics.Paint strokePaint = new android.graphics.Paint(android.graphics.Paint.ANTI_ALIAS_FLAG);
    /**
     * The activity replaces this default with the view model's history.
     */
    public DrawingHistory state = new DrawingHistory();
    /**
     * Its host is cast to DrawingActivity wherever it is used; when it is null, every callback is
     * skipped.
     */
    public HostTask listener;

    /** Points of the stroke being drawn, in canvas units. */
    public float[] xs = new float[256];
    public float[] ys = new float[256];
    /**
     * Count of valid entries in xs and ys; zero means no stroke is in progress and none is drawn.
     */
    public int pointCount;
    public final android.graphics.Path path = new android.graphics.Path();

    /** Strokes removed during the current eraser pass, or null outside one. */
    public java.util.ArrayList currentStroke;

    public String caption = "";

    public final android.graphics.Paint cursorPaint = new android.graphics.Paint(android.graphics.Paint.ANTI_ALIAS_FLAG);
    /**
     * Eraser cursor position in view pixels; NaN hides it.
     */
    public float touchX = Float.NaN, touchY = Float.NaN;

    public DrawingCanvasView(android.content.Context context, android.util.AttributeSet attrs) {
        super(context, attrs);
        background = new PathProgressDrawable(context, null, 0);
        strokePaint.setStyle(android.graphics.Paint.Style.STROKE);
        strokePaint.setStrokeCap(android.graphics.Paint.Cap.ROUND);
        strokePaint.setStrokeJoin(android.graphics.Paint.Join.ROUND);
    }

    @Override
    public final boolean onTouchEvent(MotionEvent event) {
        if (state.erasing) {
            switch (event.getActionMasked()) {
                // There is no break: a touch-down starts a new removal batch and then falls into
                // the move case, so the first contact point erases too.
                case MotionEvent.ACTION_DOWN:
                    getParent().requestDisallowInterceptTouchEvent(true);
                    currentStroke = new java.util.ArrayList();
                case MotionEvent.ACTION_MOVE: {
                    // Historical samples are processed too, so a fast swipe does not skip strokes
                    // between frames.
                    for (int p = 0; p < event.getHistorySize(); p++)
                        eraseAt(event.getHistoricalX(p), event.getHistoricalY(p));
                    eraseAt(event.getX(), event.getY());
                    touchX = event.getX();
                    touchY = event.getY();
                    invalidate();
                    return true;
                }
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL: {
                    touchX = touchY = Float.NaN;
                    // A pass that removed nothing leaves no undo entry. A pass that did is queued
                    // as a single unit and drops the loaded photo.
                    if (currentStroke != null && !currentStroke.isEmpty()) {
                        state.queue.addLast(currentStroke);
                        if (listener != null) ((DrawingActivity) listener.host).clearPhotoMask();
                    }
                    currentStroke = null;
                    invalidate();
                    return true;
                }
            }
            return super.onTouchEvent(event);
        }
        switch (event.getActionMasked()) {
            // Keep the parent from intercepting the drag.
            case MotionEvent.ACTION_DOWN:
                getParent().requestDisallowInterceptTouchEvent(true);
                // Starts a fresh stroke, discarding any leftover points.
                pointCount = 0;
                addPoint(event.getX(), event.getY());
                invalidate();
                return true;
            case MotionEvent.ACTION_MOVE: {
                for (int p = 0; p < event.getHistorySize(); p++)
                    addPoint(event.getHistoricalX(p), event.getHistoricalY(p));
                addPoint(event.getX(), event.getY());
                invalidate();
                return true;
            }
            case MotionEvent.ACTION_UP: {
                addPoint(event.getX(), event.getY());
                if (pointCount != 0) {
                    // The stroke is added before encoding, so the size check covers the whole
                    // drawing including it.
                    state.pending.add(new Stroke2(state.index, state.thick, xs, ys, pointCount));
                    pointCount = 0;
                    // encodeWithin returns null when the drawing no longer fits. The new stroke is
                    // then taken back and the drawing-full hint shown, with no undo entry.
                    if (ImageTracer.encodeWithin(
                            state.count, caption, state.pending) == null) {
                        state.pending.remove(state.pending.size() - 1);
                        invalidate();
                        if (listener != null) {
                            DrawingActivity activity = (DrawingActivity) listener.host;
                            activity.hintText.setText(activity.getString(R.string.drawing_full, 10));
                        }
                    } else {
                        // notifyChanged re-encodes the drawing with the new stroke and refreshes
                        // the cost.
                        state.queue.addLast(UNDO_MARKER);
                        notifyChanged();
                        if (listener != null) ((DrawingActivity) listener.host).clearPhotoMask();
                    }
                }
                return true;
            }
            case MotionEvent.ACTION_CANCEL:
                // A cancelled gesture discards the stroke without committing it.
                pointCount = 0;
                invalidate();
                return true;
        }
        return super.onTouchEvent(event);
    }

    /**
     * Grows both arrays by doubling when full, for example from 256 to 512, so a long stroke keeps
     * fitting.
     */
    public final void addPoint(float x, float y) {
        if (pointCount == xs.length) {
            xs = java.util.Arrays.copyOf(xs, pointCount * 2);
            ys = java.util.Arrays.copyOf(ys, pointCount * 2);
        }
        xs[pointCount] = toCanvasUnit(x);
        ys[pointCount] = toCanvasUnit(y);
        pointCount++;
    }

    /**
     * Maps a view x or y in pixels to canvas units, scaling both axes by the width because the
     * view is square. A 4% inset maps to 0 and the far inset maps to 127. With width 1000 the
     * inset is 40, so 40 → 0, 960 → 127 and 500 → 63.5. Values outside 0–127 are returned as they
     * are.
     */
    public final float toCanvasUnit(float px) {
        final float M = 127f;
        float inset = getWidth() * 0.04f;
        return (px - inset) * M / (getWidth() - 2 * inset);
    }

    /** Drop every stroke within reach of a finger pass, into the current eraser batch. */
    public final void eraseAt(float px, float py) {
        // Works only during an eraser pass on an existing encoded drawing. Positions come from the
        // encoded drawing's entries, but strokes are removed from state.pending by the same index,
        // so both lists must keep the same order.
        if (currentStroke == null || state.current == null) return;
        Sketch drawing = (Sketch) state.current.ratio;
        float x = toCanvasUnit(px), y = toCanvasUnit(py);
        java.util.ArrayList hits = new java.util.ArrayList();
        List strokes = drawing.entries;
        for (int p = 0; p < strokes.size(); p++) {
            Stroke stroke = (Stroke) strokes.get(p);
            // Hit distance in canvas units: 4.7 for a closed stroke and 4.0 otherwise.
            float reach = 3.5f + (stroke.closed ? 1.2f : 0.5f);
            float[] outline = Sketch.smoothOutline(stroke);
            // A single-point outline is a dot, tested by plain distance.
            if (outline.length == 2) {
                if (Math.hypot(outline[0] - x, outline[1] - y) <= reach)
                    hits.add(p);
                continue;
            }
            // For each segment, t projects the finger onto the segment and is clamped to 0..1, so
            // the nearest point lies on it. Segment (0,0)–(10,0) with the finger at (5,3) gives t
            // 0.5 and distance 3, a hit. A zero-length segment uses its start point.
            for (int i = 0; i + 3 < outline.length; i += 2) {
                double ax = outline[i], ay = outline[i + 1];
                double bx = outline[i + 2], by = outline[i + 3];
                double t = 0;
                double lengthSquared = (bx - ax) * (bx - ax) + (by - ay) * (by - ay);
                if (lengthSquared != 0)
                    t = Math.max(0, Math.min(1, ((x - ax) * (bx - ax)
                        + (y - ay) * (by - ay)) / lengthSquared));
                double offsetX = ax + t * (bx - ax) - x;
                double offsetY = ay + t * (by - ay) - y;
                if (Math.sqrt(offsetX * offsetX + offsetY * offsetY) <= reach) {
                    hits.add(p);
                    break;
                }
            }
        }
        if (hits.isEmpty()) return;
        // Removing from the highest index down keeps the lower hit indices valid. Each removal is
        // recorded with its old index in the pass batch.
        for (int h = hits.size() - 1; h >= 0; h--) {
            int p = (int) hits.get(h);
            currentStroke.add(new RemovedStroke(p, state.pending.remove(p)));
        }
        // Re-encoding updates state.current, so the next eraseAt call matches indices against the
        // reduced stroke list.
        notifyChanged();
    }

    /**
     * Re-encodes strokes and caption into state.current. It is null when both are empty or when
     * encodeWithin finds the drawing too large. It then refreshes the background and, through the
     * activity, the cost. A caption with no strokes still encodes, but the activity is given null.
     */
    public final void notifyChanged() {
        state.current = state.pending.isEmpty() && caption.isEmpty() ? null
                : ImageTracer.encodeWithin(
                        state.count, caption, state.pending);
        var drawing = state.current == null ? null : (Sketch) state.current.ratio;
        background.path = drawing;
        background.invalidateSelf();
        invalidate();
        if (listener != null) {
            ((DrawingActivity) listener.host).updateCost(
                state.pending.isEmpty() ? null : state.current
            );
            // Strokes that no longer encode get the drawing-full hint after updateCost, which
            // leaves that hint in place.
            if (!state.pending.isEmpty() && state.current == null) {
                DrawingActivity activity = (DrawingActivity) listener.host;
                activity.hintText.setText(activity.getString(R.string.drawing_full, 10));
            }
        }
    }

    /** Returns a simplified version of the drawing that costs less, or null if none does. */
    public final PreviewConfig findSmallerEstimate() {
        // Offers nothing when there are no strokes, no encoded drawing, or a cost of 1 or less.
        if (state.pending.isEmpty() || state.current == null || state.current.sensorRotation <= 1) {
            return null;
        }
        // Tries each simplification level after the current drawing's lensFacing, up to 6, and
        // returns the first whose estimated size is below the current sensorRotation. For example,
        // lensFacing 2 tries levels 3 to 6.
        for (int attempt = state.current.lensFacing + 1; attempt < 7; attempt++) {
            var simplified = ImageTracer.simplify(state.pending, caption, ImageTracer.SCALES[attempt]);
            int saving = Attachment.estimateSize(simplified.encode().length);
            if (saving < state.current.sensorRotation) return new PreviewConfig(simplified, saving, false, attempt);
        }
        return null;
    }

    public void setCaption(String caption) {
        this.caption = caption;
        notifyChanged();
    }

    public void setErasing(boolean finished) {
        state.erasing = finished;
        pointCount = 0;  // drop any half-drawn stroke
        invalidate();
    }

    @Override
    public final void onMeasure(int widthSpec, int heightSpec) {
        int width = MeasureSpec.getSize(widthSpec), height = MeasureSpec.getSize(heightSpec);
        // Makes the view square: the side is the width, or the smaller of width and height when
        // height is constrained. A view 1080 wide with a 900 limit on height becomes 900×900.
        if (MeasureSpec.getMode(heightSpec) != MeasureSpec.UNSPECIFIED) width = Math.min(width, height);
        setMeasuredDimension(width, width);
    }

    @Override
    public final void onDraw(android.graphics.Canvas canvas) {
        int width = getWidth(), height = getHeight();
        // The background drawable spans the whole view and paints the encoded drawing beneath the
        // live stroke.
        background.setBounds(0, 0, width, height);
        background.draw(canvas);

        if (pointCount > 0) {
            strokePaint.setColor(PathProgressDrawable.colorFor(getContext(), state.index));
            // Stroke width is 2.8% of the view width when thick and 1.1% when thin, which is 28 or
            // 11 px on a 1000 px view.
            strokePaint.setStrokeWidth(getWidth() * (state.thick ? 0.028f : 0.011f));
            path.reset();
            path.moveTo(PathProgressDrawable.scale(xs[0], getWidth()),
                    PathProgressDrawable.scale(ys[0], getWidth()));
            for (int i = 1; i < pointCount; i++)
                path.lineTo(PathProgressDrawable.scale(xs[i], getWidth()),
                        PathProgressDrawable.scale(ys[i], getWidth()));
            // A one-point stroke has no segment to draw, so it is drawn as a point, which the
            // round cap turns into a dot.
            if (pointCount == 1) {
                canvas.drawPoint(
                    PathProgressDrawable.scale(xs[0], getWidth()),
                    PathProgressDrawable.scale(ys[0], getWidth()),
                    strokePaint
                );
            } else {
                canvas.drawPath(path, strokePaint);
            }
        }

        if (!Float.isNaN(touchX)) {
            // The radius is 3.5 canvas units in pixels, the eraser's base reach, taken as the
            // difference of two scaled positions so that any offset in the scaling cancels.
            float radius = PathProgressDrawable.scale(3.5f, getWidth())
                - PathProgressDrawable.scale(0, getWidth());
            cursorPaint.setColor(PathProgressDrawable.colorFor(getContext(), 0));
            // Draws a faint fill under a stronger outline in the same colour.
            cursorPaint.setAlpha(70);
            cursorPaint.setStyle(android.graphics.Paint.Style.FILL);
            canvas.drawCircle(touchX, touchY, radius, cursorPaint);
            cursorPaint.setAlpha(160);
            cursorPaint.setStyle(android.graphics.Paint.Style.STROKE);
            canvas.drawCircle(touchX, touchY, radius, cursorPaint);
        }
    }
}
