/*
 * Opens a conversation thread carrying shared text, or falls back to letting the user pick one.
 * Nothing happens once the activity is destroyed. With no thread id it reveals the given view, and
 * modes other than 0 also show a toast asking the user to pick. Otherwise it opens the thread with
 * the text as EXTRA_TEXT and finishes the current screen.
 */
package nl.norlavo.wisp.ui;

import android.content.Intent;
import android.view.View;
import android.widget.Toast;

import nl.norlavo.wisp.R;

public final class ShareTargetRunnable implements Runnable {
    public final int mode;
    public final NewChatActivity activity;
    public final String threadId;
    public final View view;
    public final String text;
    public ShareTargetRunnable(NewChatActivity activity, String threadId, View view, String text, int mode) {
        this.mode = mode;
        this.activity = activity;
        this.threadId = threadId;
        this.view = view;
        this.text = text;
    }

    @Override
    public void run() {
        switch (mode) {
            case 0:
                // Skips all UI work if the activity has been destroyed by the time this runs.
                if (!activity.isDestroyed()) {
                    if (threadId == null) {
                        view.setVisibility(View.VISIBLE);
                    } else {
                        activity.startActivity(ThreadActivity.createIntent(activity, threadId).putExtra(Intent.EXTRA_TEXT, text));
                        activity.finish();
                    }
                }
                break;
            default:
                if (!activity.isDestroyed()) {
                    if (threadId == null) {
                        view.setVisibility(View.VISIBLE);
                        Toast.makeText(activity, R.string.share_in_pick, Toast.LENGTH_LONG).show();
                    } else {
                        activity.startActivity(ThreadActivity.createIntent(activity, threadId).putExtra(Intent.EXTRA_TEXT, text));
                        activity.finish();
                    }
                }
        }
    }
}
