// Stand-in for androidx.recyclerview.widget.PagerSnapHelper (androidx.recyclerview, served only as
// an AAR): once the list comes to rest, the child nearest the centre is scrolled into the centre.
package androidx.recyclerview.widget;

import android.view.View;

public class PagerSnapHelper {
    private RecyclerView recyclerView;

    private final RecyclerView.OnScrollListener settle = new RecyclerView.OnScrollListener() {
        @Override
        public void onScrollStateChanged(RecyclerView view, int newState) {
            if (newState == RecyclerView.SCROLL_STATE_IDLE) snapToCenter();
        }
    };

    public void attachToRecyclerView(RecyclerView view) {
        if (recyclerView == view) return;
        // A list attached before keeps this helper's scroll listener, unlike the library, which
        // removes its callbacks from the old list first.
        recyclerView = view;
        if (view != null) view.addOnScrollListener(settle);
    }

    /** The child whose centre lies nearest the list's centre, or null without children. */
    public View findSnapView(RecyclerView.LayoutManager layoutManager) {
        RecyclerView view = layoutManager.recyclerView;
        if (view == null) return null;
        boolean horizontal = layoutManager.canScrollHorizontally();
        int center = center(view, horizontal);
        View nearest = null;
        int best = Integer.MAX_VALUE;
        for (int i = 0; i < view.getChildCount(); i++) {
            View child = view.getChildAt(i);
            int distance = Math.abs(childCenter(child, horizontal) - center);
            if (distance < best) {
                best = distance;
                nearest = child;
            }
        }
        return nearest;
    }

    private void snapToCenter() {
        RecyclerView view = recyclerView;
        if (view == null || view.getLayoutManager() == null) return;
        RecyclerView.LayoutManager layoutManager = view.getLayoutManager();
        View snap = findSnapView(layoutManager);
        if (snap == null) return;
        boolean horizontal = layoutManager.canScrollHorizontally();
        int distance = childCenter(snap, horizontal) - center(view, horizontal);
        // The list jumps the whole distance at once, unlike the library, which smooth-scrolls to
        // the snap position.
        if (distance != 0) view.scrollBy(horizontal ? distance : 0, horizontal ? 0 : distance);
    }

    private static int center(RecyclerView view, boolean horizontal) {
        return horizontal
                ? view.getPaddingLeft() + (view.getWidth() - view.getPaddingLeft() - view.getPaddingRight()) / 2
                : view.getPaddingTop() + (view.getHeight() - view.getPaddingTop() - view.getPaddingBottom()) / 2;
    }

    private static int childCenter(View child, boolean horizontal) {
        return horizontal ? (child.getLeft() + child.getRight()) / 2 : (child.getTop() + child.getBottom()) / 2;
    }
}
