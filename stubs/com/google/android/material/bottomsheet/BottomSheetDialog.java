// Stand-in for com.google.android.material.bottomsheet.BottomSheetDialog (Material Components,
// served only as an AAR): an AppCompatDialog at the bottom of the window, full width, whose content
// sits in a sheet frame (id design_bottom_sheet) driven by a BottomSheetBehavior. Hiding the sheet
// cancels the dialog.
package com.google.android.material.bottomsheet;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;

import androidx.appcompat.app.AppCompatDialog;

public class BottomSheetDialog extends AppCompatDialog {

    private final FrameLayout sheet;
    private final BottomSheetBehavior<FrameLayout> behavior;
    private boolean dismissWithAnimation;

    public BottomSheetDialog(Context context) {
        // Theme 0 goes to AppCompatDialog as it is, while the library resolves
        // bottomSheetDialogTheme for it.
        this(context, 0);
    }

    public BottomSheetDialog(Context context, int theme) {
        super(context, theme);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        sheet = new FrameLayout(getContext());
        // The app's resources declare the sheet's id under the library's name.
        Context themed = getContext();
        int sheetId = themed.getResources().getIdentifier("design_bottom_sheet", "id",
                themed.getPackageName());
        sheet.setId(sheetId != 0 ? sheetId : View.generateViewId());
        float density = themed.getResources().getDisplayMetrics().density;
        GradientDrawable background = new GradientDrawable();
        // The top corners are a fixed 28dp and the color is colorBackground, where the library
        // takes shape and color from the theme's bottom sheet style.
        float radius = 28 * density;
        background.setCornerRadii(new float[] {radius, radius, radius, radius, 0, 0, 0, 0});
        TypedValue color = new TypedValue();
        boolean resolved = themed.getTheme()
                .resolveAttribute(android.R.attr.colorBackground, color, true);
        background.setColor(resolved ? color.data : Color.WHITE);
        sheet.setBackground(background);
        behavior = BottomSheetBehavior.from(sheet);
        behavior.setHideable(true);
        behavior.addBottomSheetCallback(new BottomSheetBehavior.BottomSheetCallback() {
            @Override
            public void onStateChanged(View bottomSheet, int newState) {
                if (newState == BottomSheetBehavior.STATE_HIDDEN) {
                    cancel();
                }
            }

            @Override
            public void onSlide(View bottomSheet, float slideOffset) {
            }
        });
        super.setContentView(sheet, new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    }

    @Override
    protected void onStart() {
        super.onStart();
        Window window = getWindow();
        if (window != null) {
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            window.setGravity(Gravity.BOTTOM);
            window.setLayout(WindowManager.LayoutParams.MATCH_PARENT,
                    WindowManager.LayoutParams.WRAP_CONTENT);
        }
        if (behavior.getState() == BottomSheetBehavior.STATE_HIDDEN) {
            behavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
        }
    }

    @Override
    public void setContentView(int layoutResId) {
        sheet.removeAllViews();
        getLayoutInflater().inflate(layoutResId, sheet, true);
    }

    @Override
    public void setContentView(View view) {
        setContentView(view, new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    }

    @Override
    public void setContentView(View view, ViewGroup.LayoutParams params) {
        sheet.removeAllViews();
        sheet.addView(view, params);
    }

    public BottomSheetBehavior<FrameLayout> getBehavior() {
        return behavior;
    }

    public void setDismissWithAnimation(boolean dismissWithAnimation) {
        // Only stored: dismissing never animates the sheet away, unlike the library when this is
        // true.
        this.dismissWithAnimation = dismissWithAnimation;
    }

    public boolean getDismissWithAnimation() {
        return dismissWithAnimation;
    }
}
