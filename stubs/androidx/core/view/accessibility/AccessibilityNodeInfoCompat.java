// Stand-in for androidx.core.view.accessibility.AccessibilityNodeInfoCompat (androidx.core, served
// only as an AAR), as far as the app uses it: the standard accessibility actions.
package androidx.core.view.accessibility;

import android.view.accessibility.AccessibilityNodeInfo.AccessibilityAction;

public class AccessibilityNodeInfoCompat {
    private AccessibilityNodeInfoCompat() {
    }

    public static class AccessibilityActionCompat {
        public static final AccessibilityActionCompat ACTION_CLICK =
                new AccessibilityActionCompat(AccessibilityAction.ACTION_CLICK);
        public static final AccessibilityActionCompat ACTION_LONG_CLICK =
                new AccessibilityActionCompat(AccessibilityAction.ACTION_LONG_CLICK);

        private final AccessibilityAction action;

        private AccessibilityActionCompat(AccessibilityAction action) {
            this.action = action;
        }

        public int getId() {
            return action.getId();
        }
    }
}
