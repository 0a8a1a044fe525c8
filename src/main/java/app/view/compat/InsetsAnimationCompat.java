/*
 * Holds an insets animation's type mask, duration and interpolator, plus a progress fraction that
 * can be changed. getInterpolatedFraction runs the fraction through the interpolator, or returns
 * it unchanged when there is none. Subclasses can override the accessors to read from another
 * source.
 */
package app.view.compat;

import android.view.animation.Interpolator;

public abstract class InsetsAnimationCompat {

    public final int typeMask;
    public final long durationMillis;
    public final Interpolator interpolator;

    public float fraction;

    public InsetsAnimationCompat(int typeMask, Interpolator interpolator, long durationMillis) {
        this.typeMask = typeMask;
        this.interpolator = interpolator;
        this.durationMillis = durationMillis;
    }

    public long getDurationMillis() {
        return durationMillis;
    }

    public float getInterpolatedFraction() {
        if (interpolator != null) {
            return interpolator.getInterpolation(fraction);
        }
        return fraction;
    }

    public int getTypeMask() {
        return typeMask;
    }

    public void setFraction(float fraction) {
        this.fraction = fraction;
    }
}
