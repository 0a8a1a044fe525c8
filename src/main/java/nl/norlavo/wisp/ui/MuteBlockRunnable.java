/*
 * Runs a mute or block action for one conversation in MainActivity. Unmuting an already muted chat
 * goes straight to the activity's executor as a MuteTask. Every other path only shows a dialog and
 * leaves the work to its listener: DialogClickListener for a chosen mute length, or
 * ConfirmDialogClickListener for a confirmed block.
 */
package nl.norlavo.wisp.ui;

import android.content.Context;
import android.widget.FrameLayout;

import com.google.android.material.checkbox.MaterialCheckBox;

import app.chat.ChatInfo;
import app.core.MuteTask;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import nl.norlavo.wisp.R;

/** Mode 0 mutes or unmutes the chat, any other mode asks to block it. */
public final class MuteBlockRunnable implements Runnable {
    public final MainActivity activity;
    public final ChatInfo conversation;
    public final String name;
    public final int mode;
    public MuteBlockRunnable(MainActivity activity, ChatInfo conversation, String name, int mode) {
        this.mode = mode;
        this.activity = activity;
        this.conversation = conversation;
        this.name = name;
    }

    public final void run() {
        switch (this.mode) {
            case 0:
                MainActivity mainActivity = this.activity;
                // An already muted chat is unmuted at once with no dialog, and MuteTask receives
                // 0L as the duration.
                if (this.conversation.muted) {
                    Context applicationContext = mainActivity.getApplicationContext();
                    mainActivity.executor.execute(new MuteTask(mainActivity, applicationContext, this.conversation, 0L));
                    return;
                }
                // The durations line up with the labels by index: 3,600,000 ms is one hour,
                // 28,800,000 ms is eight hours, and Long.MAX_VALUE goes with the always label.
                long[] durations = {3600000, 28800000, Long.MAX_VALUE};
                String[] labels = {mainActivity.getString(R.string.mute_1h), mainActivity.getString(R.string.mute_8h), mainActivity.getString(R.string.mute_always)};
                MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(mainActivity);
                // The title is written straight into the builder's params and filled with the chat
                // name.
                builder.P.mTitle = mainActivity.getString(R.string.mute_title, this.name);
                builder.setItems(labels, new DialogClickListener(mainActivity, this.conversation, durations, 2));
                builder.show();
                return;
            default:
                MainActivity blockActivity = this.activity;
                Context applicationContext = blockActivity.getApplicationContext();
                // This same checkbox instance is passed to the confirm listener below, which
                // receives it along with the conversation and name.
                MaterialCheckBox materialCheckBox = new MaterialCheckBox(blockActivity, null);
                materialCheckBox.setText(R.string.block_also_delete);
                FrameLayout frameLayout = new FrameLayout(blockActivity);
                // Padding is 20dp left and right and 8dp on top; for example, at density 3 that is
                // 60 and 24 pixels.
                int round = Math.round(20.0f * blockActivity.getResources().getDisplayMetrics().density);
                frameLayout.setPadding(round, Math.round(8.0f * blockActivity.getResources().getDisplayMetrics().density), round, 0);
                frameLayout.addView(materialCheckBox);
                MaterialAlertDialogBuilder blockBuilder = new MaterialAlertDialogBuilder(blockActivity);
                ConfirmDialogClickListener blockListener = new ConfirmDialogClickListener(blockActivity, materialCheckBox, applicationContext, this.conversation, this.name);
                blockBuilder.P.mTitle = blockActivity.getString(R.string.block_title, new Object[]{this.name});
                blockBuilder.setMessage(R.string.block_body);
                blockBuilder.P.mView = frameLayout;
                // Cancel has no listener, so it only closes the dialog.
                blockBuilder.setNegativeButton(android.R.string.cancel, null);
                blockBuilder.setPositiveButton(R.string.action_block, blockListener);
                blockBuilder.show();
                return;
        }
    }
}
