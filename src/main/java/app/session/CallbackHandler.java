/*
 * Answers three callbacks with fixed behaviour: timestamp() always reports -1, apply() always
 * yields null, and the insets listener pads the view from the window insets.
 */
package app.session;

import android.view.View;

import androidx.core.graphics.Insets;
import androidx.core.view.OnApplyWindowInsetsListener;
import androidx.core.view.WindowInsetsCompat;

import java.util.List;
import java.util.function.Function;

/**
 * One class serving several callback interfaces; none of them depends on `mode`.
 */
public final class CallbackHandler implements TimestampSource, OnApplyWindowInsetsListener, Function {
    public final int mode;

    public CallbackHandler(int mode) {
        this.mode = mode;
    }

    @Override
    public long timestamp() {
        byte[] header = SecureMessenger.HEADER;
        return -1L;
    }

    @Override
    public Object apply(Object obj) {
        List list = (List) obj;
        return null;
    }

    @Override
    public WindowInsetsCompat onApplyWindowInsets(View view, WindowInsetsCompat windowInsetsCompat) {
        // Left, top and right padding come from the first mask. The bottom uses whichever of the
        // two masks has the larger bottom inset. Returning CONSUMED keeps the insets from being
        // passed on to child views.
        Insets insets = windowInsetsCompat.getInsets(135);
        Insets insets2 = windowInsetsCompat.getInsets(8);
        view.setPadding(insets.left, insets.top, insets.right, Math.max(insets.bottom, insets2.bottom));
        return WindowInsetsCompat.CONSUMED;
    }
}
