/*
 * Handles the intro dialog's buttons, with the mode fixed at construction. Mode 0 jumps to page 2,
 * mode 1 moves one page forward from the fragment's stored page, and any other mode records that
 * the intro was seen and closes the dialog. Each page change both smooth-scrolls the fragment's
 * RecyclerView and calls showPage. On dismiss, the host activity is notified when it implements
 * ActionCallback.
 */
package nl.norlavo.wisp.ui;

import android.content.Context;
import android.util.Log;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

public final class IntroPagerClickListener implements View.OnClickListener {
    public final int mode;

    public final IntroDialogFragment pager;
    public IntroPagerClickListener(IntroDialogFragment pager, int mode) {
        this.mode = mode;
        this.pager = pager;
    }
    @Override
    public final void onClick(View view) {
        switch (mode){
            case 0:{
                IntroDialogFragment dialogFragment = this.pager;
                RecyclerView recyclerView = dialogFragment.pager;
                // Scrolling is skipped while the RecyclerView's layout is suppressed. A missing
                // LayoutManager only logs an error, using the same message RecyclerView itself
                // logs.
                if (!recyclerView.isLayoutSuppressed()) {
                    RecyclerView.LayoutManager layoutManager = recyclerView.getLayoutManager();
                    if (layoutManager == null) {
                        Log.e("RecyclerView", "Cannot smooth scroll without a LayoutManager set. Call setLayoutManager with a non-null argument.");
                    } else {
                        layoutManager.smoothScrollToPosition(recyclerView, null, 2);
                    }
                }
                // showPage runs whether or not the RecyclerView branch ran, so the stored page
                // always follows the button.
                dialogFragment.showPage(2);
            } break;
            case 1: {
                IntroDialogFragment dialogFragment2 = this.pager;
                // The target page comes from the stored page, not from the view's scroll position.
                // For example, a stored page of 0 gives 1.
                int page = dialogFragment2.page + 1;
                RecyclerView recyclerView2 = dialogFragment2.pager;
                if (!recyclerView2.isLayoutSuppressed()) {
                    RecyclerView.LayoutManager layoutManager = recyclerView2.getLayoutManager();
                    if (layoutManager == null) {
                        Log.e("RecyclerView", "Cannot smooth scroll without a LayoutManager set. Call setLayoutManager with a non-null argument.");
                    } else {
                        layoutManager.smoothScrollToPosition(recyclerView2, null, page);
                    }
                }
                dialogFragment2.showPage(page);
            } break;
            default: {
                IntroDialogFragment dialogFragment3 = this.pager;
                // Stores seen = true in the private "intro" preferences before dismissing; apply
                // writes to disk asynchronously.
                dialogFragment3.requireContext().getApplicationContext().getSharedPreferences("intro", Context.MODE_PRIVATE).edit().putBoolean("seen", true).apply();
                dialogFragment3.dismiss();
                // The host is checked after dismiss, and the callback is skipped when the host
                // does not implement ActionCallback.
                if (dialogFragment3.getActivity() instanceof ActionCallback) {
                    ((ActionCallback)dialogFragment3.getActivity()).onDismiss();
                }
            }
            break;
        }
    }
}
