// Stand-in for androidx.recyclerview.widget.ItemTouchHelper (androidx.recyclerview, served only as
// an AAR): lets the user drag items of a RecyclerView to new places and swipe them away, as its
// Callback allows. A drag starts with startDrag (from a handle's touch) and a swipe when a finger
// moves an item sideways in an allowed direction; while the finger moves, the callback draws the
// item (onChildDraw) and is asked to move it over its neighbours (onMove); on release a swipe past
// the threshold is reported with onSwiped, otherwise the item goes back and clearView ends it.
package androidx.recyclerview.widget;

import android.graphics.Canvas;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

public class ItemTouchHelper extends RecyclerView.ItemDecoration implements RecyclerView.OnItemTouchListener {
    public static final int UP = 1;
    public static final int DOWN = 1 << 1;
    public static final int LEFT = 1 << 2;
    public static final int RIGHT = 1 << 3;
    public static final int START = LEFT << 2;
    public static final int END = RIGHT << 2;
    public static final int ACTION_STATE_IDLE = 0;
    public static final int ACTION_STATE_SWIPE = 1;
    public static final int ACTION_STATE_DRAG = 2;
    private static final int DIRECTION_FLAG_COUNT = 8;

    private final Callback callback;
    private RecyclerView recyclerView;
    private int touchSlop;
    private RecyclerView.ViewHolder selected;
    private int actionState = ACTION_STATE_IDLE;
    private float initialX, initialY, dX, dY;
    private boolean active;

    public ItemTouchHelper(Callback callback) {
        this.callback = callback;
    }

    public void attachToRecyclerView(RecyclerView recyclerView) {
        if (this.recyclerView == recyclerView) return;
        if (this.recyclerView != null) {
            this.recyclerView.removeItemDecoration(this);
            this.recyclerView.removeOnItemTouchListener(this);
        }
        this.recyclerView = recyclerView;
        if (recyclerView != null) {
            touchSlop = ViewConfiguration.get(recyclerView.getContext()).getScaledTouchSlop();
            recyclerView.addItemDecoration(this);
            recyclerView.addOnItemTouchListener(this);
        }
    }

    /** Starts dragging the holder; the finger that is down now moves it. */
    public void startDrag(RecyclerView.ViewHolder holder) {
        if (!hasFlag(holder, ACTION_STATE_DRAG) || holder.itemView.getParent() != recyclerView) return;
        select(holder, ACTION_STATE_DRAG);
    }

    private boolean hasFlag(RecyclerView.ViewHolder holder, int state) {
        return directions(holder, state) != 0;
    }

    private int directions(RecyclerView.ViewHolder holder, int state) {
        int flags = (callback.getMovementFlags(recyclerView, holder) >> (state * DIRECTION_FLAG_COUNT)) & 0xFF;
        return (flags & ~(START | END)) | relative(flags);
    }

    /** START and END as LEFT and RIGHT for a left-to-right layout, the other way round otherwise. */
    private int relative(int flags) {
        boolean rtl = recyclerView.getLayoutDirection() == View.LAYOUT_DIRECTION_RTL;
        int result = 0;
        if ((flags & START) != 0) result |= rtl ? RIGHT : LEFT;
        if ((flags & END) != 0) result |= rtl ? LEFT : RIGHT;
        return result;
    }

    private void select(RecyclerView.ViewHolder holder, int state) {
        selected = holder;
        actionState = state;
        active = true;
        dX = 0;
        dY = 0;
        recyclerView.getParent().requestDisallowInterceptTouchEvent(true);
        recyclerView.invalidate();
    }

    @Override
    public boolean onInterceptTouchEvent(RecyclerView rv, MotionEvent e) {
        switch (e.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                initialX = e.getX();
                initialY = e.getY();
                return selected != null;
            case MotionEvent.ACTION_MOVE:
                if (selected != null) return true;
                return checkSwipe(e);
            default:
                return selected != null;
        }
    }

    private boolean checkSwipe(MotionEvent e) {
        if (recyclerView.getScrollState() == RecyclerView.SCROLL_STATE_DRAGGING) return false;
        float moveX = e.getX() - initialX;
        float moveY = e.getY() - initialY;
        if (Math.abs(moveX) < touchSlop && Math.abs(moveY) < touchSlop) return false;
        View child = recyclerView.findChildUnder(initialX, initialY);
        if (child == null) return false;
        RecyclerView.ViewHolder holder = recyclerView.getChildViewHolder(child);
        int swipe = directions(holder, ACTION_STATE_SWIPE);
        boolean sideways = Math.abs(moveX) > Math.abs(moveY);
        boolean allowed = sideways ? (moveX < 0 ? (swipe & LEFT) != 0 : (swipe & RIGHT) != 0)
                : (moveY < 0 ? (swipe & UP) != 0 : (swipe & DOWN) != 0);
        if (!allowed) return false;
        select(holder, ACTION_STATE_SWIPE);
        return true;
    }

