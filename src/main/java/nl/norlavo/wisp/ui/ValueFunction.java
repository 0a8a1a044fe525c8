/*
 * Returns a value that ignores the double argument: kind 0 gives the sketch's summary, kind 1 the
 * text segment's payload cast to String, and any other kind the source itself cast to String.
 */
package nl.norlavo.wisp.ui;

import app.attachment.Sketch;
import app.game.TextSegment;

import java.util.function.DoubleFunction;

public final class ValueFunction implements DoubleFunction {
    public final Object source;

    public final int kind;

    public ValueFunction(int kind, Object source) {
        this.kind = kind;
        this.source = source;
    }

    @Override
    public Object apply(double value) {
        switch (kind) {
            case 0: {
                return ((Sketch) source).summary();
            }

            case 1: {
                return (String) ((TextSegment) source).payload;
            }

            default: {
                return (String) source;
            }
        }
    }
}
