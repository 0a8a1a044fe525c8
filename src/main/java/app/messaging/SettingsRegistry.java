/*
 * Builds, once when the class loads, a list of 26 SettingDef entries, each tying a group and a key
 * to a preference name and an integer default. define appends in call order, so definitions keeps
 * the order of the static block. No duplicate check is made; in the shown list each group and key
 * pair, and each prefName, occurs once.
 */
package app.messaging;

import java.util.ArrayList;

/** The list of known settings. */
public abstract class SettingsRegistry {

    /**
     * A key alone repeats across groups ("enabled" is in both wisp_spam and wisp_music), so an
     * entry is identified by its group and key together.
     */
    public static final ArrayList definitions = new ArrayList();

    public static volatile int revision = 0;

    static {
        define("wisp_settings",      "allow_sms_exchange",      "allow_sms_exchange", 1);
        define("wisp_settings",      "ask_before_automatic",    "ask_automatic", 1);
        define("wisp_settings",      "block_short_codes",       "block_short_codes", 1);
        define("wisp_settings",      "numbers_rule",            "allowed_numbers", 3);
        define("wisp_settings",      "numbers_custom",          "allowed_numbers_custom", 3);
        define("wisp_settings",      "incognito_keyboard",      "incognito_keyboard", 1);
        define("wisp_settings",      "compress_texts",          "compress_texts", 1);
        define("wisp_settings",      "show_chars_left",         "show_chars_left", 1);
        define("wisp_settings",      "voice_notes",             "voice_notes", 1);
        define("wisp_settings",      "voice_mode",              "voice_codec2_mode", 100);
        define("wisp_settings",      "voice_highpass",          "voice_highpass", 1);
        define("wisp_settings",      "voice_trim",              "voice_trim", 1);
        define("wisp_settings",      "voice_normalize",         "voice_normalize", 1);
        define("wisp_settings",      "voice_eq",                "voice_eq", 1);
        define("wisp_settings",      "games",                   "games", 1);
        define("wisp_settings",      "chat_sound",              "chat_sound", 1);
        define("wisp_notifications", "hide_text",               "hide_notification_text", 1);
        define("wisp_spam",          "enabled",                 "spam_filter", 1);
        define("wisp_spam",          "not_spam",                "not_spam", 4);
        define("wisp_backup",        "remind",                  "backup_reminder", 1);
        define("wisp_stats",         "monthly_limit",           "monthly_limit", 100);
        define("wisp_donate",        "off",                     "donate_ask_off", 1);
        define("wisp_music",         "enabled",                 "music", 1);
        define("wisp_music",         "styles",                  "music_styles", 4);
        define("wisp_music",         "sing",                    "music_sing", 1);
        define("wisp_chats",         "pinned",                  "pinned", 4);
    }

    /**
     * Appends to the same shared list without looking for an existing entry, so a call made after
     * class loading adds one more definition.
     */
    public static void define(String group, String key, String prefName, int defaultValue) {
        definitions.add(new SettingDef(group, key, prefName, defaultValue));
    }
}
