// Stand-in for com.google.android.material.bottomsheet.BottomSheetBehavior (Material Components,
// served only as an AAR): keeps the state of one bottom sheet view and moves the view to it
// (expanded: fully shown; half expanded; collapsed: its peek height shown; hidden: below its bottom
// edge), telling the callbacks.
package com.google.android.material.bottomsheet;

import android.view.View;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.WeakHashMap;

/**
 * Unlike the library class, this is a plain object rather than a CoordinatorLayout.Behavior: it
 * handles no touches, so skipCollapsed and draggable are only stored.
 */
public class BottomSheetBehavior<V extends View> {

    public static final int STATE_DRAGGING = 1;
    public static final int STATE_SETTLING = 2;
    public static final int STATE_EXPANDED = 3;
    public static final int STATE_COLLAPSED = 4;
    public static final int STATE_HIDDEN = 5;
    public static final int STATE_HALF_EXPANDED = 6;
    public static final int PEEK_HEIGHT_AUTO = -1;

    /** Told when the sheet's state changes and as it moves. */
    public abstract static class BottomSheetCallback {
        public abstract void onStateChanged(View bottomSheet, int newState);

        public abstract void onSlide(View bottomSheet, float slideOffset);
    }

    private static final WeakHashMap<View, BottomSheetBehavior<?>> BEHAVIORS = new WeakHashMap<>();

    private final ArrayList<BottomSheetCallback> callbacks = new ArrayList<>();
    private WeakReference<V> viewRef;
    private int state = STATE_COLLAPSED;
    private int peekHeight = PEEK_HEIGHT_AUTO;
    private boolean hideable;
    private boolean skipCollapsed;
    private boolean draggable = true;

    public BottomSheetBehavior() {
    }

    /** The behavior of a sheet view; each view keeps one. */
    @SuppressWarnings("unchecked")
    public static <V extends View> BottomSheetBehavior<V> from(V view) {
        // Here any view gets a behavior, while the library throws IllegalArgumentException unless
        // the view is a CoordinatorLayout child that holds one.
        synchronized (BEHAVIORS) {
            BottomSheetBehavior<V> behavior = (BottomSheetBehavior<V>) BEHAVIORS.get(view);
            if (behavior == null) {
                behavior = new BottomSheetBehavior<>();
                behavior.attach(view);
                BEHAVIORS.put(view, behavior);
            }
            return behavior;
        }
    }

    void attach(V view) {
        viewRef = new WeakReference<>(view);
        // Before the first layout the sheet has no height; its state is applied once it has one.
        view.addOnLayoutChangeListener((v, l, t, r, b, ol, ot, or, ob) -> {
            if (b - t != ob - ot) {
                place(v);
            }
        });
    }

    public void setState(int state) {
        if (state == STATE_DRAGGING || state == STATE_SETTLING) {
            throw new IllegalArgumentException("STATE_" + (state == STATE_DRAGGING
                    ? "DRAGGING" : "SETTLING") + " should not be set externally.");
        }
        if (state == STATE_HIDDEN && !hideable) {
            return;
        }
        if (state == this.state) {
            return;
        }
        this.state = state;
        V view = viewRef == null ? null : viewRef.get();
        if (view != null) {
            // The sheet moves at once, with no STATE_SETTLING, where the library animates it into
            // place.
            place(view);
            for (BottomSheetCallback callback : new ArrayList<>(callbacks)) {
                callback.onStateChanged(view, state);
            }
        }
    }

    public int getState() {
        return state;
    }

    private void place(View view) {
        int height = view.getHeight();
        int offset;
        switch (state) {
            case STATE_EXPANDED:
                offset = 0;
                break;
            case STATE_HALF_EXPANDED:
                offset = height / 2;
                break;
            case STATE_HIDDEN:
                offset = height;
                break;
            default:
                offset = Math.max(0, height - effectivePeekHeight(view));
        }
        view.setTranslationY(offset);
        // Here collapsed gives a positive slide and hidden gives 0, where the library reports 0
        // when collapsed and negative values down to -1 toward hidden.
        float slide = height == 0 ? 1f : 1f - (float) offset / height;
        for (BottomSheetCallback callback : new ArrayList<>(callbacks)) {
            callback.onSlide(view, slide);
        }
    }

    /** The automatic peek height leaves a 16:9 area of the parent above the sheet. */
    private int effectivePeekHeight(View view) {
        if (peekHeight != PEEK_HEIGHT_AUTO) {
            return peekHeight;
        }
        float density = view.getResources().getDisplayMetrics().density;
        View parent = view.getParent() instanceof View ? (View) view.getParent() : view;
        return Math.max(Math.round(64 * density),
                parent.getHeight() - parent.getWidth() * 9 / 16);
    }

    public void setPeekHeight(int peekHeight) {
        this.peekHeight = peekHeight;
        V view = viewRef == null ? null : viewRef.get();
        if (view != null && state == STATE_COLLAPSED) {
            place(view);
        }
    }

    public int getPeekHeight() {
        return peekHeight;
    }

    public void setHideable(boolean hideable) {
        this.hideable = hideable;
    }

    public boolean isHideable() {
        return hideable;
    }

    public void setSkipCollapsed(boolean skipCollapsed) {
        this.skipCollapsed = skipCollapsed;
    }

    public boolean getSkipCollapsed() {
        return skipCollapsed;
    }

    public void setDraggable(boolean draggable) {
        this.draggable = draggable;
    }

    public boolean isDraggable() {
        return draggable;
    }

    public void addBottomSheetCallback(BottomSheetCallback callback) {
        callbacks.add(callback);
    }

    public void removeBottomSheetCallback(BottomSheetCallback callback) {
        callbacks.remove(callback);
    }
}
