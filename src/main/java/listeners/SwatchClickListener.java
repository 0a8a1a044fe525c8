package listeners;

import android.view.View;

import nl.norlavo.wisp.ui.DrawingActivity;

/**
 * Click on an ink swatch of the drawing screen. Kind 1 picks the ink for new strokes; a picked
 * ink also ends eraser mode, as picking a width does.
 */
public final class SwatchClickListener implements View.OnClickListener {
    public final DrawingActivity activity;
    public final int index;
    public final int kind;

    public SwatchClickListener(DrawingActivity activity, int index, int kind) {
        this.activity = activity;
        this.index = index;
        this.kind = kind;
    }

    @Override
    public void onClick(View view) {
        if (kind != 1) {
            return;
        }
        activity.state.index = index;
        activity.updateSwatches();
        if (activity.state.erasing) {
            activity.canvas.setErasing(false);
            activity.updateToolButton();
        }
    }
}
