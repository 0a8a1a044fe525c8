/*
 * Waits for a Material bottom-sheet dialog to be shown, then switches the sheet view inside it to
 * the expanded state; every kind runs the same steps.
 */
package nl.norlavo.wisp.ui;

import android.content.DialogInterface;
import android.widget.FrameLayout;

import com.google.android.material.bottomsheet.BottomSheetBehavior;

import nl.norlavo.wisp.R;

/**
 * Puts the dialog's bottom sheet into state 3 (expanded) once the dialog is shown.
 */
public final class BottomSheetExpander implements DialogInterface.OnShowListener {

    /**
     * Picks a branch of onShow, but the three branches are identical, so any value gives the same
     * result.
     */
    public final int kind;

    public final com.google.android.material.bottomsheet.BottomSheetDialog dialog;

    public BottomSheetExpander(com.google.android.material.bottomsheet.BottomSheetDialog dialog, int kind) {
        this.kind = kind;
        this.dialog = dialog;
    }

    @Override
    public final void onShow(DialogInterface dialog) {
        switch (this.kind) {
        case 0: {
            // The sheet is looked up on the stored dialog rather than the DialogInterface
            // argument; if no design_bottom_sheet view exists, the null check skips the change.
            FrameLayout sheet = (FrameLayout) this.dialog.findViewById(R.id.design_bottom_sheet);
            if (sheet != null) {
                BottomSheetBehavior.from(sheet).setState(3);
            }
            return;
        }
        case 1: {
            FrameLayout sheet = (FrameLayout) this.dialog.findViewById(R.id.design_bottom_sheet);
            if (sheet != null) {
                BottomSheetBehavior.from(sheet).setState(3);
            }
            return;
        }
        default: {
            FrameLayout sheet = (FrameLayout) this.dialog.findViewById(R.id.design_bottom_sheet);
            if (sheet != null) {
                BottomSheetBehavior.from(sheet).setState(3);
            }
            return;
        }
        }
    }
}
