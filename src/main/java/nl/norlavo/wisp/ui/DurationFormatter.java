package nl.norlavo.wisp.ui;

import java.util.function.DoubleFunction;

import camera.util.AndroidUtils;

/**
 * Labels a value with a duration: the value times {@code scale} seconds, or {@code scale} seconds for a
 * negative value. A negative scale gives the bare label.
 */
public final class DurationFormatter implements DoubleFunction {

    public final int scale;

    public final String label;

    public DurationFormatter(String label, int scale) {
        this.scale = scale;
        this.label = label;
    }

    @Override
    public final Object apply(double value) {
        final int style = scale;
        final String label = DurationFormatter.this.label;
        if (style < 0) {
            return label;
        } else {
            // With scale 30 and value 2.5: round(75) × 1000 = 75000 ms. A negative value gives 30
            // × 1000 = 30000 ms.
            final long ms = (value >= 0 ? Math.round(value * style) : style) * 1000L;
            return new StringBuilder(label).append(" · ").append(AndroidUtils.formatDuration(ms)).toString();
        }
    }
}
