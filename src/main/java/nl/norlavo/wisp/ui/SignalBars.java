/*
 * Draws four rising rounded bars whose colors follow the public state and level fields; callers
 * set those fields and then invalidate. In chase mode, onDraw schedules its own redraw every 50
 * ms, so the animation runs only while the view is shown and system animations are on.
 */
package nl.norlavo.wisp.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.SystemClock;
import android.provider.Settings;
import android.util.AttributeSet;
import android.view.View;

import nl.norlavo.wisp.R;

// four-bar signal indicator: state 1 shows all bars idle, state 2 runs a
// chase animation, state 4 lights the first bar in the error color, any other
// state lights the first `level` bars
public final class SignalBars extends View {

    public final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final RectF rect = new RectF();
    public final float density;

    public int level;

    /**
     * Starting in state 2 means a new view shows the chase until a caller sets another state.
     */
    public int state = 2;

    public SignalBars(Context context, AttributeSet attrs) {
        super(context, attrs);
        density = context.getResources().getDisplayMetrics().density;
    }

    @Override public final void onMeasure(int widthSpec, int heightSpec) {
        // The size is fixed at 18 x 13 dp whatever the specs say: four 3 dp bars plus three 2 dp
        // gaps make exactly 18 dp.
        setMeasuredDimension(Math.round(18 * density), Math.round(13 * density));
    }

    @Override public final void onDraw(Canvas canvas) {
        float barWidth = 3 * density;
        float gap = 2 * density;
        float bottom = getHeight();
        int idle = getContext().getColor(R.color.divider);
        int pending = getContext().getColor(R.color.muted);
        // lit is the error color in state 4, the accent color at level 3 or more, and the seal
        // color otherwise.
        int lit = state == 4 ? getContext().getColor(R.color.error)
                : level >= 3 ? getContext().getColor(R.color.accent)
                : getContext().getColor(R.color.seal);
        // the chase only runs while system animations are enabled
        boolean chase = state == 2
                && Settings.Global.getFloat(getContext().getContentResolver(),
                        Settings.Global.ANIMATOR_DURATION_SCALE, 1f) > 0;
        // Within the 1600 ms cycle each bar is pending for 320 ms, offset by 200 ms per bar; at
        // phase 250 bars 0 (250) and 1 (50) are pending, while bar 2 gives (250-400+1600)%1600 =
        // 1450 and stays idle.
        long chasePhase = SystemClock.uptimeMillis() % 1600;
        for (int i = 0; i < 4; i++) {
            float left = i * (barWidth + gap);
            // Bar i rises to (i+1)/4 of the view height, so the last bar fills the full height.
            float top = bottom - bottom * (i + 1) / 4f;
            rect.set(left, top, left + barWidth, bottom);
            paint.setColor(state == 1 ? idle
                    : state == 2
                    ? (chase && (chasePhase - i * 200 + 1600) % 1600 < 320 ? pending : idle)
                    : state == 4 ? i == 0 ? lit : idle
                    : i < level ? lit : idle);
            canvas.drawRoundRect(rect, density, density, paint);
        }
        if (chase && isShown())
            postInvalidateDelayed(50);
    }
}
