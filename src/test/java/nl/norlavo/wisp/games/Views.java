package nl.norlavo.wisp.games;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.List;

import nl.norlavo.wisp.main.Ui;

/** Finds what a person sees on a screen: views by their text. */
final class Views {
    private Views() {
    }

    /** The shown view whose text is exactly text, or the row holding it; null when none. */
    static View withText(View root, String text) {
        if (root.getVisibility() != View.VISIBLE) {
            return null;
        }
        // A label may carry a cost after it: "Pass · 1 text".
        if (root instanceof TextView view && (text.contentEquals(view.getText())
                || view.getText().toString().startsWith(text + " \u00b7 "))) {
            return view;
        }
        if (root instanceof ViewGroup group) {
            for (int i = 0; i < group.getChildCount(); i++) {
                View found = withText(group.getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Clicks the view with the text, or the nearest clickable parent of it. */
    static void click(View root, String text) {
        View view = withText(root, text);
        if (view == null) {
            throw new AssertionError("no \"" + text + "\" among " + texts(root));
        }
        while (!view.hasOnClickListeners() && view.getParent() instanceof View parent) {
            view = parent;
        }
        view.performClick();
    }

    /** The dialog on top. */
    static androidx.appcompat.app.AlertDialog dialog() {
        return (androidx.appcompat.app.AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog();
    }

    /** Picks the entry with this text in the list of the dialog on top. */
    static void pick(String text) {
        android.widget.ListView list = dialog().getListView();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (text.contentEquals(String.valueOf(list.getAdapter().getItem(i)))) {
                list.performItemClick(list.getAdapter().getView(i, null, list), i, list.getAdapter().getItemId(i));
                return;
            }
        }
        throw new AssertionError("no entry \"" + text + "\" in the dialog");
    }

    /** Presses a button (DialogInterface.BUTTON_...) of the dialog on top. */
    static void press(int which) {
        dialog().getButton(which).performClick();
    }

    /** Every shown text under root. */
    static List<String> texts(View root) {
        return Ui.texts(root);
    }
}
