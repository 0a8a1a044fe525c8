/*
 * Keeps IntroDialogFragment's current page in step with the pager: whenever scrolling comes to
 * rest, it asks the PagerSnapHelper which child is snapped and passes that child's adapter
 * position to showPage.
 */
package nl.norlavo.wisp.ui;

import android.view.View;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import androidx.recyclerview.widget.PagerSnapHelper;
import androidx.recyclerview.widget.RecyclerView.OnScrollListener;

public final class SnapScrollListener extends OnScrollListener {
    public final PagerSnapHelper layoutHelper;
    public final IntroDialogFragment owner;

    public SnapScrollListener(IntroDialogFragment introDialogFragment, PagerSnapHelper pageSnapper) {
        this.owner = introDialogFragment;
        this.layoutHelper = pageSnapper;
    }

    @Override
    public final void onScrollStateChanged(RecyclerView recyclerView, int i) {
        View snapView;
        // State 0 is SCROLL_STATE_IDLE; dragging and settling are ignored, so showPage runs only
        // when a scroll has finished.
        if (i == 0) {
            IntroDialogFragment introDialogFragment = this.owner;
            LinearLayoutManager linearLayoutManager = introDialogFragment.layoutManager;
            // Both scroll directions call findSnapView the same way; a layout manager that scrolls
            // neither way yields no snap view, and no page is shown.
            if (linearLayoutManager.canScrollHorizontally()) {
                PagerSnapHelper pageSnapper = this.layoutHelper;
                snapView = pageSnapper.findSnapView(linearLayoutManager);
            } else if (linearLayoutManager.canScrollVertically()) {
                PagerSnapHelper pageSnapper2 = this.layoutHelper;
                snapView = pageSnapper2.findSnapView(linearLayoutManager);
            } else {
                snapView = null;
            }
            if (snapView != null) {
                // The page is named by the snapped child's adapter position, not by its index
                // among the visible children.
                introDialogFragment.showPage(recyclerView.getChildViewHolder(snapView).getAdapterPosition());
            }
        }
    }
}
