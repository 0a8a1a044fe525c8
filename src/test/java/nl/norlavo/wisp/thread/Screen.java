package nl.norlavo.wisp.thread;

import static org.junit.Assert.fail;

import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import nl.norlavo.wisp.R;
import nl.norlavo.wisp.main.Ui;
import nl.norlavo.wisp.host.Host;
import nl.norlavo.wisp.host.Screens;
import nl.norlavo.wisp.ui.ThreadActivity;

import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/** What a person sees and taps on the thread screens: texts of a view tree, views by their text. */
final class Screen {
    private Screen() {
    }

    /** Opens the thread of an address as the list does and waits until its history is shown. */
    static ActivityController<ThreadActivity> open(Application app, String address) {
        return open(ThreadActivity.createIntent(app, address));
    }

    static ActivityController<ThreadActivity> open(Intent intent) {
        ActivityController<ThreadActivity> controller = start(ThreadActivity.class, intent);
        ThreadActivity thread = controller.get();
        Host.until(() -> thread.conversation != null);
        return controller;
    }

    /** Starts an activity as the OS does; Screens.close() ends it after the test. */
    static <T extends android.app.Activity> ActivityController<T> start(Class<T> type, Intent intent) {
        if (!Screens.anyOpen()) {
            Phones.fresh(org.robolectric.RuntimeEnvironment.getApplication());
        }
        return Screens.start(type, intent);
    }

    /** Ends the screens a test left open, and takes the texts they sent. */
    static void close() {
        Screens.close();
        Phones.takeSent();
    }

    /** The shown texts of a view tree, in layout order. */
    static List<String> texts(View view) {
        return Ui.texts(view);
    }

    static List<String> texts(android.app.Activity activity) {
        return texts(activity.getWindow().getDecorView());
    }

    /** The shown TextView whose text contains the given one, or null. */
    static TextView find(View view, String text) {
        if (view.getVisibility() != View.VISIBLE) {
            return null;
        }
        if (view instanceof TextView t && t.getText().toString().contains(text)) {
            return t;
        }
        if (view instanceof ViewGroup group) {
            for (int i = 0; i < group.getChildCount(); i++) {
                TextView found = find(group.getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** The shown view whose content description holds the given text (a card drawn, not written), or null. */
    static View described(View view, String text) {
        if (view.getVisibility() != View.VISIBLE) {
            return null;
        }
        if (view.getContentDescription() != null && view.getContentDescription().toString().contains(text)) {
            return view;
        }
        if (view instanceof ViewGroup group) {
            for (int i = 0; i < group.getChildCount(); i++) {
                View found = described(group.getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    static View need(View root, String text) {
        View view = find(root, text);
        if (view == null) {
            fail("no \"" + text + "\" in " + texts(root));
        }
        return view;
    }

    /** Taps the nearest clickable view that holds the given text, as a finger would. */
    static void tap(View root, String text) {
        View view = need(root, text);
        while (!view.isClickable() && view.getParent() instanceof View parent) {
            view = parent;
        }
        view.performClick();
    }

    /** Holds a finger on the nearest long-clickable view that holds the given text. */
    static void hold(View root, String text) {
        View view = need(root, text);
        while (!view.isLongClickable() && view.getParent() instanceof View parent) {
            view = parent;
        }
        view.performLongClick();
    }

    /** The content of the popup window shown last (the menu of a message). */
    static View popup() {
        android.widget.PopupWindow popup = org.robolectric.Shadows.shadowOf(
                org.robolectric.RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        if (popup == null || !popup.isShowing()) {
            fail("no popup is showing");
        }
        return popup.getContentView();
    }

    /** Picks the item of the popup menu shown last whose title holds the text. */
    static void menu(String title) {
        android.widget.PopupMenu menu = org.robolectric.shadows.ShadowPopupMenu.getLatestPopupMenu();
        android.view.Menu items = menu.getMenu();
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < items.size(); i++) {
            android.view.MenuItem item = items.getItem(i);
            titles.add(String.valueOf(item.getTitle()));
            if (String.valueOf(item.getTitle()).contains(title)) {
                org.robolectric.Shadows.shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(item);
                return;
            }
        }
        fail("no \"" + title + "\" in " + titles);
    }

    /** Taps a button of the dialog shown last: DialogInterface.BUTTON_POSITIVE, _NEGATIVE or _NEUTRAL. */
    static void button(int which) {
        Host.until(() -> true);
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog instanceof androidx.appcompat.app.AlertDialog alert) {
            alert.getButton(which).performClick();
        } else if (dialog instanceof android.app.AlertDialog alert) {
            alert.getButton(which).performClick();
        } else {
            fail("no alert dialog is showing: " + dialog);
        }
    }

    /** Picks the item of the list dialog shown last whose text holds the given one. */
    static void item(String text) {
        Host.until(() -> true);
        Dialog dialog = ShadowDialog.getLatestDialog();
        android.widget.ListView list = dialog instanceof androidx.appcompat.app.AlertDialog alert
                ? alert.getListView() : ((android.app.AlertDialog) dialog).getListView();
        List<String> items = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            String item = String.valueOf(list.getAdapter().getItem(i));
            items.add(item);
            if (item.contains(text)) {
                list.performItemClick(null, i, i);
                return;
            }
        }
        fail("no \"" + text + "\" in " + items);
    }

    /** Waits until the dialog shown last holds the text; returns its content. */
    static View dialogShows(String text) {
        try {
            Host.until(() -> {
                Dialog d = ShadowDialog.getLatestDialog();
                return d != null && d.isShowing() && find(d.getWindow().getDecorView(), text) != null;
            });
        } catch (AssertionError e) {
            Dialog d = ShadowDialog.getLatestDialog();
            throw new AssertionError("no dialog with \"" + text + "\": "
                    + (d == null ? "none" : texts(d.getWindow().getDecorView())), e);
        }
        return dialog();
    }

    /** The window content of the dialog shown last. */
    static View dialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog == null || !dialog.isShowing()) {
            fail("no dialog is showing");
        }
        return dialog.getWindow().getDecorView();
    }

    /** Puts a text in the phone's SMS store: type 1 received, 2 sent, 5 failed; returns its row. */
    static android.net.Uri sms(Application app, String address, int type, long date, String body) {
        android.content.ContentValues values = new android.content.ContentValues();
        values.put(android.provider.Telephony.Sms.ADDRESS, address);
        values.put(android.provider.Telephony.Sms.BODY, body);
        values.put(android.provider.Telephony.Sms.DATE, date);
        values.put(android.provider.Telephony.Sms.TYPE, type);
        values.put(android.provider.Telephony.Sms.READ, type == 1 ? 0 : 1);
        values.put(android.provider.Telephony.Sms.SEEN, 1);
        return app.getContentResolver().insert(android.provider.Telephony.Sms.CONTENT_URI, values);
    }

    /** Waits until the screen shows the text. */
    static void shows(android.app.Activity activity, String text) {
        View root = activity.getWindow().getDecorView();
        try {
            Host.until(() -> find(root, text) != null);
        } catch (AssertionError e) {
            throw new AssertionError("no \"" + text + "\" in " + texts(root), e);
        }
    }

    /** Lays out the message list again, so that rows bound since show. */
    static void layout(ThreadActivity thread) {
        RecyclerView list = thread.findViewById(R.id.messages);
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 4000);
    }
}
