/*
 * Merge function for map updates. Kind 0 adds two Integers, which LyricGenerator uses as a repeat
 * counter. Any other kind returns a copy of the second argument's byte array.
 */
package app.synth;

import java.util.function.BiFunction;

public final class MergeOp implements BiFunction
{
    public final int kind;

    public MergeOp(int kind) { this.kind = kind; }

    @Override
    public Object apply(Object a, Object b)
    {
        switch (this.kind)
        {
            case 0: return ((Integer) a) + ((Integer) b);
            default:
            {
                String key = (String) a;
                byte[] wires = (byte[]) b;
                return wires.clone();
            }
        }
    }
}
