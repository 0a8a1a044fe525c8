/*
 * Builds and shows the attachment picker for one chat thread when its view is clicked. Each click
 * creates a fresh DialogBuilder titled with the contact name and detail, then adds one item per
 * attachment kind, each with an icon, a label, a cost hint and the runnable that handles it, and
 * finally shows the dialog. Drawing, secret and list items are added on every click. The voice
 * item depends on a SmsFacade check made at click time, while the game and song items depend on
 * flags fixed at construction.
 */
package nl.norlavo.wisp.ui;

import android.view.View;
import android.widget.LinearLayout;

import app.features.SmsFacade;
import nl.norlavo.wisp.R;

public final class AttachMenuClickListener implements View.OnClickListener {

    public final CombinedChatActivity activity;
    public final String threadId;
    public final String contactName;
    public final String detail;
    public final boolean gameEnabled;
    public final boolean songEnabled;

    public AttachMenuClickListener(CombinedChatActivity combinedChatActivity, String threadId, String contactName, String detail, boolean gameEnabled, boolean songEnabled) {
        this.activity = combinedChatActivity;
        this.threadId = threadId;
        this.contactName = contactName;
        this.detail = detail;
        this.gameEnabled = gameEnabled;
        this.songEnabled = songEnabled;
    }

    @Override
    public final void onClick(View view) {
        CombinedChatActivity activity = this.activity;
        // One callbacks object is shared by the secret and game items, so both report back through
        // the same instance.
        CombinedChatCallbacks callbacks = new CombinedChatCallbacks(activity);
        String title = activity.getString(R.string.combined_attach_title, this.contactName, this.detail);
        DialogBuilder activityHost = new DialogBuilder(activity, title);
        activityHost.addItem(R.drawable.ic_pen, activity.getString(R.string.attach_drawing), activity.getString(R.string.attach_drawing_cost), new CombinedChatRunnable(activity, this.threadId, 2));
        // This is checked on each click rather than stored, so a change to the voice notes setting
        // takes effect the next time the menu opens.
        if (SmsFacade.isVoiceNotesEnabled(activity)) {
            activityHost.addItem(R.drawable.ic_mic, activity.getString(R.string.attach_voice), activity.getString(R.string.attach_voice_cost), new CombinedChatRunnable(activity, this.threadId, 3));
        }
        activityHost.addItem(R.drawable.ic_key, activity.getString(R.string.attach_secret), activity.getString(R.string.attach_secret_cost), new androidx.emoji2.text.l_2(activity, this.threadId, callbacks, 23));
        activityHost.addItem(R.drawable.ic_list, activity.getString(R.string.attach_list), activity.getString(R.string.attach_list_cost), new androidx.emoji2.text.l_2(activity, this.threadId, this.contactName, 24));
        if (this.gameEnabled) {
            activityHost.addItem(R.drawable.ic_game, activity.getString(R.string.attach_game), activity.getString(R.string.attach_game_cost), new ChatMessagesTask(activity, this.threadId, callbacks, this.contactName, 0));
        }
        if (this.songEnabled) {
            activityHost.addItem(R.drawable.ic_music, activity.getString(R.string.attach_song), activity.getString(R.string.attach_song_cost), new CombinedChatRunnable(activity, this.threadId, 4));
        }
        // Nothing is shown until every item is added; the dialog is reached through the builder's
        // dialog field.
        activityHost.dialog.show();
    }
}
