package androidx.fragment.app;

import android.app.Activity;

import androidx.activity.OnBackPressedCallback;

import nl.norlavo.wisp.ui.DrawingActivity;
import nl.norlavo.wisp.ui.ThreadActivity;

/**
 * The app's back-press handlers, one per screen, picked by kind: 1 asks the drawing screen whether
 * to leave, 2 and 3 send the identity setup and the lock screen to the background instead of
 * closing them, 4 closes the chat's search bar (enabled only while the bar shows).
 */
public final class BackPressHandler extends OnBackPressedCallback {
    public final int kind;
    public final Object target;

    public BackPressHandler(Object target, int kind) {
        super(true);
        this.kind = kind;
        this.target = target;
    }

    public BackPressHandler(int kind, Object target) {
        super(kind != 4);
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final void handleOnBackPressed() {
        switch (kind) {
            case 1:
                ((DrawingActivity) target).confirmExit();
                return;
            case 4:
                ((ThreadActivity) target).hideSearch();
                return;
            default:
                ((Activity) target).moveTaskToBack(true);
        }
    }
}
