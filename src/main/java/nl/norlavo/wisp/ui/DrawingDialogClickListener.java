/*
 * Positive-button handler for DrawingActivity dialogs. Action 0 finishes the activity, 1 opens the
 * photo picker, and any other value clears the drawing.
 */
package nl.norlavo.wisp.ui;

import android.content.DialogInterface;

import androidx.activity.result.PickVisualMediaRequest;
import androidx.activity.result.contract.ActivityResultContracts;

public final class DrawingDialogClickListener implements DialogInterface.OnClickListener {

    public final int action;

    public final DrawingActivity drawingActivity;

    public DrawingDialogClickListener(DrawingActivity drawingActivity, int action) {
        this.drawingActivity = drawingActivity;
        this.action = action;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        switch (action) {
            case 0:
                int[] ignored = DrawingActivity.COLOUR_INDICES;
                drawingActivity.finish();
                return;
            case 1:
                int[] ignored2 = DrawingActivity.COLOUR_INDICES;
                // Limits the picker to still images; the result goes to whatever callback
                // photoPicker was registered with.
                PickVisualMediaRequest request = new PickVisualMediaRequest.Builder()
                        .setMediaType(ActivityResultContracts.PickVisualMedia.ImageOnly.INSTANCE).build();
                drawingActivity.photoPicker.launch(request);
                return;
            default:
                int[] ignored3 = DrawingActivity.COLOUR_INDICES;
                drawingActivity.clearPhotoMask();
                DrawingCanvasView canvas = drawingActivity.canvas;
                // Strokes, undo queue and count are emptied together, so nothing is left to undo
                // after a clear; notifyChanged then lets the canvas react.
                canvas.state.pending.clear();
                canvas.state.queue.clear();
                canvas.state.count = 0;
                canvas.notifyChanged();
        }
    }
}
