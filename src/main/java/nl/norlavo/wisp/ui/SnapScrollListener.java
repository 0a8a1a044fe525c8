package nl.norlavo.wisp.ui;

import android.view.View;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import recycler.LayoutBase;
import recycler.PageSnapper;
import recycler.ScrollCallback;

/**
 * When scrolling comes to rest, this tells the intro dialog which item sits in the centre.
 */
public final class SnapScrollListener extends ScrollCallback {
    public final PageSnapper layoutHelper;
    public final IntroDialogFragment owner;

    public SnapScrollListener(IntroDialogFragment introDialogFragment, PageSnapper pageSnapper) {
        this.owner = introDialogFragment;
        this.layoutHelper = pageSnapper;
    }

    @Override
    public final void scrollStateChanged(RecyclerView recyclerView, int i) {
        View snapView;
        // 0 is the idle scroll state, so selection changes once per settle rather than during a
        // drag or fling.
        if (i == 0) {
            IntroDialogFragment introDialogFragment = this.owner;
            LinearLayoutManager linearLayoutManager = introDialogFragment.layoutManager;
            // If neither check holds, no view is chosen.
            if (linearLayoutManager.canScrollHorizontally()) {
                PageSnapper pageSnapper = this.layoutHelper;
                snapView = PageSnapper.centerView(linearLayoutManager, pageSnapper.mainAxisHelper(linearLayoutManager));
            } else if (linearLayoutManager.canScrollVertically()) {
                PageSnapper pageSnapper2 = this.layoutHelper;
                snapView = PageSnapper.centerView(linearLayoutManager, pageSnapper2.crossAxisHelper(linearLayoutManager));
            } else {
                snapView = null;
            }
            // When no centred view is found, the current selection stays as it was.
            if (snapView != null) {
                introDialogFragment.selectPosition(LayoutBase.positionOf(snapView));
            }
        }
    }
}
