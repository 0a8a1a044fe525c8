// Stand-in for com.google.android.material.slider.Slider (Material Components, served only as an
// AAR): a framework SeekBar that works in float values between valueFrom and valueTo, in steps of
// stepSize (0 for a smooth slider). The range and value come from android:valueFrom / android:valueTo /
// android:stepSize / android:value, or from the app attributes of the same names when the app's resources declare
// them, or from the setters. Values outside the range are clamped into it.
package com.google.android.material.slider;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.SeekBar;

import java.util.ArrayList;

public class Slider extends SeekBar {

    /** Told of every value change, with whether the user's touch made it. */
    public interface OnChangeListener {
        void onValueChange(Slider slider, float value, boolean fromUser);
    }

    /** Told when the user starts and stops dragging the thumb. */
    public interface OnSliderTouchListener {
        void onStartTrackingTouch(Slider slider);

        void onStopTrackingTouch(Slider slider);
    }

    /** Positions of a smooth slider. */
    private static final int SMOOTH_STEPS = 1000;

    private final ArrayList<OnChangeListener> changeListeners = new ArrayList<>();
    private final ArrayList<OnSliderTouchListener> touchListeners = new ArrayList<>();
    private float valueFrom;
    private float valueTo = 1f;
    private float stepSize;
    private float value;
    /** Set while setValue moves the bar, so the exact value is kept. */
    private boolean settingValue;

    public Slider(Context context) {
        this(context, null);
    }

    public Slider(Context context, AttributeSet attrs) {
        super(context, attrs);
        valueFrom = floatAttr(context, attrs, "valueFrom", android.R.attr.valueFrom, 0f);
        valueTo = floatAttr(context, attrs, "valueTo", android.R.attr.valueTo, 1f);
        stepSize = floatAttr(context, attrs, "stepSize", android.R.attr.stepSize, 0f);
        value = floatAttr(context, attrs, "value", android.R.attr.value, valueFrom);
        super.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                if (!settingValue) {
                    value = valueFrom + progress * step();
                }
                for (OnChangeListener listener : new ArrayList<>(changeListeners)) {
                    listener.onValueChange(Slider.this, value, fromUser);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar bar) {
                for (OnSliderTouchListener listener : new ArrayList<>(touchListeners)) {
                    listener.onStartTrackingTouch(Slider.this);
                }
            }

            @Override
            public void onStopTrackingTouch(SeekBar bar) {
                for (OnSliderTouchListener listener : new ArrayList<>(touchListeners)) {
                    listener.onStopTrackingTouch(Slider.this);
                }
            }
        });
        updateRange();
    }

    private static float floatAttr(Context context, AttributeSet attrs, String appName,
            int frameworkAttr, float fallback) {
        if (attrs == null) {
            return fallback;
        }
        int appAttr = context.getResources().getIdentifier(appName, "attr",
                context.getPackageName());
        for (int attr : new int[] {appAttr, frameworkAttr}) {
            if (attr == 0) {
                continue;
            }
            TypedArray a = context.obtainStyledAttributes(attrs, new int[] {attr});
            try {
                if (a.hasValue(0)) {
                    return a.getFloat(0, fallback);
                }
            } finally {
                a.recycle();
            }
        }
        return fallback;
    }

    private float step() {
        return stepSize > 0 ? stepSize : (valueTo - valueFrom) / SMOOTH_STEPS;
    }

    private void updateRange() {
        int steps = stepSize > 0
                ? Math.max(1, Math.round((valueTo - valueFrom) / stepSize)) : SMOOTH_STEPS;
        settingValue = true;
        setMax(steps);
        settingValue = false;
        setValue(value);
    }

    public void setValue(float value) {
        float clamped = Math.max(valueFrom, Math.min(valueTo, value));
        boolean changed = clamped != this.value;
        this.value = clamped;
        int progress = valueTo > valueFrom ? Math.round((clamped - valueFrom) / step()) : 0;
        settingValue = true;
        try {
            if (getProgress() != progress) {
                setProgress(progress);
            } else if (changed) {
                // The bar does not move, but the value has changed.
                for (OnChangeListener listener : new ArrayList<>(changeListeners)) {
                    listener.onValueChange(this, this.value, false);
                }
            }
        } finally {
            settingValue = false;
        }
    }

    public float getValue() {
        return value;
    }

    public void setValueFrom(float valueFrom) {
        this.valueFrom = valueFrom;
        updateRange();
    }

    public float getValueFrom() {
        return valueFrom;
    }

    public void setValueTo(float valueTo) {
        this.valueTo = valueTo;
        updateRange();
    }

    public float getValueTo() {
        return valueTo;
    }

    public void setStepSize(float stepSize) {
        this.stepSize = stepSize;
        updateRange();
    }

    public float getStepSize() {
        return stepSize;
    }

    public void addOnChangeListener(OnChangeListener listener) {
        changeListeners.add(listener);
    }

    public void removeOnChangeListener(OnChangeListener listener) {
        changeListeners.remove(listener);
    }

    public void clearOnChangeListeners() {
        changeListeners.clear();
    }

    public void addOnSliderTouchListener(OnSliderTouchListener listener) {
        touchListeners.add(listener);
    }

    public void removeOnSliderTouchListener(OnSliderTouchListener listener) {
        touchListeners.remove(listener);
    }
}
