/*
 * Writes the state of one settings switch into shared preferences, with the switch chosen by the
 * index given at construction. Indexes 0 to 19 each map to a fixed preference key, and any other
 * index writes the games key. Most keys land in the wisp_settings file, while a few use other
 * files or preferences returned by helpers. Some cases also call SmsFacade.notifyListeners after
 * writing, and a few do extra work when switched off, such as removing dependent keys, stopping
 * playback or cancelling a notification. Every write uses apply, so memory is updated at once and
 * the disk write happens in the background.
 */
package nl.norlavo.wisp.ui;

import android.content.Context;
import android.content.SharedPreferences;
import android.widget.CompoundButton;

import java.util.concurrent.ScheduledExecutorService;

import app.features.GameHelper;
import app.features.SmsFacade;
import app.media.SongPlayer2;
import app.messaging.MessageUtils;
import app.messaging.NotificationHelper;
import app.session.SecureMessenger;
import nl.norlavo.wisp.widget.HomeWidget;

public final class SettingToggleListener2 implements CompoundButton.OnCheckedChangeListener {
    /**
     * Selects which setting this listener writes; it is fixed for each switch.
     */
    public final int index;
    public final SettingsActivity activity;

    public SettingToggleListener2(SettingsActivity activity, int index) {
        this.index = index;
        this.activity = activity;
    }

