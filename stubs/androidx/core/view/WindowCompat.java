// Stand-in for androidx.core.view.WindowCompat (androidx.core, served only as an AAR): the
// framework's own Window calls.
package androidx.core.view;

import android.view.Window;

public class WindowCompat {
    private WindowCompat() {
    }

    public static void setDecorFitsSystemWindows(Window window, boolean decorFitsSystemWindows) {
        window.setDecorFitsSystemWindows(decorFitsSystemWindows);
    }
}
