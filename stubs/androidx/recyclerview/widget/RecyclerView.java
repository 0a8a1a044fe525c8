// Stand-in for androidx.recyclerview.widget.RecyclerView (androidx.recyclerview, served only as an
// AAR): a ViewGroup that asks its adapter for a holder per shown item, binds it, and lets its
// LayoutManager place the holders' views; holders that scroll out are kept by view type and bound
// again for other items. Adapter notifications move, rebind or drop holders and lay out again;
// a finger drag scrolls; item touch listeners (ItemTouchHelper) and item decorations take part in
// touch handling and drawing.
package androidx.recyclerview.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class RecyclerView extends ViewGroup {
    public static final int HORIZONTAL = 0;
    public static final int VERTICAL = 1;
    public static final int NO_POSITION = -1;
    public static final int SCROLL_STATE_IDLE = 0;
    public static final int SCROLL_STATE_DRAGGING = 1;
    public static final int SCROLL_STATE_SETTLING = 2;

    private Adapter adapter;
    private LayoutManager layout;
    /** Holders whose views are children, in child order. */
    final ArrayList<ViewHolder> attached = new ArrayList<>();
    private final SparseArray<ArrayList<ViewHolder>> pool = new SparseArray<>();
    private final List<OnScrollListener> scrollListeners = new ArrayList<>();
    private final List<OnItemTouchListener> itemTouchListeners = new ArrayList<>();
    private final List<ItemDecoration> decorations = new ArrayList<>();
    private final State state = new State();
    private final int touchSlop;
    private OnItemTouchListener activeTouchListener;
    private int scrollState = SCROLL_STATE_IDLE;
    private float lastX, lastY, downX, downY;
    private boolean inLayout;
    private boolean layoutSuppressed;

    private final AdapterDataObserver observer = new AdapterDataObserver() {
        @Override
        public void onChanged() {
            for (ViewHolder holder : attached) holder.needsBind = true;
            for (int i = 0; i < pool.size(); i++) pool.valueAt(i).clear();
            requestLayout();
        }

        @Override
        public void onItemRangeChanged(int start, int count, Object payload) {
            for (ViewHolder holder : attached) {
                if (holder.position >= start && holder.position < start + count) {
                    holder.needsBind = true;
                    if (payload != null) holder.payloads.add(payload);
                    else holder.fullBind = true;
                }
            }
            requestLayout();
        }

        @Override
        public void onItemRangeInserted(int start, int count) {
            for (ViewHolder holder : attached) if (holder.position >= start) holder.position += count;
            layout.onItemsShifted(start, count);
            requestLayout();
        }

        @Override
        public void onItemRangeRemoved(int start, int count) {
            for (ViewHolder holder : attached) {
                if (holder.position >= start + count) holder.position -= count;
                else if (holder.position >= start) holder.position = NO_POSITION;
            }
            layout.onItemsShifted(start, -count);
            requestLayout();
        }

        @Override
        public void onItemRangeMoved(int from, int to, int count) {
            for (ViewHolder holder : attached) {
                int p = holder.position;
                if (p >= from && p < from + count) holder.position = to + (p - from);
                else if (from < to && p >= from + count && p < to + count) holder.position -= count;
                else if (to < from && p >= to && p < from) holder.position += count;
            }
            requestLayout();
        }
    };

    public RecyclerView(Context context) {
        this(context, null);
    }

    public RecyclerView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public RecyclerView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        setWillNotDraw(false);
    }

    public void setAdapter(Adapter adapter) {
        if (this.adapter != null) this.adapter.unregisterAdapterDataObserver(observer);
        removeAllHolders();
        for (int i = 0; i < pool.size(); i++) pool.valueAt(i).clear();
        this.adapter = adapter;
        if (adapter != null) adapter.registerAdapterDataObserver(observer);
        requestLayout();
    }

    public Adapter getAdapter() {
        return adapter;
    }

    public void setLayoutManager(LayoutManager layout) {
        if (layout == this.layout) return;
        removeAllHolders();
        if (this.layout != null) this.layout.recyclerView = null;
        this.layout = layout;
        if (layout != null) {
            if (layout.recyclerView != null) throw new IllegalArgumentException("LayoutManager is already attached to a RecyclerView");
            layout.recyclerView = this;
        }
        requestLayout();
    }

    public LayoutManager getLayoutManager() {
        return layout;
    }

    public void addOnScrollListener(OnScrollListener listener) {
        scrollListeners.add(listener);
    }

    public void addOnItemTouchListener(OnItemTouchListener listener) {
        itemTouchListeners.add(listener);
    }

    public void removeOnItemTouchListener(OnItemTouchListener listener) {
        itemTouchListeners.remove(listener);
        if (activeTouchListener == listener) activeTouchListener = null;
    }

    public void addItemDecoration(ItemDecoration decoration) {
        decorations.add(decoration);
        invalidate();
    }

    public void removeItemDecoration(ItemDecoration decoration) {
        decorations.remove(decoration);
        invalidate();
    }

    /** While suppressed, the list neither lays out nor scrolls. */
    public final void suppressLayout(boolean suppress) {
        if (suppress == layoutSuppressed) return;
        layoutSuppressed = suppress;
        if (!suppress) requestLayout();
    }

    public final boolean isLayoutSuppressed() {
        return layoutSuppressed;
    }

    public int getScrollState() {
        return scrollState;
    }

    void setScrollState(int newState) {
        if (newState == scrollState) return;
        scrollState = newState;
        for (OnScrollListener listener : new ArrayList<>(scrollListeners)) listener.onScrollStateChanged(this, newState);
    }

    public void scrollToPosition(int position) {
        if (layout == null || layoutSuppressed) return;
        layout.scrollToPosition(position);
    }

    public void smoothScrollToPosition(int position) {
        if (layout == null || layoutSuppressed) return;
        layout.smoothScrollToPosition(this, state, position);
    }

    @Override
    public void scrollBy(int x, int y) {
        scrollByInternal(x, y);
    }

    private boolean scrollByInternal(int dx, int dy) {
        if (layout == null || adapter == null || layoutSuppressed) return false;
        // Only one axis scrolls here: when the layout manager can scroll vertically it gets dy and
        // dx is dropped. The library scrolls both axes when the layout manager allows both.
        int delta = layout.canScrollVertically() ? dy : layout.canScrollHorizontally() ? dx : 0;
        if (delta == 0) return false;
        int consumed = layout.scrollBy(delta);
        invalidate();
        if (consumed != 0) {
            boolean vertical = layout.canScrollVertically();
            dispatchOnScrolled(vertical ? 0 : consumed, vertical ? consumed : 0);
        }
        return consumed != 0;
    }

    void dispatchOnScrolled(int dx, int dy) {
        onScrolled(dx, dy);
        for (OnScrollListener listener : new ArrayList<>(scrollListeners)) listener.onScrolled(this, dx, dy);
    }

    public void onScrolled(int dx, int dy) {
    }

    @Override
    public boolean canScrollVertically(int direction) {
        return layout != null && layout.canScrollVertically() && layout.canScrollFurther(direction);
    }

    @Override
    public boolean canScrollHorizontally(int direction) {
        return layout != null && layout.canScrollHorizontally() && layout.canScrollFurther(direction);
    }

    public ViewHolder getChildViewHolder(View child) {
        for (ViewHolder holder : attached) if (holder.itemView == child) return holder;
        throw new IllegalArgumentException("View " + child + " is not a direct child of " + this);
    }

    public ViewHolder findViewHolderForAdapterPosition(int position) {
        for (ViewHolder holder : attached) if (holder.position == position) return holder;
        return null;
    }

    View findChildUnder(float x, float y) {
        for (int i = getChildCount() - 1; i >= 0; i--) {
            View child = getChildAt(i);
            float left = child.getLeft() + child.getTranslationX();
            float top = child.getTop() + child.getTranslationY();
            if (x >= left && x <= left + child.getWidth() && y >= top && y <= top + child.getHeight()) return child;
        }
        return null;
    }

    // ----- holders -----

    /** The bound holder for an adapter position, reusing one already shown or a kept one. */
    ViewHolder obtainHolder(int position, List<ViewHolder> scrap) {
        ViewHolder holder = null;
        for (ViewHolder candidate : scrap) {
            if (candidate.position == position) {
                holder = candidate;
                break;
            }
        }
        int type = adapter.getItemViewType(position);
        if (holder != null && holder.itemViewType != type) {
            holder.needsBind = true;
            scrap.remove(holder);
            recycle(holder);
            holder = null;
        }
        if (holder != null) {
            scrap.remove(holder);
        } else {
            ArrayList<ViewHolder> kept = pool.get(type);
            if (kept != null && !kept.isEmpty()) {
                holder = kept.remove(kept.size() - 1);
            } else {
                holder = adapter.createViewHolder(this, type);
            }
            holder.position = position;
            holder.needsBind = true;
            holder.fullBind = true;
        }
        if (holder.needsBind) {
            List<Object> payloads = holder.fullBind ? Collections.emptyList() : new ArrayList<>(holder.payloads);
            holder.needsBind = false;
            holder.fullBind = false;
            holder.payloads.clear();
            adapter.bindViewHolder(holder, position, payloads);
        }
        return holder;
    }

    void recycle(ViewHolder holder) {
        holder.position = NO_POSITION;
        holder.payloads.clear();
        ArrayList<ViewHolder> kept = pool.get(holder.itemViewType);
        if (kept == null) pool.put(holder.itemViewType, kept = new ArrayList<>());
        if (kept.size() < 5) kept.add(holder);
    }

    private void removeAllHolders() {
        for (ViewHolder holder : attached) {
            holder.position = NO_POSITION;
            holder.owner = null;
        }
        attached.clear();
        removeAllViews();
    }

    /** Makes the placed holders, in order, the children; the rest go back to the pool. */
    void setPlaced(List<ViewHolder> placed, List<ViewHolder> scrap) {
        for (ViewHolder holder : scrap) {
            if (holder.itemView.getParent() == this) removeViewInLayout(holder.itemView);
            attached.remove(holder);
            if (adapter != null) recycle(holder);
        }
        for (ViewHolder holder : new ArrayList<>(attached)) {
            if (!placed.contains(holder)) {
                removeViewInLayout(holder.itemView);
                attached.remove(holder);
            }
        }
        for (int i = 0; i < placed.size(); i++) {
            ViewHolder holder = placed.get(i);
            holder.owner = this;
            if (holder.itemView.getParent() != this) {
                if (holder.itemView.getParent() instanceof ViewGroup) ((ViewGroup) holder.itemView.getParent()).removeView(holder.itemView);
                ViewGroup.LayoutParams lp = holder.itemView.getLayoutParams();
                addViewInLayout(holder.itemView, i, lp != null ? lp : generateDefaultLayoutParams(), true);
            } else if (indexOfChild(holder.itemView) != i) {
                removeViewInLayout(holder.itemView);
                addViewInLayout(holder.itemView, i, holder.itemView.getLayoutParams(), true);
            }
        }
        attached.clear();
        attached.addAll(placed);
    }

    // ----- measure, layout, draw -----

    @Override
    protected void onMeasure(int widthSpec, int heightSpec) {
        int width = MeasureSpec.getSize(widthSpec);
        int height = MeasureSpec.getSize(heightSpec);
        boolean exact = MeasureSpec.getMode(widthSpec) == MeasureSpec.EXACTLY
                && MeasureSpec.getMode(heightSpec) == MeasureSpec.EXACTLY;
        if (!exact && layout != null && adapter != null) {
            // Wrapping: as large as the items need, within what the parent allows.
            int[] content = layout.measureContent(widthSpec, heightSpec);
            width = resolveSize(content[0] + getPaddingLeft() + getPaddingRight(), widthSpec);
            height = resolveSize(content[1] + getPaddingTop() + getPaddingBottom(), heightSpec);
        } else if (!exact) {
            width = resolveSize(getSuggestedMinimumWidth(), widthSpec);
            height = resolveSize(getSuggestedMinimumHeight(), heightSpec);
        }
        setMeasuredDimension(width, height);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        if (inLayout || layoutSuppressed) return;
        inLayout = true;
        try {
            if (layout == null || adapter == null) {
                removeAllHolders();
                return;
            }
            int before = layout.lastScrollChange;
            layout.layoutChildren();
            if (layout.lastScrollChange != before) dispatchOnScrolled(0, 0);
        } finally {
            inLayout = false;
        }
    }

    @Override
    protected LayoutParams generateDefaultLayoutParams() {
        return new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
    }

    @Override
    public LayoutParams generateLayoutParams(AttributeSet attrs) {
        return new LayoutParams(getContext(), attrs);
    }

    @Override
    protected void onDraw(Canvas c) {
        super.onDraw(c);
        for (ItemDecoration decoration : decorations) decoration.onDraw(c, this, state);
    }

    @Override
    public void draw(Canvas c) {
        super.draw(c);
        for (ItemDecoration decoration : decorations) decoration.onDrawOver(c, this, state);
    }

    // ----- touch -----

    @Override
    public boolean onInterceptTouchEvent(MotionEvent e) {
        if (dispatchItemTouch(e, true)) return true;
        switch (e.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = lastX = e.getX();
                downY = lastY = e.getY();
                // A finger that lands during a settling scroll sets the state to idle here. The
                // library stops the scroll and moves straight to dragging.
                if (scrollState == SCROLL_STATE_SETTLING) setScrollState(SCROLL_STATE_IDLE);
                return false;
            case MotionEvent.ACTION_MOVE:
                return startsDrag(e);
            default:
                return false;
        }
    }

    private boolean startsDrag(MotionEvent e) {
        if (layout == null) return false;
        float moved = layout.canScrollVertically() ? e.getY() - downY : layout.canScrollHorizontally() ? e.getX() - downX : 0;
        if (Math.abs(moved) <= touchSlop) return false;
        setScrollState(SCROLL_STATE_DRAGGING);
        getParent().requestDisallowInterceptTouchEvent(true);
        return true;
    }

    @Override
    public boolean onTouchEvent(MotionEvent e) {
        if (dispatchItemTouch(e, false)) return true;
        switch (e.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = lastX = e.getX();
                downY = lastY = e.getY();
                return layout != null;
            case MotionEvent.ACTION_MOVE:
                if (scrollState != SCROLL_STATE_DRAGGING && !startsDrag(e)) return true;
                int dx = Math.round(lastX - e.getX());
                int dy = Math.round(lastY - e.getY());
                lastX = e.getX();
                lastY = e.getY();
                scrollByInternal(dx, dy);
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // Lifting the finger always ends in idle here, with no fling. The library measures
                // the finger's velocity and may settle into a fling.
                setScrollState(SCROLL_STATE_IDLE);
                return true;
            default:
                return true;
        }
    }

    private boolean dispatchItemTouch(MotionEvent e, boolean intercepting) {
        int action = e.getActionMasked();
        if (activeTouchListener != null) {
            if (action == MotionEvent.ACTION_DOWN) {
                activeTouchListener = null;
            } else {
                activeTouchListener.onTouchEvent(this, e);
                if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) activeTouchListener = null;
                return true;
            }
        }
        if (!intercepting && action == MotionEvent.ACTION_DOWN) return false;
        for (OnItemTouchListener listener : new ArrayList<>(itemTouchListeners)) {
            if (listener.onInterceptTouchEvent(this, e) && action != MotionEvent.ACTION_CANCEL) {
                activeTouchListener = listener;
                return true;
            }
        }
        return false;
    }

    // ----- nested types -----

    public static class LayoutParams extends MarginLayoutParams {
        public LayoutParams(int width, int height) {
            super(width, height);
        }

        public LayoutParams(Context context, AttributeSet attrs) {
            super(context, attrs);
        }
    }

    /** Shared state of a layout pass. */
    public static class State {
    }

    public abstract static class ViewHolder {
        public final View itemView;
        int position = NO_POSITION;
        int itemViewType;
        RecyclerView owner;
        boolean needsBind = true;
        boolean fullBind = true;
        final List<Object> payloads = new ArrayList<>();

        public ViewHolder(View itemView) {
            if (itemView == null) throw new IllegalArgumentException("itemView may not be null");
            this.itemView = itemView;
        }

        public final int getAdapterPosition() {
            // After notifyDataSetChanged the old position is still returned here until the holder
            // is bound again. The library gives NO_POSITION for such invalidated holders until
            // they are laid out again.
            return owner == null ? NO_POSITION : position;
        }

    }

    public abstract static class Adapter<VH extends ViewHolder> {
        private final List<AdapterDataObserver> observers = new ArrayList<>();

        public abstract VH onCreateViewHolder(ViewGroup parent, int viewType);

        public abstract void onBindViewHolder(VH holder, int position);

        public void onBindViewHolder(VH holder, int position, List<Object> payloads) {
            onBindViewHolder(holder, position);
        }

        public abstract int getItemCount();

        public int getItemViewType(int position) {
            return 0;
        }

        public final VH createViewHolder(ViewGroup parent, int viewType) {
            VH holder = onCreateViewHolder(parent, viewType);
            if (holder.itemView.getParent() != null) {
                throw new IllegalStateException("ViewHolder views must not be attached when created.");
            }
            holder.itemViewType = viewType;
            return holder;
        }

        @SuppressWarnings("unchecked")
        final void bindViewHolder(ViewHolder holder, int position, List<Object> payloads) {
            holder.position = position;
            onBindViewHolder((VH) holder, position, payloads);
        }

        public void registerAdapterDataObserver(AdapterDataObserver observer) {
            // A repeated registration is ignored here. The library's observable throws
            // IllegalStateException for an observer that is already registered.
            if (!observers.contains(observer)) observers.add(observer);
        }

        public void unregisterAdapterDataObserver(AdapterDataObserver observer) {
            // Removing an observer that was never registered does nothing here, where the library
            // throws IllegalStateException.
            observers.remove(observer);
        }

        public final void notifyDataSetChanged() {
            for (AdapterDataObserver o : new ArrayList<>(observers)) o.onChanged();
        }

        public final void notifyItemChanged(int position) {
            notifyItemRangeChanged(position, 1, null);
        }

        public final void notifyItemChanged(int position, Object payload) {
            notifyItemRangeChanged(position, 1, payload);
        }

        public final void notifyItemRangeChanged(int positionStart, int itemCount) {
            notifyItemRangeChanged(positionStart, itemCount, null);
        }

        public final void notifyItemRangeChanged(int positionStart, int itemCount, Object payload) {
            for (AdapterDataObserver o : new ArrayList<>(observers)) o.onItemRangeChanged(positionStart, itemCount, payload);
        }

        public final void notifyItemInserted(int position) {
            notifyItemRangeInserted(position, 1);
        }

        public final void notifyItemRangeInserted(int positionStart, int itemCount) {
            for (AdapterDataObserver o : new ArrayList<>(observers)) o.onItemRangeInserted(positionStart, itemCount);
        }

        public final void notifyItemRemoved(int position) {
            notifyItemRangeRemoved(position, 1);
        }

        public final void notifyItemRangeRemoved(int positionStart, int itemCount) {
            for (AdapterDataObserver o : new ArrayList<>(observers)) o.onItemRangeRemoved(positionStart, itemCount);
        }

        public final void notifyItemMoved(int fromPosition, int toPosition) {
            for (AdapterDataObserver o : new ArrayList<>(observers)) o.onItemRangeMoved(fromPosition, toPosition, 1);
        }
    }

    public abstract static class AdapterDataObserver {
        public void onChanged() {
        }

        public void onItemRangeChanged(int positionStart, int itemCount, Object payload) {
        }

        public void onItemRangeInserted(int positionStart, int itemCount) {
        }

        public void onItemRangeRemoved(int positionStart, int itemCount) {
        }

        public void onItemRangeMoved(int fromPosition, int toPosition, int itemCount) {
        }
    }

    public abstract static class OnScrollListener {
        public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
        }

        public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
        }
    }

    public interface OnItemTouchListener {
        boolean onInterceptTouchEvent(RecyclerView rv, MotionEvent e);

        void onTouchEvent(RecyclerView rv, MotionEvent e);
    }

    /**
     * Decorations only draw here. There is no getItemOffsets, so unlike the library's decorations
     * they never inset or move the items.
     */
    public abstract static class ItemDecoration {
        public void onDraw(Canvas c, RecyclerView parent, State state) {
        }

        public void onDrawOver(Canvas c, RecyclerView parent, State state) {
        }
    }

    /**
     * Places the holders' views. The RecyclerView asks it to lay out after every change and to
     * scroll by a distance.
     */
    public abstract static class LayoutManager {
        RecyclerView recyclerView;
        /** Counts the moves of the shown content that were not asked for by a scroll. */
        int lastScrollChange;

        public abstract boolean canScrollVertically();

        public abstract boolean canScrollHorizontally();

        public abstract void scrollToPosition(int position);

        /**
         * The content jumps to the position at once, and the state goes to settling, then to idle
         * on the next posted message, with no animation over frames. The library's base class does
         * not scroll at all and leaves smooth scrolling to subclasses such as LinearLayoutManager.
         */
        public void smoothScrollToPosition(RecyclerView recyclerView, State state, int position) {
            recyclerView.setScrollState(SCROLL_STATE_SETTLING);
            scrollToPosition(position);
            recyclerView.post(() -> recyclerView.setScrollState(SCROLL_STATE_IDLE));
        }

        /** Lays out the children for the current anchor and the adapter's items. */
        abstract void layoutChildren();

        /** Moves the content by delta pixels along the scrolling axis; returns the distance moved. */
        abstract int scrollBy(int delta);

        abstract boolean canScrollFurther(int direction);

        /** Width and height the items need, without padding, for the parent's measure specs. */
        abstract int[] measureContent(int widthSpec, int heightSpec);

        /** Items were inserted (count > 0) or removed (count < 0) at start. */
        void onItemsShifted(int start, int count) {
        }

        public int getItemCount() {
            return recyclerView == null || recyclerView.adapter == null ? 0 : recyclerView.adapter.getItemCount();
        }

        public View findViewByPosition(int position) {
            if (recyclerView == null) return null;
            ViewHolder holder = recyclerView.findViewHolderForAdapterPosition(position);
            return holder == null ? null : holder.itemView;
        }

        public void requestLayout() {
            if (recyclerView != null) recyclerView.requestLayout();
        }
    }
}
