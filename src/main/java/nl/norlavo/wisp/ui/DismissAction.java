/*
 * Handles dialog dismissal in one of two modes. In mode 0 it finishes the DrawingActivity held as
 * the target. In any other mode it cancels the target ValueAnimator.
 */
package nl.norlavo.wisp.ui;

import android.animation.ValueAnimator;
import android.content.DialogInterface;

public final class DismissAction implements DialogInterface.OnDismissListener {
    public final int kind;
    public final Object target;

    public DismissAction(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final void onDismiss(DialogInterface d) {
        switch (kind) {
          case 0: {
            DrawingActivity a = (DrawingActivity) target;
            int[] i = DrawingActivity.COLOUR_INDICES;
            a.finish();
            return;
          }
          default: ((ValueAnimator) target).cancel();
        }
    }
}
