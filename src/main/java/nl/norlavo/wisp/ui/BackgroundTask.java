package nl.norlavo.wisp.ui;

import android.content.Context;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import app.chat.ChatMessage;
import app.features.GameHelper;
import app.features.SmsFacade;
import app.runner.SoundLink;
import app.session.SecureMessenger;
import app.session.SessionSetupTask;
import app.share.ShareDialog;
import app.synth.Song2;
import nl.norlavo.wisp.R;
import nl.norlavo.wisp.songs.SongExport;

/**
 * One Runnable for several jobs picked by kind; the five Object fields hold what that kind's
 * constructor call passed, in order:
 * 0 the combined chat's reaction to a message (activity, message, numbers, own number, reaction;
 *   an empty reaction takes ours back), on a background thread;
 * 1 the combined chat's new-game dialog (activity, chat key, receiver, games, name), on the main
 *   thread;
 * 2 a game move with the typed message in one text (game screen, context, move, message, sound
 *   link or null), on a background thread;
 * 3 the share step of a song export (music screen, cancel flag, progress dialog, file, song);
 * 5 the send-a-secret dialog's check (label field, secret field, activity, problem line, send
 *   button), run on every edit;
 * 6 the sound link's keys (controller, safety number, code, link key, context), on the main
 *   thread.
 */
public final class BackgroundTask implements Runnable {
    public final int kind;
    public final Object first;
    public final Object second;
    public final Object third;
    public final Object fourth;
    public final Object fifth;

    public BackgroundTask(Object first, Object second, Object third, Object fourth, Object fifth, int kind) {
        this.kind = kind;
        this.first = first;
        this.second = second;
        this.third = third;
        this.fourth = fourth;
        this.fifth = fifth;
    }

    @Override
    public void run() {
        switch (kind) {
            case 0: {
                CombinedChatActivity activity = (CombinedChatActivity) first;
                ChatMessage message = (ChatMessage) second;
                List numbers = (List) third;
                String reaction = (String) fifth;
                byte[] reference = WispUtils.encryptForMessage(activity, message);
                // The reaction goes to the number that has ours on this message already, else to
                // the number the chat sends to now.
                String address = activity.findLatestMatchingAddress(numbers, reference, (String) fourth);
                try {
                    SmsFacade.sendReaction(activity, address, reference, reaction);
                } catch (Exception e) {
                    android.util.Log.w("WispMessaging", "Reaction not sent: " + e.getClass().getSimpleName());
                }
                return;
            }
            case 1: {
                CombinedChatActivity activity = (CombinedChatActivity) first;
                if (activity.isDestroyed()) {
                    return;
                }
                new ShareDialog(activity, activity.backgroundExecutor, (String) second, (FunctionReceiver) third)
                        .show((String) fifth, (ArrayList) fourth);
                return;
            }
            case 2: {
                GameActivity activity = (GameActivity) first;
                Context context = (Context) second;
                String move = (String) third;
                String message = (String) fourth;
                String address = activity.address;
                SecureMessenger messenger = SmsFacade.getStore(context);
                boolean encrypted = SmsFacade.getStatus(context, address).isDeleted();
                // The move and the message go as one text item pair, the form GameActivity measured
                // the room for; only a result of 1 counts as sent.
                boolean sent = messenger.allowsSending(address)
                        && messenger.sendOrQueue(address, messenger.canonicalAddress(address),
                        SecureMessenger.encodeTextPair(move, message),
                        new SessionSetupTask(messenger, address, message, 1), (SoundLink) fifth) == 1;
                if (!sent) {
                    activity.postToMain(new ActivityTask(activity, 8));
                } else if (encrypted) {
                    GameHelper.applyGameText(context, address, move, false);
                }
                return;
            }
            case 3: {
                MusicActivity activity = (MusicActivity) first;
                AtomicBoolean cancelled = (AtomicBoolean) second;
                AlertDialog dialog = (AlertDialog) third;
                // A cancelled export was dismissed by its cancel already and is not shared.
                if (cancelled.get()) {
                    return;
                }
                dialog.dismiss();
                activity.startActivity(SongExport.shareIntent(activity, (File) fourth, ((Song2) fifth).generateName()));
                return;
            }
            case 5: {
                EditText labelField = (EditText) first;
                EditText secretField = (EditText) second;
                Context activity = (Context) third;
                TextView problem = (TextView) fourth;
                View send = (View) fifth;
                String text = secretField.getText().toString();
                // Limits are in UTF-8 bytes; the label is trimmed first. With both too long only the
                // label complaint shows.
                boolean longLabel = labelField.getText().toString().trim().getBytes(StandardCharsets.UTF_8).length > 40;
                boolean longBody = text.getBytes(StandardCharsets.UTF_8).length > 1000;
                String complaint = longLabel ? activity.getString(R.string.secret_label_too_long, 40)
                        : longBody ? activity.getString(R.string.secret_too_long, 1000) : null;
                problem.setText(complaint);
                problem.setVisibility(complaint == null ? View.GONE : View.VISIBLE);
                send.setEnabled(!text.trim().isEmpty() && complaint == null);
                return;
            }
            case 6: {
                SoundPillController controller = (SoundPillController) first;
                controller.linkKeysReady((String) second, (String) third, (byte[]) fourth);
                return;
            }
            default:
                throw new IllegalStateException("BackgroundTask kind " + kind);
        }
    }
}
