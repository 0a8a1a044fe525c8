// Stand-in for androidx.recyclerview.widget.LinearLayoutManager (androidx.recyclerview, served only
// as an AAR): lays the items out in one row or column from an anchor item (the first shown one, or
// the last one when stacking from the end), fills the view in both directions, keeps the content
// within its ends, and scrolls by moving the anchor.
package androidx.recyclerview.widget;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

public class LinearLayoutManager extends RecyclerView.LayoutManager {
    public static final int HORIZONTAL = RecyclerView.HORIZONTAL;
    public static final int VERTICAL = RecyclerView.VERTICAL;
    private static final int NO_OFFSET = Integer.MIN_VALUE;

    private int orientation;
    private boolean stackFromEnd;
    /** The anchor: an item and its distance from the start edge (or from the end edge when fromEnd). */
    private int anchorPosition = RecyclerView.NO_POSITION;
    private int anchorOffset;
    private boolean anchorFromEnd;
    private int pendingPosition = RecyclerView.NO_POSITION;
    private int pendingOffset = NO_OFFSET;

    /** An item as placed along the main axis: start and size include its margins. */
    private static final class Placed {
        final RecyclerView.ViewHolder holder;
        final int position;
        int start;
        final int size;

        Placed(RecyclerView.ViewHolder holder, int position, int start, int size) {
            this.holder = holder;
            this.position = position;
            this.start = start;
            this.size = size;
        }

        int end() {
            return start + size;
        }
    }

    public LinearLayoutManager(Context context) {
        this(context, VERTICAL, false);
    }

    public LinearLayoutManager(Context context, int orientation, boolean reverseLayout) {
        if (orientation != HORIZONTAL && orientation != VERTICAL) throw new IllegalArgumentException("invalid orientation:" + orientation);
        // Asking for reverseLayout throws here, unlike the library, which accepts it and lays the
        // items out from the end of the list.
        if (reverseLayout) throw new UnsupportedOperationException("reverseLayout is not supported");
        this.orientation = orientation;
    }

    public void setStackFromEnd(boolean stackFromEnd) {
        this.stackFromEnd = stackFromEnd;
        requestLayout();
    }

    @Override
    public boolean canScrollVertically() {
        return orientation == VERTICAL;
    }

    @Override
    public boolean canScrollHorizontally() {
        return orientation == HORIZONTAL;
    }

    @Override
    public void scrollToPosition(int position) {
        pendingPosition = position;
        pendingOffset = NO_OFFSET;
        requestLayout();
    }

    /** Shows the item at position with its start edge offset pixels from the start of the list. */
    public void scrollToPositionWithOffset(int position, int offset) {
        pendingPosition = position;
        pendingOffset = offset;
        requestLayout();
    }

    public int findFirstVisibleItemPosition() {
        List<Placed> shown = shown();
        for (Placed p : shown) if (p.end() > viewStart() && p.start < viewEnd()) return p.position;
        return RecyclerView.NO_POSITION;
    }

    // ----- geometry -----

    private boolean vertical() {
        return orientation == VERTICAL;
    }

    private int viewStart() {
        return vertical() ? recyclerView.getPaddingTop() : recyclerView.getPaddingLeft();
    }

    private int viewEnd() {
        return vertical() ? recyclerView.getHeight() - recyclerView.getPaddingBottom()
                : recyclerView.getWidth() - recyclerView.getPaddingRight();
    }

    private int startOf(View child) {
        ViewGroup.MarginLayoutParams lp = margins(child);
        return vertical() ? child.getTop() - lp.topMargin : child.getLeft() - lp.leftMargin;
    }

