/*
 * Compound view that inflates the pill layout and renders whichever ChatSettings was last passed
 * to bind. bind pushes mode and level into the SignalBars, sets the texts, colors and visibility,
 * and manages progressAnimator. Each animator frame reaches onProgressAnimated and from there
 * setProgress, which sizes the fill view as a fraction of the pill width. setOnStop and
 * setOnDetail attach the caller's actions to the stop and detail texts.
 */
package nl.norlavo.wisp.ui;

import android.animation.ValueAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.widget.LinearLayout;
import android.widget.TextView;

import nl.norlavo.wisp.R;

// status pill: signal bars, a status line, optional info, stop and detail
// texts, and a progress fill animated across the pill
public final class SoundPillView extends LinearLayout {

    public final SignalBars bars;
    public final TextView lineText;
    public final TextView infoText;
    public final TextView stopText;
    public final TextView detailText;
    public final View progressFill;
    public final View pill;

    public ChatSettings model;
    /**
     * Set this before bind, because the detail text shows only when it is true and a label is
     * present.
     */
    public boolean detailEnabled;

    // progress: a fill view animated across the pill
    public int lastProgressStep;
    public ValueAnimator progressAnimator;

    public SoundPillView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        android.view.LayoutInflater.from(context).inflate(R.layout.view_sound_pill, this, true);
        pill = findViewById(R.id.sound_pill);
        bars = (SignalBars) findViewById(R.id.sound_bars);
        lineText = (TextView) findViewById(R.id.sound_line);
        infoText = (TextView) findViewById(R.id.sound_info);
        stopText = (TextView) findViewById(R.id.sound_stop);
        detailText = (TextView) findViewById(R.id.sound_detail);
        progressFill = findViewById(R.id.sound_progress);
        pill.setOnClickListener(new ActionClickListener(9, this));
    }

    public static void onProgressAnimated(SoundPillView view, ValueAnimator animator) {
        // The animated value is the Float fraction set up in bind.
        view.setProgress((Float) animator.getAnimatedValue());
    }

    // values holds the current progress step and the step count; null clears
    // the progress fill
    public final void bind(ChatSettings next) {
        model = next;
        int mode = next.mode;
        int level = next.level;
        // The bars are invalidated only when mode or level changes.
        if (bars.state != mode || bars.level != level) {
            bars.state = mode;
            bars.level = level;
            bars.invalidate();
        }
        // a color of 0 falls back to the theme color
        lineText.setText(next.filter);
        lineText.setTextColor(next.count != 0 ? next.count : getContext().getColor(R.color.on_bg));
        infoText.setVisibility(next.locked ? VISIBLE : View.GONE);
        stopText.setVisibility(next.enabled ? VISIBLE : View.GONE);
        detailText.setText(next.label);
        detailText.setTextColor(next.index != 0 ? next.index : getContext().getColor(R.color.muted));
        detailText.setVisibility(detailEnabled && next.label != null ? VISIBLE : View.GONE);

        int[] progress = next.values;
        if (progress == null) {
            if (progressAnimator != null)
                progressAnimator.cancel();
            progressAnimator = null;
            lastProgressStep = 0;
            setProgress(0);
            return;
        }
        // total is at least 1 so a zero step count can't divide by zero; e.g. step 2 of 4 sweeps
        // from 0.25 to 0.475 over 7 s.
        int step = progress[0], total = Math.max(1, progress[1]);
        // A new animator is also built when none exists, as on the first bind after the progress
        // was cleared.
        if (step != lastProgressStep || progressAnimator == null) {
            lastProgressStep = step;
            if (progressAnimator != null)
                progressAnimator.cancel();
            // animate from this step's leading edge to its ~90% mark so the
            // bar reads as sweeping the segment and holding at its end
            float from = (step - 1f) / total;
            float to = (step - 0.1f) / total;
            progressAnimator = ValueAnimator.ofFloat(from, to);
            progressAnimator.setDuration(7000);
            progressAnimator.setInterpolator(new DecelerateInterpolator());
            progressAnimator.addUpdateListener(new TaggedAnimatorListener(2, this));
            progressAnimator.start();
        }
    }

    private void setProgress(float fraction) {
        // The fraction is clamped to [0,1], and the width comes from the pill's current width, so
        // before layout the fill stays at zero width.
        float f = Math.max(0f, Math.min(1f, fraction));
        ViewGroup.LayoutParams lp = progressFill.getLayoutParams();
        lp.width = Math.round(pill.getWidth() * f);
        progressFill.requestLayout();
    }

    // a null action leaves the detail text not clickable
    public void setOnDetail(Runnable action) {
        RunnableClickListener listener = action == null ? null
                : new RunnableClickListener(action, 4);
        detailText.setOnClickListener(listener);
        detailText.setClickable(action != null);
    }

    /**
     * The stop text is only visible when the bound settings have enabled set.
     */
    public void setOnStop(Runnable action) { RunnableClickListener listener = new RunnableClickListener(action, 3); stopText.setOnClickListener(listener); }
}
