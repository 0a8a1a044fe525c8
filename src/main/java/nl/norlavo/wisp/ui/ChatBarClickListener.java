/*
 * Handles taps in the chat screen's bar, choosing the action by the mode given at construction: 0
 * sends the typed text, 1 shares the conversation, 2 cancels a pending reply, and any other value
 * opens the contact security screen. Sending checks the text, picks a delivery route for the
 * address, then clears the input and reply state on the calling thread before handing the send
 * itself to the activity's background executor.
 */
package nl.norlavo.wisp.ui;

import android.content.Context;
import android.view.View;
import android.widget.Toast;

import java.util.List;

import app.features.ChatUtils;
import app.features.ResultSupplier;
import app.features.SmsFacade;
import app.messaging.MessageUtils;
import app.messaging.NotificationHelper;
import nl.norlavo.wisp.R;
import nl.norlavo.wisp.engine.DisguiseCodec;
import app.math.WispUtils;

public final class ChatBarClickListener implements View.OnClickListener {
    public final int mode;
    public final CombinedChatActivity activity;
    public ChatBarClickListener(CombinedChatActivity activity, int mode) {
        this.mode = mode;
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        switch (mode) {
            case 0: {
                CombinedChatActivity activity = this.activity;
                String text = activity.inputField.getText().toString().trim();
                String address = activity.ownAddress;

                // Blank or whitespace-only input, or no address, makes the tap do nothing.
                if (!text.isEmpty() && address != null) {
                    if (!WispUtils.isSmsRoleHeld(activity)) return;
                    // A missing map entry counts as unverified, because Boolean.TRUE.equals is
                    // false for null.
                    if (!Boolean.TRUE.equals(activity.verifiedMap.get(address))) {
                        activity.updateDefaultSmsState();
                        return;
                    }

                    // Pick the route: 1 readable, 2 sharing, 3 disguised, 4 plain
                    int routeMask;
                    boolean readable = false;
                    if (MessageUtils.isReadable(activity, address)) {
                        routeMask = 1;
                    } else if (NotificationHelper.isSharing(activity, address)) {
                        routeMask = 2;
                        readable = NotificationHelper.isSharingDisguised(activity, address);
                    } else if (NotificationHelper.isDisguised(activity, address)) {
                        routeMask = 3;
                    } else {
                        routeMask = 4;
                    }

                    // readable here holds the sharing-disguised flag; a sharing route counts as
                    // disguised if either that flag or the plain disguised setting is on.
                    boolean disguised = routeMask == 3 || (routeMask == 2 && (readable || NotificationHelper.isDisguised(activity, address)));
                    // Checked before the input is cleared, so text that does not fit stays in the
                    // field after the toast.
                    if (disguised && !DisguiseCodec.fits(text, SmsFacade.isCompressTexts(activity))) {
                        Toast.makeText(activity, R.string.disguise_too_long, Toast.LENGTH_LONG).show();
                        return;
                    }

                    activity.inputField.setText("");
                    String contactAddress = activity.contactAddress;
                    Context appContext = activity.getApplicationContext();
                    ResultSupplier task = new ResultSupplier(1, appContext, contactAddress);
                    ChatUtils.executor.execute(new androidx.emoji2.text.l_2(task, null, appContext, 11));
                    // The key is read before the field is set to null so the background runnable
                    // still receives it.
                    byte[] key = activity.encryptionKey;
                    // True only when a key was captured and the route is plain (4).
                    boolean allowKeyEstablishment = key != null && routeMask == 4 && Boolean.TRUE.equals(activity.verifiedMap.get(address));
                    activity.encryptionKey = null;
                    activity.findViewById(R.id.reply_bar).setVisibility(View.GONE);
                    activity.updateCostHint();
                    activity.backgroundExecutor.execute(new ChatActionRunnable(activity, routeMask, address, text, disguised, allowKeyEstablishment, key));
                }
                break;
            }
            case 1: {
                CombinedChatActivity activity = this.activity;
                List copy = activity.messages;
                String address = activity.ownAddress;

                // Sharing needs at least two messages; the activity's list itself is passed to the
                // task.
                if (copy.size() >= 2 && address != null) {
                    activity.backgroundExecutor.execute(new ShareTask(activity, copy, address, 0));
                }
                break;
            }
            case 2: {
                CombinedChatActivity activity = this.activity;
                // Same reset as after a send: drop the key, hide the reply bar, refresh the cost
                // hint.
                activity.encryptionKey = null;
                activity.findViewById(R.id.reply_bar).setVisibility(View.GONE);
                activity.updateCostHint();
                break;
            }
            default: {
                CombinedChatActivity activity = this.activity;
                String address = activity.ownAddress;

                if (address != null) {
                    activity.startActivity(ContactSecurityActivity.createIntent(activity, address));
                }
                break;
            }
        }
    }
}
