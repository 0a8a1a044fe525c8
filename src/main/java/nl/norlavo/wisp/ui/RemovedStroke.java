package nl.norlavo.wisp.ui;

import app.attachment.Stroke2;

/** A stroke taken out by the eraser, with the position it had, so undo can put it back. */
public final class RemovedStroke {
    public final int index;
    public final Stroke2 stroke;

    public RemovedStroke(int index, Stroke2 stroke) {
        this.index = index;
        this.stroke = stroke;
    }
}
