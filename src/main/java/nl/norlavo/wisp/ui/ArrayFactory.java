/*
 * Builds an array of the requested length for callers that take an IntFunction; the element type
 * is fixed by the kind given at construction.
 */
package nl.norlavo.wisp.ui;

import java.util.function.IntFunction;

public final class ArrayFactory implements IntFunction {
    public final int kind;

    public ArrayFactory(int kind) {
        this.kind = kind;
    }

    @Override
    public Object apply(int length) {
        // Kinds 0 and 1 give String[]; every other value, negative ones included, gives
        // CharSequence[].
        switch (kind) {
            case 0:
                return new String[length];
            case 1:
                return new String[length];
            case 2:
                return new CharSequence[length];
            default:
                return new CharSequence[length];
        }
    }
}
