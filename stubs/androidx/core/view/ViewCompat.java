// Stand-in for androidx.core.view.ViewCompat (androidx.core, served only as an AAR): the
// framework's own View calls.
package androidx.core.view;

import android.os.Bundle;
import android.view.View;
import android.view.accessibility.AccessibilityNodeInfo;

import androidx.core.view.accessibility.AccessibilityNodeInfoCompat.AccessibilityActionCompat;
import androidx.core.view.accessibility.AccessibilityViewCommand;

public class ViewCompat {
    protected ViewCompat() {
    }

    public static void setOnApplyWindowInsetsListener(View view, OnApplyWindowInsetsListener listener) {
        if (listener == null) {
            view.setOnApplyWindowInsetsListener(null);
            return;
        }
        view.setOnApplyWindowInsetsListener((v, insets) ->
                listener.onApplyWindowInsets(v, WindowInsetsCompat.toWindowInsetsCompat(insets)).toWindowInsets());
        view.requestApplyInsets();
    }

    /**
     * Gives a view's standard accessibility action another label (and, with a command, another
     * effect); with a null command the view's own handling stays.
     */
    public static void replaceAccessibilityAction(View view, AccessibilityActionCompat replacedAction,
            CharSequence label, AccessibilityViewCommand command) {
        int id = replacedAction.getId();
        // Each call sets a fresh delegate, which replaces any delegate set before and drops an
        // earlier call's replaced action; androidx keeps a list of such actions on the view.
        view.setAccessibilityDelegate(new View.AccessibilityDelegate() {
            @Override
            public void onInitializeAccessibilityNodeInfo(View host, AccessibilityNodeInfo info) {
                super.onInitializeAccessibilityNodeInfo(host, info);
                for (AccessibilityNodeInfo.AccessibilityAction action : info.getActionList()) {
                    if (action.getId() == id) info.removeAction(action);
                }
                info.addAction(new AccessibilityNodeInfo.AccessibilityAction(id, label));
            }

            @Override
            public boolean performAccessibilityAction(View host, int action, Bundle args) {
                if (action == id && command != null) return command.perform(host, args);
                return super.performAccessibilityAction(host, action, args);
            }
        });
    }
}
