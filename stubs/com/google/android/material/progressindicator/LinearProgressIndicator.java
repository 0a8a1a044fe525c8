// Stand-in for com.google.android.material.progressindicator.LinearProgressIndicator (Material
// Components, served only as an AAR): the framework's horizontal ProgressBar.
package com.google.android.material.progressindicator;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ProgressBar;

public class LinearProgressIndicator extends ProgressBar {

    public LinearProgressIndicator(Context context) {
        this(context, null);
    }

    public LinearProgressIndicator(Context context, AttributeSet attrs) {
        this(context, attrs, android.R.attr.progressBarStyleHorizontal);
    }

    public LinearProgressIndicator(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /** Sets the progress, leaving indeterminate mode first as the Material indicator does. */
    public void setProgressCompat(int progress, boolean animated) {
        if (isIndeterminate()) {
            setIndeterminate(false);
        }
        setProgress(progress, animated);
    }

    public void show() {
        setVisibility(View.VISIBLE);
    }

    public void hide() {
        setVisibility(View.GONE);
    }
}
