package nl.norlavo.wisp.ui;

import android.graphics.ImageDecoder;

/** Decodes in software and scales images down so that the longer side is at most 1024 pixels. */
public final class ImageDownscaleListener implements ImageDecoder.OnHeaderDecodedListener {
  @Override
  public void onHeaderDecoded(
      ImageDecoder decoder, ImageDecoder.ImageInfo info, ImageDecoder.Source src) {
    decoder.setAllocator(ImageDecoder.ALLOCATOR_SOFTWARE);
    final float max = 1024f;
    int width = info.getSize().getWidth();
    int height = info.getSize().getHeight();
    // Never upscales: 4000x3000 gives scale 0.256 and a 1024x768 target, while smaller images keep
    // scale 1.
    float scale = Math.min(1f, max / (float) Math.max(width, height));
    // Math.max(1, …) stops a very thin side from rounding to zero.
    decoder.setTargetSize(
        Math.max(1, Math.round(width * scale)), Math.max(1, Math.round(height * scale)));
  }
}
