/*
 * Acts only when a layout pass moves the view's bottom edge up. If there are messages, it posts
 * ThreadActionRunnable with code 0 to messagesView, and posting defers that runnable until after
 * the current layout.
 */
package nl.norlavo.wisp.ui;

import android.view.View;

public final class ThreadLayoutListener implements View.OnLayoutChangeListener {
    
    public final ThreadActivity activity;

    public ThreadLayoutListener(ThreadActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onLayoutChange(View view, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
        if (bottom < oldBottom) {
            ThreadActivity a = this.activity;
            if (a.messageAdapter.getItemCount() > 0) {
                a.messagesView.post(new ThreadActionRunnable(a, 0));
            }
            return;
        }
    }
}
