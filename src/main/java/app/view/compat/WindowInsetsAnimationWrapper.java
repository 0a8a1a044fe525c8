/*
 * Adapts a platform WindowInsetsAnimation to InsetsAnimationCompat by forwarding every getter and
 * setFraction to it. The overrides never read the zero, null and zero passed to the superclass,
 * and setFraction leaves the inherited fraction field unchanged.
 */
package app.view.compat;

import android.view.WindowInsetsAnimation;

public final class WindowInsetsAnimationWrapper extends InsetsAnimationCompat {

    public final WindowInsetsAnimation platformAnimation;

    public WindowInsetsAnimationWrapper(WindowInsetsAnimation platformAnimation) {
        super(0, null, 0);
        this.platformAnimation = platformAnimation;
    }

    @Override
    public final long getDurationMillis() {
        return platformAnimation.getDurationMillis();
    }

    @Override
    public final float getInterpolatedFraction() {
        return platformAnimation.getInterpolatedFraction();
    }

    @Override
    public final int getTypeMask() {
        return platformAnimation.getTypeMask();
    }

    @Override
    public final void setFraction(float fraction) {
        platformAnimation.setFraction(fraction);
    }
}
