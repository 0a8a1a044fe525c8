/*
 * Dialog button handler that hands a MultiActionRunnable for the stored contact id to the
 * activity's executor instead of doing the work in the click call.
 */
package nl.norlavo.wisp.ui;

import android.content.DialogInterface;

public final class ContactSecurityClickListener implements DialogInterface.OnClickListener {

    public final ContactSecurityActivity activity;
    public final long contactId;

    public ContactSecurityClickListener(ContactSecurityActivity activity, long contactId) {
        this.activity = activity;
        this.contactId = contactId;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        // The which argument is ignored, so any button this listener is attached to triggers the
        // same action.
        activity.executor.execute(new MultiActionRunnable(activity, contactId, 0));
    }
}
