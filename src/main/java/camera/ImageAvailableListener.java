/*
 * Relays each image-available callback from an ImageReader to an executor as a UiActionRunnable
 * for the owner and consumer, and queues nothing once the owner is marked closed.
 */
package camera;

import android.media.ImageReader;

import java.util.concurrent.Executor;

import app.session.KeyIndex;
import cameraimpl.CaptureCallback;
import nl.norlavo.wisp.ui.UiActionRunnable;

public final class ImageAvailableListener implements ImageReader.OnImageAvailableListener {
   public final KeyIndex owner;
   public final Executor executor;
   public final CaptureCallback consumer;

   public ImageAvailableListener(KeyIndex owner, Executor executor, CaptureCallback consumer) {
      this.owner = owner;
      this.executor = executor;
      this.consumer = consumer;
   }

   @Override
   public final void onImageAvailable(ImageReader reader) {
      KeyIndex owner = this.owner;
      Executor executor = this.executor;
      CaptureCallback consumer = this.consumer;
      // The closed check and the submit happen under owner.lock together, so no task is queued
      // after a close made while holding that same lock.
      synchronized (owner.lock) {
         if (!owner.closed) {
            executor.execute(new UiActionRunnable(owner, 24, consumer));
         }

      }
   }
}
