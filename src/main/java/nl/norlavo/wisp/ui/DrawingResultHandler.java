/*
 * Activity-result callback for the drawing screen: a non-null Uri is passed to an
 * ImageLoadRunnable, variant 1, run on the activity's executor, and a null result is ignored.
 */
package nl.norlavo.wisp.ui;

import android.net.Uri;

import androidx.activity.result.ActivityResultCallback;

public final class DrawingResultHandler implements ActivityResultCallback, Marker {
    public final DrawingActivity activity;

    public DrawingResultHandler(DrawingActivity drawingActivity) {
        this.activity = drawingActivity;
    }

    @Override
    public void onActivityResult(Object obj) {
        Uri uri = (Uri) obj;
        int[] iArr = DrawingActivity.COLOUR_INDICES;
        if (uri != null) {
            DrawingActivity drawingActivity = this.activity;
            drawingActivity.executor.execute(new ImageLoadRunnable(drawingActivity, uri, 1));
        }
    }
}
