// Stand-in for com.google.android.material.textfield.TextInputLayout (Material Components, served
// only as an AAR): a vertical LinearLayout around an EditText that passes its hint (android:hint or
// setHint) to the EditText and shows an error line under it while an error is set.
package com.google.android.material.textfield;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

public class TextInputLayout extends LinearLayout {

    private static final int ERROR_COLOR = 0xFFB3261E;

    private final TextView errorView;
    private EditText editText;
    private CharSequence hint;
    private CharSequence error;

    public TextInputLayout(Context context) {
        this(context, null);
    }

    public TextInputLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        if (attrs != null) {
            TypedArray a = context.obtainStyledAttributes(attrs, new int[] {android.R.attr.hint});
            hint = a.getText(0);
            a.recycle();
        }
        errorView = new TextView(context);
        errorView.setTextColor(ERROR_COLOR);
        errorView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
        errorView.setVisibility(GONE);
        super.addView(errorView, -1, new LayoutParams(LayoutParams.MATCH_PARENT,
                LayoutParams.WRAP_CONTENT));
    }

    @Override
    public void addView(View child, int index, ViewGroup.LayoutParams params) {
        if (child instanceof EditText && editText == null) {
            editText = (EditText) child;
            if (hint != null) {
                editText.setHint(hint);
            } else {
                hint = editText.getHint();
            }
            // The error line stays below the field.
            super.addView(child, indexOfChild(errorView), params);
            return;
        }
        super.addView(child, index, params);
    }

    public EditText getEditText() {
        return editText;
    }

    public void setHint(CharSequence hint) {
        this.hint = hint;
        if (editText != null) {
            editText.setHint(hint);
        }
    }

    public CharSequence getHint() {
        return hint;
    }

    /** Shows the error under the field; null or empty hides it. */
    public void setError(CharSequence error) {
        this.error = error == null || error.length() == 0 ? null : error;
        errorView.setText(this.error);
        errorView.setVisibility(this.error == null ? GONE : VISIBLE);
    }

    public CharSequence getError() {
        return error;
    }

    public void setErrorEnabled(boolean enabled) {
        if (!enabled) {
            setError(null);
        }
    }
}
