// Stand-in for com.google.android.material.floatingactionbutton.ExtendedFloatingActionButton
// (Material Components, served only as an AAR): a MaterialButton that can shrink to its icon (its
// text put aside) and extend again.
package com.google.android.material.floatingactionbutton;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import com.google.android.material.button.MaterialButton;

public class ExtendedFloatingActionButton extends MaterialButton {

    private boolean extended = true;
    private CharSequence extendedText;

    public ExtendedFloatingActionButton(Context context) {
        super(context);
    }

    public ExtendedFloatingActionButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ExtendedFloatingActionButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void shrink() {
        if (extended) {
            extended = false;
            extendedText = getText();
            setText(null);
        }
    }

    public void extend() {
        if (!extended) {
            extended = true;
            setText(extendedText);
        }
    }

    public boolean isExtended() {
        return extended;
    }

    public void show() {
        setVisibility(View.VISIBLE);
    }

    public void hide() {
        setVisibility(View.GONE);
    }
}
