// Stand-in for com.google.android.material.sidesheet.SideSheetBehavior (Material Components, served
// only as an AAR): keeps the state of one side sheet view at the end edge and settles the view to
// it (expanded: fully shown; hidden: past the edge).
package com.google.android.material.sidesheet;

import android.view.View;

import java.lang.ref.WeakReference;
import java.util.WeakHashMap;

public class SideSheetBehavior<V extends View> {

    public static final int STATE_DRAGGING = 1;
    public static final int STATE_SETTLING = 2;
    public static final int STATE_EXPANDED = 3;
    public static final int STATE_HIDDEN = 5;

    private static final WeakHashMap<View, SideSheetBehavior<?>> BEHAVIORS = new WeakHashMap<>();

    /** The sheet view, once the behavior is attached to one. */
    public WeakReference<V> viewRef;
    private int state = STATE_HIDDEN;

    @SuppressWarnings("unchecked")
    public static <V extends View> SideSheetBehavior<V> from(V view) {
        synchronized (BEHAVIORS) {
            SideSheetBehavior<V> behavior = (SideSheetBehavior<V>) BEHAVIORS.get(view);
            if (behavior == null) {
                behavior = new SideSheetBehavior<>();
                behavior.viewRef = new WeakReference<>(view);
                BEHAVIORS.put(view, behavior);
            }
            return behavior;
        }
    }

    public void setState(int state) {
        V view = viewRef == null ? null : viewRef.get();
        if (view == null) {
            this.state = state;
        } else {
            startSettling(view, state, false);
        }
    }

    public int getState() {
        return state;
    }

    /** Moves the view to the position of the state and makes that the current state. */
    public void startSettling(View view, int state, boolean isReleasingView) {
        if (state != STATE_EXPANDED && state != STATE_HIDDEN) {
            throw new IllegalArgumentException("Invalid state for a side sheet: " + state);
        }
        boolean rtl = view.getLayoutDirection() == View.LAYOUT_DIRECTION_RTL;
        int width = view.getWidth();
        view.setTranslationX(state == STATE_EXPANDED ? 0 : rtl ? -width : width);
        this.state = state;
    }
}
