package nl.norlavo.wisp.util;

import android.view.View;

import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

/** Pads a view clear of any system bars - status bar, nav bar, cutouts - and the keyboard. */
public final class WindowInsetsHelper {

    private WindowInsetsHelper() {}

    public static void padForSystemBars(View view) {
        ViewCompat.setOnApplyWindowInsetsListener(view, (v, windowInsets) -> {
            // The keyboard is not one of the system bars, so its inset is taken into account too.
            Insets bars = windowInsets.getInsets(WindowInsetsCompat.Type.systemBars()
                    | WindowInsetsCompat.Type.displayCutout());
            Insets ime = windowInsets.getInsets(WindowInsetsCompat.Type.ime());
            // The keyboard covers the navigation bar, so the bottom takes the larger inset instead
            // of their sum.
            v.setPadding(bars.left, bars.top, bars.right, Math.max(bars.bottom, ime.bottom));
            // CONSUMED stops child views from padding for the same insets again.
            return WindowInsetsCompat.CONSUMED;
        });
    }
}
