// Stand-in for com.google.android.material.chip.Chip (Material Components, served only as an AAR):
// a framework CheckBox drawn as a rounded pill without the box, filled while checked. Like a
// Material action chip it is not checkable until setCheckable(true).
package com.google.android.material.chip;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.CheckBox;

/**
 * Only the text on a pill background colored from colorAccent: there is no chip icon, checked icon
 * or close icon, and no chip style attributes are read.
 */
public class Chip extends CheckBox {

    private boolean checkable;
    private boolean constructed;
    /** Set by the ChipGroup that holds this chip. */
    ChipGroup group;

    public Chip(Context context) {
        this(context, null);
    }

    public Chip(Context context, AttributeSet attrs) {
        super(context, attrs);
        float density = getResources().getDisplayMetrics().density;
        setButtonDrawable(null);
        setGravity(Gravity.CENTER);
        setMinHeight(Math.round(32 * density));
        int horizontal = Math.round(12 * density);
        setPadding(horizontal, 0, horizontal, 0);
        int accent = themeColor(context, android.R.attr.colorAccent);
        GradientDrawable on = pill(density);
        on.setColor((accent & 0x00FFFFFF) | 0x40000000);
        on.setStroke(Math.round(density), accent);
        GradientDrawable off = pill(density);
        off.setColor(0);
        off.setStroke(Math.round(density), 0x61000000);
        StateListDrawable background = new StateListDrawable();
        background.addState(new int[] {android.R.attr.state_checked}, on);
        background.addState(new int[0], off);
        setBackground(background);
        constructed = true;
    }

    private static GradientDrawable pill(float density) {
        GradientDrawable shape = new GradientDrawable();
        shape.setCornerRadius(16 * density);
        return shape;
    }

    private static int themeColor(Context context, int attr) {
        TypedValue value = new TypedValue();
        if (context.getTheme().resolveAttribute(attr, value, true)
                && value.type >= TypedValue.TYPE_FIRST_COLOR_INT
                && value.type <= TypedValue.TYPE_LAST_COLOR_INT) {
            return value.data;
        }
        TypedArray a = context.obtainStyledAttributes(new int[] {attr});
        int color = a.getColor(0, 0xFF6200EE);
        a.recycle();
        return color;
    }

    public void setCheckable(boolean checkable) {
        this.checkable = checkable;
        if (!checkable) {
            setChecked(false);
        }
    }

    public boolean isCheckable() {
        return checkable;
    }

    @Override
    public void setChecked(boolean checked) {
        // While the CheckBox constructor runs, the XML state is taken as it is.
        if (constructed && checked && !checkable) {
            return;
        }
        boolean changed = checked != isChecked();
        super.setChecked(checked);
        if (changed && group != null) {
            group.onChipChecked(this, checked);
        }
    }

    @Override
    public void toggle() {
        if (checkable) {
            super.toggle();
        }
    }
}
