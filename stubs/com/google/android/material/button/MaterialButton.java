// Stand-in for com.google.android.material.button.MaterialButton (Material Components, served only
// as an AAR): a framework Button that can also be checkable (as in a MaterialButtonToggleGroup) and
// carry an icon at its start.
package com.google.android.material.button;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.Button;
import android.widget.Checkable;

import java.util.ArrayList;

/**
 * Extends the framework Button, not AppCompatButton, and draws none of the library's shape, stroke
 * or ripple styling.
 */
public class MaterialButton extends Button implements Checkable {

    /** Told when the checked state of a checkable button changes. */
    public interface OnCheckedChangeListener {
        void onCheckedChanged(MaterialButton button, boolean isChecked);
    }

    private static final int[] CHECKED_STATE_SET = {android.R.attr.state_checked};

    private final ArrayList<OnCheckedChangeListener> checkedListeners = new ArrayList<>();
    private boolean checkable;
    private boolean checked;
    private boolean broadcasting;
    private Drawable icon;
    private ColorStateList iconTint;

    public MaterialButton(Context context) {
        super(context);
    }

    public MaterialButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MaterialButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setCheckable(boolean checkable) {
        this.checkable = checkable;
    }

    public boolean isCheckable() {
        return checkable;
    }

    @Override
    public void setChecked(boolean checked) {
        if (!checkable || !isEnabled() || this.checked == checked) {
            return;
        }
        this.checked = checked;
        refreshDrawableState();
        // A listener that changes the state again must not start a second round of callbacks.
        if (broadcasting) {
            return;
        }
        broadcasting = true;
        for (OnCheckedChangeListener listener : new ArrayList<>(checkedListeners)) {
            listener.onCheckedChanged(this, this.checked);
        }
        broadcasting = false;
    }

    @Override
    public boolean isChecked() {
        return checked;
    }

    @Override
    public void toggle() {
        setChecked(!checked);
    }

    @Override
    public boolean performClick() {
        if (checkable && isEnabled()) {
            toggle();
        }
        return super.performClick();
    }

    public void addOnCheckedChangeListener(OnCheckedChangeListener listener) {
        checkedListeners.add(listener);
    }

    public void removeOnCheckedChangeListener(OnCheckedChangeListener listener) {
        checkedListeners.remove(listener);
    }

    @Override
    protected int[] onCreateDrawableState(int extraSpace) {
        int[] state = super.onCreateDrawableState(extraSpace + 1);
        if (checked) {
            mergeDrawableStates(state, CHECKED_STATE_SET);
        }
        return state;
    }

    /** Shows the icon before the text, tinted with the icon tint if one is set. */
    public void setIcon(Drawable icon) {
        this.icon = icon;
        if (icon != null) {
            this.icon = icon.mutate();
            if (iconTint != null) {
                this.icon.setTintList(iconTint);
            }
        }
        // The icon always sits at the start at its intrinsic size, and the library's iconGravity,
        // iconSize and iconPadding have no counterpart here.
        setCompoundDrawablesRelativeWithIntrinsicBounds(this.icon, null, null, null);
    }

    public void setIconResource(int resId) {
        setIcon(resId == 0 ? null : getContext().getDrawable(resId));
    }

    public Drawable getIcon() {
        return icon;
    }

    public void setIconTint(ColorStateList tint) {
        iconTint = tint;
        if (icon != null) {
            icon.setTintList(tint);
        }
    }

    public ColorStateList getIconTint() {
        return iconTint;
    }
}
