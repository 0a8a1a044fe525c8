package nl.norlavo.wisp.ui;

import java.util.ArrayDeque;
import java.util.ArrayList;

import app.attachment.PreviewConfig;
import app.attachment.Stroke2;

/**
 * What is drawn on the drawing screen. It lives in the screen's view model, so it outlasts the
 * activity being recreated.
 */
public final class DrawingHistory {
    /** The strokes drawn so far, in canvas units, oldest first. */
    public final ArrayList<Stroke2> pending = new ArrayList<>();
    /**
     * Undo entries, newest last: DrawingCanvasView.UNDO_MARKER for an added stroke, a list of
     * RemovedStroke for an eraser pass, or a CountEntry for a "make smaller" step.
     */
    public final ArrayDeque<Object> queue = new ArrayDeque<>();
    /** Index into ImageTracer.SCALES of the least simplification tried when encoding. */
    public int count;
    /** The ink of new strokes, 0 to 3. */
    public int index;
    public boolean thick;
    public boolean erasing;
    /** The drawing as encoded for sending, or null when there is nothing or it does not fit. */
    public PreviewConfig current;
}
