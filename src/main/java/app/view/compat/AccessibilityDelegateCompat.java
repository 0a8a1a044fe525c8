/*
 * Routes a view's accessibility callbacks through a wrapped platform View.AccessibilityDelegate
 * and adds custom action handling on top. Most methods pass straight to the delegate, and
 * getAccessibilityNodeProvider wraps any provider the delegate returns. performAccessibilityAction
 * tries three handlers in order: first the actions stored on the host view under a tag, then the
 * delegate, and last a clickable-span path driven by a second tag and the action arguments.
 */
package app.view.compat;

import android.os.Bundle;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.util.Log;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityNodeProvider;

import java.lang.ref.WeakReference;
import java.util.Collections;
import java.util.List;

import accessibility.AccessibilityActionCompat;
import accessibility.AccessibilityNodeInfoCompat;
import accessibility.ViewCommand;
import nl.norlavo.wisp.R;
import support.AccessibilityNodeProviderCompat;

public class AccessibilityDelegateCompat {

    /**
     * A shared platform delegate used by the no-argument constructor, so a plain instance gets the
     * platform's default behaviour for every forwarded call.
     */
    public static final View.AccessibilityDelegate DEFAULT_DELEGATE = new View.AccessibilityDelegate();

    public final View.AccessibilityDelegate delegate;

    /**
     * Built from this instance in the constructor, so each compat object has its own bridge.
     */
    public final AccessibilityDelegateBridge bridge;

    public AccessibilityDelegateCompat() {
        this(DEFAULT_DELEGATE);
    }

    public AccessibilityDelegateCompat(View.AccessibilityDelegate delegate) {
        this.delegate = delegate;
        bridge = new AccessibilityDelegateBridge(this);
    }

    public boolean dispatchPopulateAccessibilityEvent(View host, AccessibilityEvent event) {
        return delegate.dispatchPopulateAccessibilityEvent(host, event);
    }

    public AccessibilityNodeProviderCompat getAccessibilityNodeProvider(View host) {
        AccessibilityNodeProvider provider = delegate.getAccessibilityNodeProvider(host);
        // Returns null when the delegate supplies no provider, rather than wrapping null.
        return provider != null ? new AccessibilityNodeProviderCompat(22, provider) : null;
    }

    public void onInitializeAccessibilityEvent(View host, AccessibilityEvent event) {
        delegate.onInitializeAccessibilityEvent(host, event);
    }

    public void onInitializeNodeInfo(View host, AccessibilityNodeInfoCompat info) {
        delegate.onInitializeAccessibilityNodeInfo(host, info.info);
    }

    public void onPopulateAccessibilityEvent(View host, AccessibilityEvent event) {
        delegate.onPopulateAccessibilityEvent(host, event);
    }

    public boolean onRequestSendAccessibilityEvent(ViewGroup host, View child, AccessibilityEvent event) {
        return delegate.onRequestSendAccessibilityEvent(host, child, event);
    }

    public boolean performAccessibilityAction(View host, int action, Bundle args) {
        List<AccessibilityActionCompat> actions = (List<AccessibilityActionCompat>) host.getTag(R.id.tag_accessibility_actions);
        // A missing tag counts as an empty list, so the loop is skipped and the delegate decides.
        if (actions == null) {
            actions = Collections.emptyList();
        }
        boolean handled = false;
        for (int i = 0; i < actions.size(); i++) {
            AccessibilityActionCompat action1 = actions.get(i);
            // Only the first action with a matching id is used. The loop breaks after it even when
            // it has no command, and handled then stays false.
            if (action1.getId() == action) {
                Class<?> argumentClass = action1.argumentClass;
                ViewCommand command = action1.command;
                if (command != null) {
                    if (argumentClass != null) {
                        try {
                            // No argument type is supported, so any created argument is rejected
                            if (argumentClass.getDeclaredConstructor().newInstance() == null) {
                                throw new NullPointerException();
                            }
                            throw new ClassCastException();
                        } catch (Exception e) {
                            // Any exception from the argument step is caught and logged here, so
                            // the command below still runs and receives only the host.
                            Log.e("A11yActionCompat",
                                    "Failed to execute command with argument class ViewCommandArgument: "
                                    .concat(argumentClass.getName()), e);
                        }
                    }
                    handled = command.perform(host);
                }
                break;
            }
        }
        // The platform delegate is tried only when no tagged command handled the action.
        if (!handled) {
            handled = delegate.performAccessibilityAction(host, action, args);
        }
        // The clickable-span path runs only for this action id, only when arguments are given, and
        // only after both earlier steps declined.
        if (!handled && action == R.id.accessibility_action_clickable_span && args != null) {
            boolean clicked = false;
            int spanId = args.getInt("ACCESSIBILITY_CLICKABLE_SPAN_ID", -1);
            SparseArray<WeakReference<ClickableSpan>> spans = (SparseArray<WeakReference<ClickableSpan>>) host.getTag(R.id.tag_accessibility_clickable_spans);
            if (spans != null) {
                // The map holds weak references, so a span that has been garbage-collected yields
                // null and the action is not handled.
                ClickableSpan span = spans.get(spanId) != null ? spans.get(spanId).get() : null;
                if (span != null) {
                    // The span is clicked only if it is still one of the ClickableSpans in the
                    // host's current accessibility text, matched with equals. Text that is not
                    // Spanned leaves clicked false. Example: id 3 maps to span s and s is still in
                    // the text, so s.onClick(host) runs and the method returns true.
                    CharSequence text = host.createAccessibilityNodeInfo().getText();
                    ClickableSpan[] candidates = text instanceof Spanned ?
                            ((Spanned) text).getSpans(0, text.length(), ClickableSpan.class) :
                            null;
                    for (int i = 0; candidates != null && i < candidates.length; i++) {
                        if (span.equals(candidates[i])) {
                            span.onClick(host);
                            clicked = true;
                            break;
                        }
                    }
                }
            }
            // handled was false at this point, so the result is simply whether a span was clicked.
            handled = clicked;
        }
        return handled;
    }

    public void sendAccessibilityEvent(View host, int eventType) {
        delegate.sendAccessibilityEvent(host, eventType);
    }

    public void sendAccessibilityEventUnchecked(View host, AccessibilityEvent event) {
        delegate.sendAccessibilityEventUnchecked(host, event);
    }
}
