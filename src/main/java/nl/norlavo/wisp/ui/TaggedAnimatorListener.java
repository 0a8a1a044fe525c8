/*
 * Animator update listener shared by three owners, where kind selects how owner is cast and
 * updated: 0 drives a HoldToConfirmButton, 1 a PathProgressDrawable, and any other value a
 * SoundPillView.
 */
package nl.norlavo.wisp.ui;

import android.animation.ValueAnimator;

public final class TaggedAnimatorListener implements ValueAnimator.AnimatorUpdateListener {
    public final int kind;
    public final Object owner;

    public TaggedAnimatorListener(int kind, Object owner) {
        this.kind = kind;
        this.owner = owner;
    }

    @Override
    public final void onAnimationUpdate(ValueAnimator animation) {
        int i = this.kind;
        Object obj = this.owner;
        switch (i) {
            case 0:
                HoldToConfirmButton button = (HoldToConfirmButton) obj;
                button.fillFraction = (float) animation.getAnimatedValue();
                button.invalidate();
                // At full fill the animator is dropped and the confirm action is cleared before it
                // runs, as in performClick, so the action fires only once.
                if (button.fillFraction >= 1f) {
                    if (button.fillAnimator != null) button.fillAnimator.cancel();
                    button.fillAnimator = null;
                    Runnable confirm = button.confirmAction;
                    button.confirmAction = null;
                    if (confirm != null) confirm.run();
                }
                break;
                
            case 1:
                PathProgressDrawable drawable = (PathProgressDrawable) obj;
                float progress = (float) animation.getAnimatedValue();
                drawable.getClass();
                // The value is clamped to 0..1, so an overshoot such as 1.2 is stored as 1.
                drawable.progress = Math.max(0f, Math.min(1f, progress));
                drawable.invalidateSelf();
                break;
                
            default:
                // Other kinds delegate to a static helper on SoundPillView.
                SoundPillView.onProgressAnimated((SoundPillView) obj, animation);
                break;
        }
    }
}
