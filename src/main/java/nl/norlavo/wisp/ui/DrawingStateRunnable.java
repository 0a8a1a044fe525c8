/*
 * Stores a pixel buffer and its size in the activity's view model as the crop source, clears any
 * earlier crop rectangle, then shows the cropper.
 */
package nl.norlavo.wisp.ui;

public final class DrawingStateRunnable implements Runnable {
  public final DrawingActivity activity;

  public final int[] pixels;

  public final int width;

  public final int height;

  public DrawingStateRunnable(DrawingActivity activity, int[] pixels, int width, int height) {
    this.activity = activity;
    this.pixels = pixels;
    this.width = width;
    this.height = height;
  }

  @Override
  public void run() {
    var model = activity.viewModel;
    model.cropPixels = pixels;
    model.cropWidth = width;
    model.cropHeight = height;
    model.cropRect = null;
    activity.showCropper();
  }
}
