package app.view.compat;

import android.os.Build;
import android.view.animation.Interpolator;

import app.compat.CompatApi;

// Wraps the platform animation on API 30 and above, and uses a plain implementation below that.
public final class InsetsAnimationFactory {

    public InsetsAnimationCompat animation;

    public InsetsAnimationFactory(int typeMask, Interpolator interpolator, long durationMillis) {
        // The platform WindowInsetsAnimation exists only from API 30, so CompatApi.createAnimation
        // is reached only there.
        if (Build.VERSION.SDK_INT >= 30) {
            animation = new WindowInsetsAnimationWrapper(CompatApi.createAnimation(typeMask, interpolator, durationMillis));
        } else {
            animation = new CacheCleanup(typeMask, interpolator, durationMillis);
        }
    }
}
