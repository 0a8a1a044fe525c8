package nl.norlavo.wisp.sms;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.LocaleList;
import android.telephony.TelephonyManager;
import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import app.features.SmsRepository;
import nl.norlavo.wisp.secure.PhoneNumbers;
import nl.norlavo.wisp.spam.SpamLanguage;
import nl.norlavo.wisp.spam.SpamScore;
import nl.norlavo.wisp.spam.SpamScore.Sender;
import nl.norlavo.wisp.util.ContactNames;

/**
 * Whether a chat is suspected spam. This class knows about chats: the filter
 * switch, numbers marked as not spam, contacts and answered chats; judging a
 * message itself lives in {@link SpamScore}. The settings are kept in
 * {@link android.content.SharedPreferences}.
 */
public final class SpamFilter {

    private static final String TAG = "SpamFilter";

    private static final String PREFS = "wisp_spam";
    private static final String KEY_ENABLED = "enabled";
    private static final String KEY_NOT_SPAM = "not_spam";

    private SpamFilter() {}

    public static boolean enabled(Context context) {
        // The filter is on until the user switches it off; a missing key counts as enabled.
        return context.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                .getBoolean(KEY_ENABLED, true);
    }

    public static void setEnabled(Context context, boolean enabled) {
        context.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                .edit().putBoolean(KEY_ENABLED, enabled).apply();
    }

    /** Numbers the user marked as not spam. */
    public static Set<String> notSpam(Context context) {
        SharedPreferences prefs = context.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        // The set from getStringSet must not be changed in place, so callers get a sorted copy
        // they may edit and write back.
        return new TreeSet<>(prefs.getStringSet(KEY_NOT_SPAM, Collections.emptySet()));
    }

    /**
     * Marks or unmarks {@code address} as not spam. Marking stores the normalized
     * number; unmarking removes both the normalized and the raw form.
     */
    public static void markNotSpam(Context context, String address, boolean notSpam) {
        // This works on a copy of the stored set, and the whole set is written back. Two calls at
        // the same time can overwrite each other's change.
        Set<String> set = notSpam(context);
        String key = PhoneNumbers.normalize(context, address);
        if (notSpam) {
            set.add(key);
        } else {
            set.remove(key);
            // isNotSpam also matches the raw address, so an entry stored in raw form would still
            // exempt the number if only the normalized form were removed.
            set.remove(address);
        }
        context.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                .edit().putStringSet(KEY_NOT_SPAM, set).apply();
    }

    private static boolean isNotSpam(Context context, String address) {
        Set<String> set = notSpam(context);
        // With no marked numbers, the normalizing step is skipped entirely.
        return !set.isEmpty() && (set.contains(address) // avoid parsing the number again
                || set.contains(PhoneNumbers.normalize(context, address)));
    }

    /**
     * Whether one message of the chat looks like spam.
     * <p>
     * Fails soft: any error means the message is shown as a normal text.
     */
    public static boolean likelySpam(Context context, String address, long threadId, String body) {
        Chat chat = forChat(context, address, threadId);
        if (chat == null) return false;
        try {
            SpamScore.Result result = SpamScore.score(body, chat.sender, chat.languages);
            if (result.score > 0) Log.i(TAG, "Spam check: " + result);
            return result.likelySpam();
        } catch (Exception e) {
            Log.w(TAG, "Spam check failed; shown as a normal text", e);
            return false;
        }
    }

    /**
     * The chat's spam context, or null when the chat is not suspected at all: the
     * filter off, no address, the address marked as not spam, a contact, or a chat
     * with outgoing messages. Fails soft like {@link #likelySpam}.
     */
    public static Chat forChat(Context context, String address, long threadId) {
        try {
            // The cheap checks come first. Contact and message lookups only run when the filter is
            // on and the number is not exempt.
            if (!enabled(context) || address == null || isNotSpam(context, address)) return null;
            Sender sender;
            // Named senders skip the contact and outgoing-message checks. Marking them as not spam
            // is the only way to exempt them.
            if (address.matches(".*\\p{L}.*")) { // a letter: an alphanumeric sender name
                sender = Sender.NAMED;
            } else {
                if (ContactNames.inContacts(context, address) // contacts are never suspected
                        || SmsRepository.hasOutgoing(context, threadId)) return null; // answered once: no longer suspected
                sender = Sender.UNKNOWN_NUMBER;
            }
            // The languages are worked out once per chat. Callers can keep the Chat and judge many
            // messages without repeating the lookups.
            return new Chat(sender, languages(context));
        } catch (Exception e) {
            Log.w(TAG, "Spam check failed; shown as normal texts", e);
            return null;
        }
    }

    /**
     * The spam context of one chat: what is known about the sender, and which
     * spam languages to check the messages against.
     */
    public static final class Chat {
        final Sender sender;
        final Set<SpamLanguage> languages;

        Chat(Sender sender, Set<SpamLanguage> languages) {
            this.sender = sender;
            this.languages = languages;
        }

        /** Whether the message looks like spam; false on any error. */
        public boolean likelySpam(String body) {
            try {
                return SpamScore.score(body, sender, languages).likelySpam();
            } catch (Exception e) {
                return false;
            }
        }
    }

    /** Spam languages for the SIM and network countries and the device's locale languages. */
    private static Set<SpamLanguage> languages(Context context) {
        List<String> regions = new ArrayList<>();
        // Without a telephony service, only the locale languages are used.
        TelephonyManager telephony = context.getSystemService(TelephonyManager.class);
        if (telephony != null) {
            // The SIM and network countries may be the same or empty. They are passed on
            // unfiltered for forPhone to handle.
            regions.add(telephony.getSimCountryIso());
            regions.add(telephony.getNetworkCountryIso());
        }
        List<String> languages = new ArrayList<>();
        LocaleList locales = context.getResources().getConfiguration().getLocales();
        for (int i = 0; i < locales.size(); i++) languages.add(locales.get(i).getLanguage());
        return SpamLanguage.forPhone(regions, languages);
    }
}
