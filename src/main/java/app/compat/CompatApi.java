/*
 * Thin static wrappers, each forwarding one call to an Android platform API: SDK extension
 * versions, window-insets animation objects, shortcut lookup and inset building. The methods hold
 * no state and need no call order, and each one works only on a device whose platform provides the
 * API it calls.
 */
package app.compat;

import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.graphics.Insets;
import android.os.ext.SdkExtensions;
import android.view.WindowInsets;
import android.view.WindowInsetsAnimation;
import android.view.animation.Interpolator;

import java.util.List;

public abstract class CompatApi {
   public static int getSdkExtensionVersion() {
      return SdkExtensions.getExtensionVersion(30);
   }

   public static WindowInsetsAnimation.Bounds createBounds(Insets lowerBound, Insets upperBound) {
      return new WindowInsetsAnimation.Bounds(lowerBound, upperBound);
   }

   public static WindowInsetsAnimation createAnimation(int typeMask, Interpolator interpolator, long durationMillis) {
      return new WindowInsetsAnimation(typeMask, interpolator, durationMillis);
   }

   /**
    * Returns the platform's untyped list as it comes back; the flag value 8 decides which
    * shortcuts it holds.
    */
   public static List getShortcuts(ShortcutManager manager) {
      return manager.getShortcuts(8);
   }

   public static void noOp() {
   }

   public static void checkCached(ShortcutInfo info) {
      info.isCached();
   }

   public static void setInsets(WindowInsets.Builder builder, int typeMask, Insets insets) {
      builder.setInsets(typeMask, insets);
   }
}
