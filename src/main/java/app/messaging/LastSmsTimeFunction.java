/*
 * Adapts MessageUtils.lastSmsTime to ToLongFunction by casting each input to a String address and
 * returning its newest received SMS time in milliseconds, or 0; both the 0 case and the default
 * case make the same call.
 */
package app.messaging;

import android.content.Context;

import java.util.function.ToLongFunction;

public final class LastSmsTimeFunction implements ToLongFunction {
    public final int kind;
    public final Context context;

    public LastSmsTimeFunction(Context context, int kind) {
        this.kind = kind;
        this.context = context;
    }

    @Override // java.util.function.ToLongFunction
    public final long applyAsLong(Object obj) {
        switch (this.kind) {
            case 0:
                return MessageUtils.lastSmsTime(this.context, (String) obj);
            default:
                return MessageUtils.lastSmsTime(this.context, (String) obj);
        }
    }
}