    @Override
    public void onTouchEvent(RecyclerView rv, MotionEvent e) {
        if (selected == null) return;
        switch (e.getActionMasked()) {
            case MotionEvent.ACTION_MOVE:
                int allowed = directions(selected, actionState);
                dX = e.getX() - initialX;
                dY = e.getY() - initialY;
                if ((allowed & (LEFT | RIGHT)) == 0 || (dX < 0 && (allowed & LEFT) == 0) || (dX > 0 && (allowed & RIGHT) == 0)) dX = 0;
                if ((allowed & (UP | DOWN)) == 0 || (dY < 0 && (allowed & UP) == 0) || (dY > 0 && (allowed & DOWN) == 0)) dY = 0;
                if (actionState == ACTION_STATE_DRAG) moveIfNeeded();
                drawSelected(new Canvas());
                recyclerView.invalidate();
                break;
            case MotionEvent.ACTION_UP:
                release(false);
                break;
            case MotionEvent.ACTION_CANCEL:
                release(true);
                break;
            default:
                break;
        }
    }

    /** Asks the callback to swap the dragged item with the one its centre is now over. */
    private void moveIfNeeded() {
        View view = selected.itemView;
        float centerX = view.getLeft() + dX + view.getWidth() / 2f;
        float centerY = view.getTop() + dY + view.getHeight() / 2f;
        for (int i = 0; i < recyclerView.getChildCount(); i++) {
            View other = recyclerView.getChildAt(i);
            if (other == view) continue;
            if (centerX >= other.getLeft() && centerX <= other.getRight() && centerY >= other.getTop() && centerY <= other.getBottom()) {
                RecyclerView.ViewHolder target = recyclerView.getChildViewHolder(other);
                int oldLeft = view.getLeft();
                int oldTop = view.getTop();
                if (callback.onMove(recyclerView, selected, target)) {
                    // The layout moves the item; the finger offset follows so it stays under the finger.
                    recyclerView.measure(View.MeasureSpec.makeMeasureSpec(recyclerView.getWidth(), View.MeasureSpec.EXACTLY),
                            View.MeasureSpec.makeMeasureSpec(recyclerView.getHeight(), View.MeasureSpec.EXACTLY));
                    recyclerView.layout(recyclerView.getLeft(), recyclerView.getTop(), recyclerView.getRight(), recyclerView.getBottom());
                    initialX += view.getLeft() - oldLeft;
                    initialY += view.getTop() - oldTop;
                    dX -= view.getLeft() - oldLeft;
                    dY -= view.getTop() - oldTop;
                }
                return;
            }
        }
    }

    private void release(boolean cancelled) {
        RecyclerView.ViewHolder holder = selected;
        int state = actionState;
        float width = recyclerView.getWidth();
        float height = recyclerView.getHeight();
        int swipeDirection = 0;
        if (!cancelled && state == ACTION_STATE_SWIPE) {
            float threshold = callback.getSwipeThreshold(holder);
            if (dX != 0 && Math.abs(dX) >= threshold * width) swipeDirection = dX > 0 ? RIGHT : LEFT;
            else if (dY != 0 && Math.abs(dY) >= threshold * height) swipeDirection = dY > 0 ? DOWN : UP;
        }
        active = false;
        if (swipeDirection != 0) {
            // The item leaves the view in the swipe direction before the callback hears of it.
            dX = swipeDirection == RIGHT ? width : swipeDirection == LEFT ? -width : 0;
            dY = swipeDirection == DOWN ? height : swipeDirection == UP ? -height : 0;
            drawSelected(new Canvas());
            clearSelection();
            callback.onSwiped(holder, swipeDirection);
        } else {
            // Back to rest: drawn once more at offset 0 with the finger up, then cleared.
            dX = 0;
            dY = 0;
            drawSelected(new Canvas());
            clearSelection();
            callback.clearView(recyclerView, holder);
        }
        recyclerView.invalidate();
    }

    private void clearSelection() {
        selected = null;
        actionState = ACTION_STATE_IDLE;
    }

    /** Lets the callback draw the item at the finger's offset, also between frames. */
    private void drawSelected(Canvas c) {
        if (selected == null) return;
        callback.onChildDraw(c, recyclerView, selected, dX, dY, actionState, active);
    }

    @Override
    public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state) {
        drawSelected(c);
    }

    public abstract static class Callback {
        public abstract int getMovementFlags(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder);

        public abstract boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder,
                RecyclerView.ViewHolder target);

        /** The item was swiped away in direction; nothing is done unless a subclass says so. */
        public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
        }

        public float getSwipeThreshold(RecyclerView.ViewHolder viewHolder) {
            return 0.5f;
        }

        public float getSwipeEscapeVelocity(float defaultValue) {
            return defaultValue;
        }

        /** Puts the item's view back where the layout placed it. */
        public void clearView(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
            viewHolder.itemView.setTranslationX(0);
            viewHolder.itemView.setTranslationY(0);
        }

        /** Shows the item moved by the finger's offset. */
        public void onChildDraw(Canvas c, RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder,
                float dX, float dY, int actionState, boolean isCurrentlyActive) {
            viewHolder.itemView.setTranslationX(dX);
            viewHolder.itemView.setTranslationY(dY);
        }
    }
}
