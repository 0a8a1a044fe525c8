/*
 * Adapts an android.media.Image to Drum. The planes are wrapped once in the constructor as
 * KeyBytes, while format and size are read live from the image. The info carries an empty tag
 * bundle, the image timestamp, 0 and an identity Matrix, and closing closes the image.
 */
package camera;

import android.graphics.Matrix;
import android.media.Image;

import cameraimpl.TagBundle;
import imaging.KeyBytes;

public final class ImageProxy implements Drum {
   public final KeyBytes[] planes;
   public final Image image;
   public final ImmutableImageInfo imageInfo;

   public ImageProxy(Image image) {
      this.image = image;
      Image.Plane[] imagePlanes = image.getPlanes();
      // A null plane array becomes an empty one, so getPlanes never returns null.
      if (imagePlanes != null) {
         this.planes = new KeyBytes[imagePlanes.length];

         for (int i = 0; i < imagePlanes.length; ++i) {
            this.planes[i] = new KeyBytes(15, imagePlanes[i]);
         }
      } else {
         this.planes = new KeyBytes[0];
      }

      TagBundle tags = TagBundle.EMPTY;
      long timestamp = image.getTimestamp();
      Matrix matrix = new Matrix();
      this.imageInfo = new ImmutableImageInfo(tags, timestamp, 0, matrix);
   }

   @Override
   public final int getFormat() {
      return this.image.getFormat();
   }

   @Override
   public final int getHeight() {
      return this.image.getHeight();
   }

   @Override
   public final KeyBytes[] getPlanes() {
      return this.planes;
   }

   @Override
   public final ImageInfo getImageInfo() {
      return this.imageInfo;
   }

   @Override
   public final int getWidth() {
      return this.image.getWidth();
   }

   @Override
   public final void close() {
      this.image.close();
   }
}
