// Stand-in for com.google.android.material.button.MaterialButtonToggleGroup (Material Components,
// served only as an AAR): a horizontal LinearLayout whose MaterialButton children become checkable,
// with single selection and required selection as options. The options come from the app attributes
// singleSelection, selectionRequired and checkedButton when the app's resources declare them, or
// from the setters.
package com.google.android.material.button;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.List;

/**
 * The library reshapes the children's corners so they join, while here the buttons keep their own
 * shapes.
 */
public class MaterialButtonToggleGroup extends LinearLayout {

    /** Told for each button whose checked state changes. */
    public interface OnButtonCheckedListener {
        void onButtonChecked(MaterialButtonToggleGroup group, int checkedId, boolean isChecked);
    }

    private final ArrayList<OnButtonCheckedListener> listeners = new ArrayList<>();
    private final MaterialButton.OnCheckedChangeListener childListener = this::onChildChecked;
    private boolean singleSelection;
    private boolean selectionRequired;
    private int initialChecked = View.NO_ID;
    /** Set while the group changes its own children, so their callbacks are not handled twice. */
    private boolean updating;

    public MaterialButtonToggleGroup(Context context) {
        this(context, null);
    }

    public MaterialButtonToggleGroup(Context context, AttributeSet attrs) {
        super(context, attrs);
        singleSelection = appBoolean(context, attrs, "singleSelection", false);
        selectionRequired = appBoolean(context, attrs, "selectionRequired", false);
        int checkedAttr = appAttr(context, "checkedButton");
        if (attrs != null && checkedAttr != 0) {
            TypedArray a = context.obtainStyledAttributes(attrs, new int[] {checkedAttr});
            initialChecked = a.getResourceId(0, View.NO_ID);
            a.recycle();
        }
    }

    /**
     * The library declares these attributes itself; here a name the app's resources lack gives 0,
     * and the option keeps its default.
     */
    static int appAttr(Context context, String name) {
        return context.getResources().getIdentifier(name, "attr", context.getPackageName());
    }

    static boolean appBoolean(Context context, AttributeSet attrs, String name, boolean fallback) {
        int attr = appAttr(context, name);
        if (attrs == null || attr == 0) {
            return fallback;
        }
        TypedArray a = context.obtainStyledAttributes(attrs, new int[] {attr});
        try {
            return a.getBoolean(0, fallback);
        } finally {
            a.recycle();
        }
    }

    @Override
    public void addView(View child, int index, ViewGroup.LayoutParams params) {
        super.addView(child, index, params);
        // Other children are added and left alone, where the library logs an error and does not
        // add them.
        if (!(child instanceof MaterialButton)) {
            return;
        }
        MaterialButton button = (MaterialButton) child;
        if (button.getId() == View.NO_ID) {
            button.setId(View.generateViewId());
        }
        button.setCheckable(true);
        button.addOnCheckedChangeListener(childListener);
        if (button.getId() == initialChecked) {
            button.setChecked(true);
        } else if (button.isChecked()) {
            onChildChecked(button, true);
        }
    }

    @Override
    public void onViewRemoved(View child) {
        super.onViewRemoved(child);
        if (child instanceof MaterialButton) {
            ((MaterialButton) child).removeOnCheckedChangeListener(childListener);
        }
    }

    private void onChildChecked(MaterialButton button, boolean isChecked) {
        if (updating) {
            return;
        }
        if (!isChecked && selectionRequired && getCheckedButtonIds().isEmpty()) {
            // The last checked button stays checked.
            updating = true;
            button.setChecked(true);
            updating = false;
            return;
        }
        ArrayList<Integer> unchecked = new ArrayList<>();
        if (isChecked && singleSelection) {
            updating = true;
            for (int i = 0; i < getChildCount(); i++) {
                View child = getChildAt(i);
                if (child != button && child instanceof MaterialButton
                        && ((MaterialButton) child).isChecked()) {
                    ((MaterialButton) child).setChecked(false);
                    unchecked.add(child.getId());
                }
            }
            updating = false;
        }
        for (int id : unchecked) {
            dispatch(id, false);
        }
        dispatch(button.getId(), isChecked);
    }

    private void dispatch(int id, boolean isChecked) {
        for (OnButtonCheckedListener listener : new ArrayList<>(listeners)) {
            listener.onButtonChecked(this, id, isChecked);
        }
    }

    public void addOnButtonCheckedListener(OnButtonCheckedListener listener) {
        listeners.add(listener);
    }

    public void removeOnButtonCheckedListener(OnButtonCheckedListener listener) {
        listeners.remove(listener);
    }

    public void clearOnButtonCheckedListeners() {
        listeners.clear();
    }

    public void check(int id) {
        View child = findViewById(id);
        if (child instanceof MaterialButton) {
            ((MaterialButton) child).setChecked(true);
        }
    }

    public void uncheck(int id) {
        View child = findViewById(id);
        if (child instanceof MaterialButton) {
            ((MaterialButton) child).setChecked(false);
        }
    }

    public void clearChecked() {
        boolean required = selectionRequired;
        selectionRequired = false;
        for (int id : getCheckedButtonIds()) {
            uncheck(id);
        }
        selectionRequired = required;
    }

    /** The checked button's id (the first one when several are checked), or View.NO_ID. */
    public int getCheckedButtonId() {
        // The library returns View.NO_ID whenever single selection is off, but this stub still
        // returns the first checked id.
        List<Integer> ids = getCheckedButtonIds();
        return ids.isEmpty() ? View.NO_ID : ids.get(0);
    }

    public List<Integer> getCheckedButtonIds() {
        ArrayList<Integer> ids = new ArrayList<>();
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child instanceof MaterialButton && ((MaterialButton) child).isChecked()) {
                ids.add(child.getId());
            }
        }
        return ids;
    }

    public void setSingleSelection(boolean singleSelection) {
        this.singleSelection = singleSelection;
        if (singleSelection) {
            // Keeps only the first checked button.
            List<Integer> ids = getCheckedButtonIds();
            for (int i = 1; i < ids.size(); i++) {
                uncheck(ids.get(i));
            }
        }
    }

    public boolean isSingleSelection() {
        return singleSelection;
    }

    public void setSelectionRequired(boolean selectionRequired) {
        this.selectionRequired = selectionRequired;
    }

    public boolean isSelectionRequired() {
        return selectionRequired;
    }
}
