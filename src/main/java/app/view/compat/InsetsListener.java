/*
 * Adapts the platform insets listener to an InsetsCallback that works on WindowInsetsCompat: it
 * wraps incoming insets, runs the callback and converts the result back. Below API 30 it also
 * remembers the last value and, after each new one, asks the view for another insets pass.
 */
package app.view.compat;

import android.os.Build;
import android.view.View;
import android.view.WindowInsets;

import java.util.WeakHashMap;

public final class InsetsListener implements View.OnApplyWindowInsetsListener {

    public final View view;
    public final InsetsCallback callback;

    public WindowInsetsCompat lastInsets = null;

    public InsetsListener(View view, InsetsCallback callback) {
        this.view = view;
        this.callback = callback;
    }

    @Override
    public WindowInsets onApplyWindowInsets(View view, WindowInsets insets) {
        WindowInsetsCompat compat = WindowInsetsCompat.wrap(view, insets);
        if (Build.VERSION.SDK_INT < 30) {
            // Uses the view given at construction, which may differ from the view passed to this
            // call.
            Harmony.prepareInsets(insets, this.view);
            // An unchanged value returns early, skipping both the stored update and the
            // requestInsets call.
            if (compat.equals(lastInsets)) {
                return callback.apply(view, compat).toWindowInsets();
            }
        }
        lastInsets = compat;
        WindowInsetsCompat result = callback.apply(view, compat);
        if (Build.VERSION.SDK_INT >= 30) {
            return result.toWindowInsets();
        }
        // Touches ViewTags so that its static state is initialized
        WeakHashMap viewMap = ViewTags.viewMap;
        WindowInsetsHelper.requestInsets(view);
        return result.toWindowInsets();
    }
}
