/*
 * Click listener for CombineActivity. Action 0 closes the activity; any other action queues
 * ActionRunnable with code 3 on executor2 instead of running it inside the click.
 */
package nl.norlavo.wisp.ui;

import android.view.View;

public final class CombineClickListener implements View.OnClickListener {
    
    public final int action;

    public final CombineActivity combineActivity;

    public CombineClickListener(CombineActivity combineActivity, int action) {
        this.combineActivity = combineActivity;
        this.action = action;
    }

    @Override
    public final void onClick(View view) {
        switch (action) {
            case 0:
                combineActivity.finish();
                return;
            default:
                combineActivity.executor2.execute(new ActionRunnable(3, combineActivity));
        }
    }
}