    @Override
    public final void onCheckedChanged(CompoundButton button, boolean checked) {
        int index = this.index;
        Context activity = this.activity;
        switch (index) {
            case 0: {
                // getClass acts as a null check on the activity, throwing NullPointerException
                // before any preference is touched; most other cases open with the same call.
                activity.getClass();
                SecureMessenger messenger = SmsFacade.store;
                activity.getApplicationContext().getSharedPreferences("wisp_settings", Context.MODE_PRIVATE).edit()
                        .putBoolean("block_short_codes", checked).apply();
                // Listeners are notified after apply has already updated the in-memory
                // preferences, so readers see the new value.
                SmsFacade.notifyListeners();
                return;
            }
            case 1: {
                activity.getApplicationContext().getSharedPreferences("wisp_settings", Context.MODE_PRIVATE).edit()
                        .putBoolean("chat_sound", checked).apply();
                SmsFacade.notifyListeners();
                return;
            }
            case 2: {
                activity.getClass();
                SecureMessenger messenger = SmsFacade.store;
                activity.getApplicationContext().getSharedPreferences("wisp_settings", Context.MODE_PRIVATE).edit()
                        .putBoolean("compress_texts", checked).apply();
                SmsFacade.notifyListeners();
                return;
            }
            case 3: {
                activity.getClass();
                // The music on/off flag is kept in the preferences from GameHelper.musicPrefs, not
                // in wisp_settings.
                GameHelper.musicPrefs(activity).edit().putBoolean("enabled", checked).apply();
                if (!checked) {
                    // Turning music off also stops the shared player at once; turning it on only
                    // saves the flag and starts nothing.
                    SongPlayer2.INSTANCE.stop();
                }
                SmsFacade.notifyListeners();
                return;
            }
            case 4: {
                activity.getClass();
                SecureMessenger messenger = SmsFacade.store;
                // Cases 4 to 7 only save their flag and notify no listeners; voice_eq, for one, is
                // read each time AudioPreviewTask encodes a recording.
                activity.getApplicationContext().getSharedPreferences("wisp_settings", Context.MODE_PRIVATE).edit()
                        .putBoolean("voice_highpass", checked).apply();
                return;
            }
            case 5: {
                activity.getClass();
                SecureMessenger messenger = SmsFacade.store;
                activity.getApplicationContext().getSharedPreferences("wisp_settings", Context.MODE_PRIVATE).edit()
                        .putBoolean("voice_trim", checked).apply();
                return;
            }
            case 6: {
                activity.getClass();
                SecureMessenger messenger = SmsFacade.store;
                activity.getApplicationContext().getSharedPreferences("wisp_settings", Context.MODE_PRIVATE).edit()
                        .putBoolean("voice_normalize", checked).apply();
                return;
            }
            case 7: {
                activity.getClass();
                SecureMessenger messenger = SmsFacade.store;
                activity.getApplicationContext().getSharedPreferences("wisp_settings", Context.MODE_PRIVATE).edit().putBoolean("voice_eq", checked)
                        .apply();
                return;
            }
            case 8: {
                SecureMessenger messenger = SmsFacade.store;
                activity.getApplicationContext().getSharedPreferences("wisp_settings", Context.MODE_PRIVATE).edit()
                        .putBoolean("allow_sms_exchange", checked).apply();
                SmsFacade.notifyListeners();
                return;
            }
            case 9: {
                activity.getClass();
                // The flag goes through the editor from MessageUtils.getSettingsPrefs. When the
                // switch is turned off, the same editor also queues removal of every key beginning
                // with readable_on: or readable_until: found in wisp_settings, so the flag and the
                // removals are committed by the single apply below.
                SharedPreferences.Editor editor = MessageUtils.getSettingsPrefs(activity).edit().putBoolean("allow_readable", checked);
                if (!checked) {
                    for (String key : activity.getApplicationContext().getSharedPreferences("wisp_settings", Context.MODE_PRIVATE).getAll()
                            .keySet()) {
                        if (!key.startsWith("readable_on:") && !key.startsWith("readable_until:")) {
                            continue;
                        }
                        editor.remove(key);
                    }
                }
                editor.apply();
                return;
            }
            case 10: {
                activity.getClass();
                SecureMessenger messenger = SmsFacade.store;
                activity.getApplicationContext().getSharedPreferences("wisp_settings", Context.MODE_PRIVATE).edit()
                        .putBoolean("show_chars_left", checked).apply();
                SmsFacade.notifyListeners();
                return;
            }
            case 11: {
                activity.getClass();
                // Same pattern as case 9: turning disguise off queues removal of every
                // disguise_until: key found in wisp_settings on the editor that stores the flag.
                SharedPreferences.Editor editor = NotificationHelper.settingsPrefs(activity).edit().putBoolean("allow_disguise", checked);
                if (!checked) {
                    for (String key : activity.getApplicationContext().getSharedPreferences("wisp_settings", Context.MODE_PRIVATE).getAll()
                            .keySet()) {
                        if (key.startsWith("disguise_until:")) {
                            editor.remove(key);
                        }
                    }
                }
                editor.apply();
                return;
            }
            case 12: {
                // Stored inverted: switching on writes off = false, and switching off writes off =
                // true.
                activity.getApplicationContext().getSharedPreferences("wisp_donate", Context.MODE_PRIVATE).edit().putBoolean("off", !checked)
                        .apply();
                return;
            }
            case 13: {
                activity.getApplicationContext().getSharedPreferences("wisp_spam", Context.MODE_PRIVATE).edit().putBoolean("enabled", checked)
                        .apply();
                return;
            }
            case 14: {
                activity.getApplicationContext().getSharedPreferences("wisp_notifications", Context.MODE_PRIVATE).edit()
                        .putBoolean("hide_text", checked).apply();
                return;
            }
            case 15: {
                SharedPreferences.Editor editor = activity.getApplicationContext().getSharedPreferences("wisp_settings", Context.MODE_PRIVATE)
                        .edit().putBoolean("allow_sharing", checked);
                if (!checked) {
                    // Turning sharing off drops sharing_chats and sharing_disguised in the same
                    // commit as the flag.
                    editor.remove("sharing_chats").remove("sharing_disguised");
                }
                editor.apply();
                return;
            }
            case 16: {
                activity.getClass();
                ScheduledExecutorService scheduler = HomeWidget.SCHEDULER;
                activity.getApplicationContext().getSharedPreferences("wisp_widget", Context.MODE_PRIVATE).edit().putBoolean("show_number", checked)
                        .apply();
                // A widget update is scheduled only after the new show_number value has been
                // applied.
                HomeWidget.scheduleUpdate(activity);
                return;
            }
            case 17: {
                activity.getApplicationContext().getSharedPreferences("wisp_settings", Context.MODE_PRIVATE).edit()
                        .putBoolean("incognito_keyboard", checked).apply();
                return;
            }
            case 18: {
                activity.getApplicationContext().getSharedPreferences("wisp_backup", Context.MODE_PRIVATE).edit().putBoolean("remind", checked)
                        .apply();
                if (!checked) {
                    // Turning the reminder off also cancels any notification shown with no tag and
                    // id 47808.
                    androidx.core.app.NotificationManagerCompat.from(activity).cancel(null, 47808);
                }
                return;
            }
            case 19: {
                activity.getClass();
                // Stored under the key only in the preferences returned by
                // MessageUtils.getCombinedPrefs.
                MessageUtils.getCombinedPrefs(activity).edit().putBoolean("only", checked).apply();
                return;
            }
            default: {
                // Any index outside 0 to 19 lands here, writes the games flag and then notifies
                // listeners.
                activity.getApplicationContext().getSharedPreferences("wisp_settings", Context.MODE_PRIVATE).edit().putBoolean("games", checked)
                        .apply();
                SmsFacade.notifyListeners();
                return;
            }
        }
    }
}
