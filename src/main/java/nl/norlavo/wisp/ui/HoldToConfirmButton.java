/*
 * Draws a rounded outline button whose tinted fill grows from left to right while it is held, and
 * runs a one-shot confirm action. A press starts a ValueAnimator from the current fill up to 1,
 * lasting the remaining share of holdDurationMs. TaggedAnimatorListener kind 0 writes each value
 * into fillFraction, redraws, and runs the action when the fill reaches 1. performClick runs the
 * action directly. Both paths clear confirmAction before running it, so a set action fires at most
 * once until setOnConfirmed is called again.
 */
package nl.norlavo.wisp.ui;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.animation.LinearInterpolator;

import androidx.core.content.ContextCompat;
import android.widget.TextView;
import nl.norlavo.wisp.R;

/**
 * Button that confirms its action once it has been held down until its fill completes. Lifting the
 * finger or cancelling the touch before that resets the fill; a click confirms at once.
 */
public final class HoldToConfirmButton extends TextView {

    /**
     * Time a full fill takes, in milliseconds.
     */
    public final long holdDurationMs;

    public final Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final Paint strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final RectF bounds = new RectF();
    /**
     * The corner radius and stroke width are fixed in pixels at construction, from 20 dp and 1.5
     * dp.
     */
    public final float cornerRadius;
    public final float strokeWidth;
    /**
     * Non-null only while a fill is running; it is cancelled on detach, on release, on click and
     * on completion.
     */
    public ValueAnimator fillAnimator;
    /**
     * Fill progress from 0 to 1; it sets the clip width in onDraw and the remaining animation time
     * on the next press.
     */
    public float fillFraction;
    /**
     * One-shot action; it is cleared just before it runs.
     */
    public Runnable confirmAction;

    public HoldToConfirmButton(Context context) {
        super(context, null);
        float densityScale = context.getResources().getDisplayMetrics().density;
        this.cornerRadius = 20f * densityScale;
        this.strokeWidth = 1.5f * densityScale;
        int errorColor = ContextCompat.getColor(context, R.color.error);
        this.fillPaint.setColor(errorColor);
        // Alpha 60 of 255 keeps the fill a faint tint behind the text and stroke, which use the
        // full color.
        this.fillPaint.setAlpha(60);
        this.strokePaint.setColor(errorColor);
        this.strokePaint.setStyle(Paint.Style.STROKE);
        this.strokePaint.setStrokeWidth(this.strokeWidth);
        setTextColor(errorColor);
        setTextSize(14f);
        setGravity(Gravity.CENTER);
        // At density 2 the minimum height is 88 px and the side padding is 28 px.
        setMinHeight(Math.round(44f * densityScale));
        int pad = Math.round(densityScale * 14f);
        setPadding(pad, 0, pad, 0);
        // Style 1 is bold in Typeface terms.
        setTypeface(getTypeface(), 1);
        setFocusable(true);
        setClickable(true);
        this.holdDurationMs = 3000L;
    }

    @Override
    public final void onDetachedFromWindow() {
        ValueAnimator a = this.fillAnimator;
        // Stops the animator so it cannot keep updating, or fire the confirm action, after the
        // view leaves the window.
        if (a != null) a.cancel();
        super.onDetachedFromWindow();
    }

    @Override
    public final void onDraw(Canvas canvas) {
        // A stroke is centred on its path, so insetting by half the stroke width keeps the whole
        // outline inside the view.
        float inset = this.strokeWidth / 2f;
        float right = getWidth() - inset;
        float bottom = getHeight() - inset;
        RectF rectF = this.bounds;
        rectF.set(inset, inset, right, bottom);
        if (this.fillFraction > 0f) {
            canvas.save();
            // Clipping to the filled width reveals only the left part of the rounded fill; for
            // example, a width of 200 at fraction 0.25 shows the first 50 px.
            canvas.clipRect(0f, 0f, getWidth() * this.fillFraction, getHeight());
            canvas.drawRoundRect(rectF, this.cornerRadius, this.cornerRadius, this.fillPaint);
            canvas.restore();
        }
        // The outline and text are drawn after the fill so they stay on top of it.
        canvas.drawRoundRect(rectF, this.cornerRadius, this.cornerRadius, this.strokePaint);
        super.onDraw(canvas);
    }

    @Override
    public final boolean onTouchEvent(MotionEvent motionEvent) {
        switch (motionEvent.getActionMasked()) {
            case MotionEvent.ACTION_DOWN -> {
                // Any running animator is cancelled first, so two animators never write
                // fillFraction at once.
                ValueAnimator existingAnimator = this.fillAnimator;
                if (existingAnimator != null) {
                    existingAnimator.cancel();
                    this.fillAnimator = null;
                }
                this.fillAnimator = ValueAnimator.ofFloat(this.fillFraction, 1.0f);
                // The duration scales with what remains: from 0.4 with 3000 ms it is (1 - 0.4) *
                // 3000 = 1800 ms, and at fraction 1 it is 0.
                this.fillAnimator.setDuration((long) ((1.0f - this.fillFraction) * ((float) this.holdDurationMs)));
                this.fillAnimator.setInterpolator(new LinearInterpolator());
                this.fillAnimator.addUpdateListener(new TaggedAnimatorListener(0, this));
                this.fillAnimator.start();
            }
            case MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                // Only an unfinished fill is reset; once the fill has reached 1 it stays drawn
                // full.
                if (this.fillFraction < 1f) {
                    ValueAnimator animator = this.fillAnimator;
                    if (animator != null) {
                        animator.cancel();
                    }
                    this.fillAnimator = null;
                    this.fillFraction = 0f;
                    invalidate();
                }
            }
        }
        // Every event is consumed, moves included, and super is not called, so touches never reach
        // performClick through this method.
        return true;
    }

    @Override
    public final boolean performClick() {
        // Any registered click listener runs first, then the action is confirmed at once whatever
        // the fill level.
        super.performClick();
        ValueAnimator animator = this.fillAnimator;
        if (animator != null) {
            animator.cancel();
        }
        this.fillAnimator = null;
        Runnable action = this.confirmAction;
        // The action is cleared before it runs, so a repeat click cannot run it again.
        this.confirmAction = null;
        if (action != null) {
            action.run();
        }
        return true;
    }

    /**
     * This replaces any pending action, and it must be called again after each confirm because the
     * action is cleared when it runs.
     */
    public void setOnConfirmed(Runnable runnable) {
        this.confirmAction = runnable;
    }
}
