/*
 * Handles dialog buttons by mode, with primary and secondary carrying mode-specific arguments that
 * each case casts to the type it needs. The modes cover starting a one-hour disguise, queueing
 * background tasks, muting a chat for a chosen duration, starting a game against a picked address,
 * and confirming removal of a settings entry. Several cases use which, the index of the tapped
 * item, to index an array held in primary or secondary, so those arrays must line up with the
 * dialog's items.
 */
package nl.norlavo.wisp.ui;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.widget.Toast;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import app.chat.ChatInfo;
import app.chat.ChatMessage;
import app.core.ConversationKeys;
import app.core.MuteTask;
import app.game.GameType;
import app.game.Match;
import app.media.SingingVoice;
import app.messaging.MessageUtils;
import nl.norlavo.wisp.R;
import app.session.UiTask2;

public final class DialogClickListener implements DialogInterface.OnClickListener {
    public final int mode;
    public final Object secondary;
    public final Object primary;
    public final Activity activity;
    public DialogClickListener(Activity activity, Object primary, Object secondary, int mode) {
        this.mode = mode;
        this.activity = activity;
        this.primary = primary;
        this.secondary = secondary;
    }

    /**
     * Same fields as the first constructor; only the declared type of primary differs.
     */
    public DialogClickListener(Activity activity, Object secondary, String primary, int mode) {
        this.mode = mode;
        this.activity = activity;
        this.secondary = secondary;
        this.primary = primary;
    }

    /**
     * Always builds mode 3, with the executor in primary and the message in secondary.
     */
    public DialogClickListener(Activity activity, Executor executor, ChatMessage message) {
        this.mode = 3;
        this.primary = executor;
        this.activity = activity;
        this.secondary = message;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        switch (mode) {
            case 0: {
                Activity activity = this.activity;
                String address = (String) primary;
                Runnable runnable = (Runnable) secondary;

                // Readable is turned off first, then the disguise expiry is stored under a key
                // derived from the conversation, and the callback runs after the toast.
                MessageUtils.setReadable(activity, address, false);
                Context appContext = activity.getApplicationContext();
                String key = "disguise_until:" + ConversationKeys.keyFor(activity, address);
                // Disguise stays active for one hour
                appContext.getSharedPreferences("wisp_settings", Context.MODE_PRIVATE).edit().putLong(key, System.currentTimeMillis() + 3600000L).apply();
                Toast.makeText(activity, R.string.disguise_started, Toast.LENGTH_SHORT).show();
                runnable.run();
                break;
            }
            case 1: {
                Activity activity = this.activity;
                Executor executor = (ExecutorService) secondary;
                String address = (String) primary;

                Context appContext = activity.getApplicationContext();
                executor.execute(new UiTask2(appContext, address, null, activity, 5));
                break;
            }
            case 2: {
                MainActivity activity = (MainActivity) this.activity;
                ChatInfo info = (ChatInfo) primary;
                long[] values = (long[]) secondary;

                // values holds durations in milliseconds from now, except Long.MAX_VALUE, which is
                // kept as is to mean no end, because adding the current time to it would overflow;
                // e.g. 3600000 picked at time T gives T + 3600000.
                long until = values[which];
                if (until != Long.MAX_VALUE) {
                    until += System.currentTimeMillis();
                }

                Context appContext = activity.getApplicationContext();
                activity.executor.execute(new MuteTask(activity, appContext, info, until));
                break;
            }
            case 3: {
                Executor executor = (Executor) primary;
                Activity activity = this.activity;
                ChatMessage message = (ChatMessage) secondary;

                executor.execute(new UiTask(activity, 10, message));
                break;
            }
            case 4: {
                MusicActivity activity = (MusicActivity) this.activity;
                SingingVoice voice = (SingingVoice) secondary;
                String text = (String) primary;

                activity.executor.execute(new UiTask(voice, 15, text));
                break;
            }
            case 5: {
                Activity activity = this.activity;
                GameType type = (GameType) primary;
                String[] addresses = (String[]) secondary;

                // A new SecureRandom per match; which picks the opponent address.
                SecureRandom rng = new SecureRandom();
                Match match = new Match(type, addresses[which], rng);
                PhoneGameHelper.startGame(activity, match);
                break;
            }
            default: {
                SettingsActivity activity = (SettingsActivity) this.activity;
                String[] labels = (String[]) primary;
                ArrayList entries = (ArrayList) secondary;

                MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(activity);
                // The title is set through the builder's params field directly, formatted with the
                // label of the tapped entry.
                builder.P.mTitle = activity.getString(R.string.not_spam_remove_title, labels[which]);
                builder.setNegativeButton(android.R.string.cancel, null);
                // Removal happens only if the user confirms in this second dialog, with which
                // passed on as the entry index.
                builder.setPositiveButton(R.string.not_spam_remove, new SettingsClickListener2(activity, entries, which, 1));
                builder.show();
            }
        }
    }
}