    private static ViewGroup.MarginLayoutParams margins(View child) {
        ViewGroup.LayoutParams lp = child.getLayoutParams();
        return lp instanceof ViewGroup.MarginLayoutParams ? (ViewGroup.MarginLayoutParams) lp
                : new ViewGroup.MarginLayoutParams(lp == null ? new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT) : lp);
    }

    /** The shown items in position order, as they are placed now. */
    private List<Placed> shown() {
        List<Placed> shown = new ArrayList<>();
        if (recyclerView == null) return shown;
        for (RecyclerView.ViewHolder holder : recyclerView.attached) {
            View child = holder.itemView;
            ViewGroup.MarginLayoutParams lp = margins(child);
            int size = vertical() ? child.getHeight() + lp.topMargin + lp.bottomMargin
                    : child.getWidth() + lp.leftMargin + lp.rightMargin;
            shown.add(new Placed(holder, holder.position, startOf(child), size));
        }
        return shown;
    }

    private static int childSpec(int parentSize, int parentMode, int padding, int childDimension, boolean scrolls) {
        int size = Math.max(0, parentSize - padding);
        if (childDimension >= 0) return View.MeasureSpec.makeMeasureSpec(childDimension, View.MeasureSpec.EXACTLY);
        if (scrolls) {
            if (childDimension == ViewGroup.LayoutParams.MATCH_PARENT && parentMode != View.MeasureSpec.UNSPECIFIED) {
                return View.MeasureSpec.makeMeasureSpec(size, parentMode);
            }
            return View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        }
        if (childDimension == ViewGroup.LayoutParams.MATCH_PARENT) {
            return View.MeasureSpec.makeMeasureSpec(size, parentMode == View.MeasureSpec.UNSPECIFIED
                    ? View.MeasureSpec.UNSPECIFIED : View.MeasureSpec.EXACTLY);
        }
        return View.MeasureSpec.makeMeasureSpec(size, parentMode == View.MeasureSpec.UNSPECIFIED
                ? View.MeasureSpec.UNSPECIFIED : View.MeasureSpec.AT_MOST);
    }

    private void measure(View child, int widthSize, int widthMode, int heightSize, int heightMode) {
        ViewGroup.MarginLayoutParams lp = margins(child);
        RecyclerView rv = recyclerView;
        int widthSpec = childSpec(widthSize, widthMode, rv.getPaddingLeft() + rv.getPaddingRight()
                + lp.leftMargin + lp.rightMargin, lp.width, !vertical());
        int heightSpec = childSpec(heightSize, heightMode, rv.getPaddingTop() + rv.getPaddingBottom()
                + lp.topMargin + lp.bottomMargin, lp.height, vertical());
        child.measure(widthSpec, heightSpec);
    }

    private Placed place(int position, List<RecyclerView.ViewHolder> scrap, int start, boolean endAt) {
        RecyclerView.ViewHolder holder = recyclerView.obtainHolder(position, scrap);
        View child = holder.itemView;
        measure(child, recyclerView.getWidth(), View.MeasureSpec.EXACTLY, recyclerView.getHeight(), View.MeasureSpec.EXACTLY);
        ViewGroup.MarginLayoutParams lp = margins(child);
        int size = vertical() ? child.getMeasuredHeight() + lp.topMargin + lp.bottomMargin
                : child.getMeasuredWidth() + lp.leftMargin + lp.rightMargin;
        return new Placed(holder, position, endAt ? start - size : start, size);
    }

    // ----- layout -----

    @Override
    int[] measureContent(int widthSpec, int heightSpec) {
        int count = getItemCount();
        int widthSize = View.MeasureSpec.getSize(widthSpec);
        int heightSize = View.MeasureSpec.getSize(heightSpec);
        int widthMode = View.MeasureSpec.getMode(widthSpec);
        int heightMode = View.MeasureSpec.getMode(heightSpec);
        int mainLimit = vertical() ? (heightMode == View.MeasureSpec.UNSPECIFIED ? Integer.MAX_VALUE : heightSize)
                : (widthMode == View.MeasureSpec.UNSPECIFIED ? Integer.MAX_VALUE : widthSize);
        List<RecyclerView.ViewHolder> scrap = new ArrayList<>(recyclerView.attached);
        int main = 0;
        int cross = 0;
        for (int position = 0; position < count && main < mainLimit; position++) {
            RecyclerView.ViewHolder holder = recyclerView.obtainHolder(position, scrap);
            View child = holder.itemView;
            measure(child, widthSize, widthMode, heightSize, heightMode);
            ViewGroup.MarginLayoutParams lp = margins(child);
            int w = child.getMeasuredWidth() + lp.leftMargin + lp.rightMargin;
            int h = child.getMeasuredHeight() + lp.topMargin + lp.bottomMargin;
            main += vertical() ? h : w;
            cross = Math.max(cross, vertical() ? w : h);
            // Measured holders that are not shown yet are kept for the layout pass.
            if (!recyclerView.attached.contains(holder)) recyclerView.recycle(holder);
        }
        return vertical() ? new int[]{cross, main} : new int[]{main, cross};
    }

    @Override
    void layoutChildren() {
        RecyclerView rv = recyclerView;
        int count = getItemCount();
        List<RecyclerView.ViewHolder> scrap = new ArrayList<>(rv.attached);
        if (count == 0) {
            rv.setPlaced(new ArrayList<>(), scrap);
            anchorPosition = RecyclerView.NO_POSITION;
            pendingPosition = RecyclerView.NO_POSITION;
            return;
        }
        int vs = viewStart();
        int ve = viewEnd();
        int oldFirst = firstShownPosition();
        int oldFirstStart = oldFirst == RecyclerView.NO_POSITION ? 0 : startOfPosition(oldFirst);

        // The anchor item and where it goes.
        int position;
        int edge;
        boolean endAt;
        if (pendingPosition != RecyclerView.NO_POSITION) {
            position = Math.max(0, Math.min(count - 1, pendingPosition));
            if (pendingOffset != NO_OFFSET) {
                edge = vs + pendingOffset;
                endAt = false;
            } else {
                // Without an offset the item is brought just into view from the side it lies on.
                View shown = findViewByPosition(position);
                boolean fits = shown != null && startOf(shown) >= vs && startOf(shown) + size(shown) <= ve;
                if (fits) {
                    edge = startOf(shown);
                    endAt = false;
                } else {
                    boolean below = oldFirst != RecyclerView.NO_POSITION && position > oldFirst;
                    edge = below ? ve : vs;
                    endAt = below;
                }
            }
        } else if (anchorPosition != RecyclerView.NO_POSITION) {
            position = Math.max(0, Math.min(count - 1, anchorPosition));
            endAt = anchorFromEnd;
            edge = anchorFromEnd ? ve - anchorOffset : vs + anchorOffset;
        } else {
            position = stackFromEnd ? count - 1 : 0;
            endAt = stackFromEnd;
            edge = stackFromEnd ? ve : vs;
        }
        pendingPosition = RecyclerView.NO_POSITION;
        pendingOffset = NO_OFFSET;

        List<Placed> placed = new ArrayList<>();
        placed.add(place(position, scrap, edge, endAt));
        fillEnd(placed, scrap, count, ve);
        fillStart(placed, scrap, vs);
        // Keep the content within its ends.
        Placed last = placed.get(placed.size() - 1);
        if (last.position == count - 1 && last.end() < ve) {
            shift(placed, ve - last.end());
            fillStart(placed, scrap, vs);
        }
        Placed first = placed.get(0);
        last = placed.get(placed.size() - 1);
        boolean fitsAll = first.position == 0 && last.position == count - 1 && last.end() - first.start <= ve - vs;
        if (first.position == 0 && first.start > vs && !(stackFromEnd && fitsAll)) {
            shift(placed, vs - first.start);
            fillEnd(placed, scrap, count, ve);
        }
        // Items wholly outside the view are not kept as children.
        List<RecyclerView.ViewHolder> holders = new ArrayList<>();
        for (Placed p : placed) {
            if (p.end() <= vs && p != placed.get(placed.size() - 1) || p.start >= ve && p != placed.get(0)) {
                scrap.add(p.holder);
            } else {
                holders.add(p.holder);
            }
        }
        if (holders.isEmpty()) {
            scrap.remove(placed.get(0).holder);
            holders.add(placed.get(0).holder);
        }
        rv.setPlaced(holders, scrap);
        for (Placed p : placed) if (holders.contains(p.holder)) layoutChild(p);

        Placed anchor = null;
        for (Placed p : placed) {
            if (!holders.contains(p.holder)) continue;
            if (stackFromEnd || anchor == null) anchor = p;
        }
        anchorPosition = anchor.position;
        anchorFromEnd = stackFromEnd;
        anchorOffset = stackFromEnd ? ve - anchor.end() : anchor.start - vs;
        int newFirst = firstShownPosition();
        if (newFirst != oldFirst || (newFirst != RecyclerView.NO_POSITION && startOfPosition(newFirst) != oldFirstStart)) {
            lastScrollChange++;
        }
    }

    private int size(View child) {
        ViewGroup.MarginLayoutParams lp = margins(child);
        return vertical() ? child.getHeight() + lp.topMargin + lp.bottomMargin : child.getWidth() + lp.leftMargin + lp.rightMargin;
    }

    private int firstShownPosition() {
        return recyclerView.attached.isEmpty() ? RecyclerView.NO_POSITION : recyclerView.attached.get(0).position;
    }

    private int startOfPosition(int position) {
        View view = findViewByPosition(position);
        return view == null ? 0 : startOf(view);
    }

    private void fillEnd(List<Placed> placed, List<RecyclerView.ViewHolder> scrap, int count, int ve) {
        Placed last = placed.get(placed.size() - 1);
        while (last.end() < ve && last.position + 1 < count) {
            last = place(last.position + 1, scrap, last.end(), false);
            placed.add(last);
        }
    }

    private void fillStart(List<Placed> placed, List<RecyclerView.ViewHolder> scrap, int vs) {
        Placed first = placed.get(0);
        while (first.start > vs && first.position > 0) {
            first = place(first.position - 1, scrap, first.start, true);
            placed.add(0, first);
        }
    }

    private static void shift(List<Placed> placed, int by) {
        for (Placed p : placed) p.start += by;
    }

    private void layoutChild(Placed p) {
        View child = p.holder.itemView;
        ViewGroup.MarginLayoutParams lp = margins(child);
        RecyclerView rv = recyclerView;
        if (vertical()) {
            int left = rv.getPaddingLeft() + lp.leftMargin;
            int top = p.start + lp.topMargin;
            child.layout(left, top, left + child.getMeasuredWidth(), top + child.getMeasuredHeight());
        } else {
            int left = p.start + lp.leftMargin;
            int top = rv.getPaddingTop() + lp.topMargin;
            child.layout(left, top, left + child.getMeasuredWidth(), top + child.getMeasuredHeight());
        }
    }

    @Override
    int scrollBy(int delta) {
        List<Placed> shown = shown();
        if (shown.isEmpty() || delta == 0) return 0;
        Placed reference = shown.get(0);
        int before = reference.start;
        anchorPosition = reference.position;
        anchorFromEnd = false;
        anchorOffset = reference.start - delta - viewStart();
        layoutChildren();
        View after = findViewByPosition(reference.position);
        if (after != null) return before - startOf(after);
        // The reference item scrolled out of view entirely; the anchor records where it went.
        return delta;
    }

    @Override
    boolean canScrollFurther(int direction) {
        List<Placed> shown = shown();
        if (shown.isEmpty()) return false;
        if (direction > 0) {
            Placed last = shown.get(shown.size() - 1);
            return last.position < getItemCount() - 1 || last.end() > viewEnd();
        }
        Placed first = shown.get(0);
        return first.position > 0 || first.start < viewStart();
    }

    @Override
    void onItemsShifted(int start, int count) {
        if (anchorPosition == RecyclerView.NO_POSITION) return;
        if (count > 0 && anchorPosition >= start) {
            anchorPosition += count;
        } else if (count < 0 && anchorPosition >= start) {
            anchorPosition = Math.max(start, anchorPosition + count);
        }
    }
}
