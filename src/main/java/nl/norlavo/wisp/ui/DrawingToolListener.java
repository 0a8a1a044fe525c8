/*
 * Handles the tool buttons of DrawingActivity, one instance per button, with action choosing the
 * branch. Most branches work on the canvas's shared state: pending holds the strokes, count is
 * replaced from estimates, and queue is an undo history of CountEntry values and removed-stroke
 * lists that action 6 pops. Photo crops flow from the crop view into viewModel. Sending runs a
 * DispatchTask on the activity's executor and is guarded by the sending flag.
 */
package nl.norlavo.wisp.ui;

import android.content.Context;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

import androidx.activity.result.PickVisualMediaRequest;
import androidx.activity.result.contract.ActivityResultContracts;

import app.attachment.PreviewConfig;
import app.attachment.Sketch;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import app.features.DraftSyncListener;
import nl.norlavo.wisp.R;

public final class DrawingToolListener implements View.OnClickListener {

    public final int action;

    public final DrawingActivity drawingActivity;

    public DrawingToolListener(DrawingActivity drawingActivity, int action) {
        this.drawingActivity = drawingActivity;
        this.action = action;
    }

    @Override
    public final void onClick(View view) {
        DrawingActivity d = drawingActivity;
        DraftSyncListener syncListener = null;
        switch (action) {
            case 0: {
                int[] ignored = DrawingActivity.COLOUR_INDICES;
                d.showDrawing();
                return;
            }
            case 1: {
                // Read below as left, top and side of the square selection.
                int[] selection = d.cropView.currentCrop();
                DrawingActivity.DrawingViewModel photo = d.viewModel;
                int size = Math.max(1, Math.min(selection[2], Math.min(photo.cropWidth, photo.cropHeight)));
                int[] pixels = d.viewModel.cropPixels;
                int width = d.viewModel.cropWidth;
                int height = d.viewModel.cropHeight;
                // A missing or short pixel buffer would make the row copies below read out of
                // range.
                if (width < 1 || height < 1 || pixels.length < width * height) {
                    throw new IllegalArgumentException("no photo");
                }
                // Clamp the square selection so it stays inside the photo
                int side = Math.max(1, Math.min(selection[2], Math.min(width, height)));
                // Example: a 400x300 photo with selection (350, 50, 200) gives side 200, left
                // min(350, 200) = 200 and top min(50, 100) = 50, so rows 50 to 249 and columns 200
                // to 399 are copied.
                int left = Math.max(0, Math.min(selection[0], width - side));
                int top = Math.max(0, Math.min(selection[1], height - side));
                int[] cropped = new int[side * side];
                for (int row = 0; row < side; row++) {
                    // Copies one row of side pixels from the row-major source into the square
                    // result.
                    System.arraycopy(pixels, (top + row) * width + left, cropped, row * side, side);
                }
                d.showDrawing();
                d.viewModel.photoPixels = cropped;
                // size uses the same clamp as side, so the stored dimensions match the cropped
                // array.
                d.viewModel.photoWidth = size;
                d.viewModel.photoHeight = size;
                d.photoDetail.setVisibility(View.VISIBLE);
                d.simplifyDrawing();
                return;
            }
            case 2: {
                int[] ignored = DrawingActivity.COLOUR_INDICES;
                d.clearPhotoMask();
                DrawingCanvasView canvas = d.canvas;
                PreviewConfig snapshot = canvas.findSmallerEstimate();
                if (snapshot != null) {
                    // The old count is pushed first so undo can restore it; nothing changes when
                    // no smaller estimate exists.
                    canvas.state.queue.addLast(new CountEntry(canvas.state.count));
                    canvas.state.count = snapshot.lensFacing;
                    canvas.notifyChanged();
                }
                return;
            }
            case 3: {
                int[] ignored = DrawingActivity.COLOUR_INDICES;
                d.confirmExit();
                return;
            }
            case 4: {
                PreviewConfig saved = d.currentEstimate;
                // Setting sending and disabling the button before queuing the task stops repeat
                // taps from starting a second dispatch.
                if (saved != null && !d.sending) {
                    Sketch drawing = (Sketch) saved.ratio;
                    // The sync listener is created only for an active contact; otherwise
                    // DispatchTask receives null.
                    if (PhoneGameHelper.isActiveContact(d.address)) {
                        Context appContext = d.getApplicationContext();
                        syncListener = new DraftSyncListener(appContext);
                    }
                    d.sending = true;
                    d.sendButton.setEnabled(false);
                    d.executor.execute(new DispatchTask(d, drawing, syncListener, 0));
                }
                return;
            }
            case 5: {
                // Flips erase mode on the canvas and refreshes the tool button to match.
                boolean erasing = d.state.erasing;
                boolean next = !erasing;
                if (erasing != next) {
                    d.canvas.setErasing(next);
                    d.updateToolButton();
                }
                return;
            }
            case 6: {
                int[] ignored = DrawingActivity.COLOUR_INDICES;
                d.clearPhotoMask();
                DrawingCanvasView canvas = d.canvas;
                // Undo takes the newest history entry. A CountEntry restores the earlier count, a
                // list puts removed strokes back, and anything else, including no entry, drops the
                // newest pending stroke if one exists.
                Object last = canvas.state.queue.pollLast();
                if (last instanceof CountEntry) {
                    canvas.state.count = ((CountEntry) last).count;
                } else if (last instanceof List) {
                    // Put removed strokes back at their former positions
                    List removed = (List) last;
                    for (int i = removed.size() - 1; i >= 0; i--) {
                        RemovedStroke entry = (RemovedStroke) removed.get(i);
                        ArrayList pending = canvas.state.pending;
                        // The index is capped at the list size, so a stroke whose slot no longer
                        // exists is appended.
                        pending.add(Math.min(entry.index, pending.size()), entry.stroke);
                    }
                } else if (!canvas.state.pending.isEmpty()) {
                    ArrayList pending = canvas.state.pending;
                    pending.remove(pending.size() - 1);
                }
                canvas.notifyChanged();
                return;
            }
            case 7:
                // Confirmation is asked only when strokes exist; its positive button clears
                // through DrawingDialogClickListener action 2.
                if (!d.canvas.state.pending.isEmpty()) {
                    MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(d);
                    builder.setTitle(R.string.drawing_clear_title);
                    builder.setNegativeButton(R.string.drawing_keep, null);
                    builder.setPositiveButton(R.string.drawing_clear, new DrawingDialogClickListener(d, 2));
                    builder.show();
                }
                return;

            default:
                // The dialog appears only when strokes exist and no photo is loaded yet; its
                // positive button opens the picker through action 1, and otherwise the picker
                // opens straight away.
                if (!d.canvas.state.pending.isEmpty() && d.viewModel.photoPixels == null) {
                    MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(d);
                    builder.setTitle(R.string.drawing_photo_replace_title);
                    builder.setNegativeButton(R.string.drawing_keep, null);
                    builder.setPositiveButton(R.string.drawing_photo_replace, new DrawingDialogClickListener(d, 1));
                    builder.show();
                } else {
                    PickVisualMediaRequest request = new PickVisualMediaRequest.Builder()
                            .setMediaType(ActivityResultContracts.PickVisualMedia.ImageOnly.INSTANCE).build();
                    d.photoPicker.launch(request);
                }
                return;
        }
    }
}
