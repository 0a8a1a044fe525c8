package nl.norlavo.wisp.ui;

import android.view.View;

/**
 * The "use with care" header of the contact security screen (kind 0): a tap folds the links open
 * when they were shut and shut when they were open, and the screen keeps that choice.
 */
public final class ActionClickListener5 implements View.OnClickListener {
    public final ContactSecurityActivity activity;
    public final boolean expanded;
    public final int kind;

    public ActionClickListener5(ContactSecurityActivity activity, boolean expanded, int kind) {
        this.activity = activity;
        this.expanded = expanded;
        this.kind = kind;
    }

    @Override
    public final void onClick(View view) {
        activity.verifiedState = !expanded;
        activity.updateLinkVisibility();
    }
}
