/*
 * Static helpers for marking and checking SMS senders as spam, wrapping text, attaching suppressed
 * exceptions and naming capture-mode bit masks, plus an abstract base with hooks for availability,
 * intents, results and views. The not-spam list lives in the "wisp_spam" preferences as a string
 * set under "not_spam": setNotSpam writes it, and checkSpam reads it through notSpamNumbers. After
 * that list, checkSpam looks for letters in the sender, then contacts and outgoing messages, and
 * picks rule sets through countryFilters.
 */
package camera;

import android.content.Context;
import android.content.Intent;
import android.os.LocaleList;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.View;
import android.view.ViewParent;

import nl.norlavo.wisp.ui.BaseWispActivity;
import app.core.ConversationKeys;
import app.delegate.DelegatingAdapter;
import app.features.SmsRepository;
import app.math.WispUtils;
import app.messaging.ContactNames;
import app.scam.ScamRules;
import app.scam.SpamFilter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.TreeSet;
import java.util.WeakHashMap;

public abstract class WispSupport {
    public static void setNotSpam(Context context, String address, boolean notSpam) {
        // notSpamNumbers returns a new set, so editing it never changes the set instance held by
        // SharedPreferences.
        TreeSet<String> notSpamNumbers = notSpamNumbers(context);
        String normalized = ConversationKeys.keyFor(context, address);
        // Marking stores the normalized address; unmarking removes both forms.
        if (notSpam) {
            notSpamNumbers.add(normalized);
        } else {
            notSpamNumbers.remove(normalized);
            notSpamNumbers.remove(address);
        }
        // apply() updates the in-memory preferences at once and writes to disk in the background.
        context.getApplicationContext().getSharedPreferences("wisp_spam", Context.MODE_PRIVATE).edit()
                .putStringSet("not_spam", notSpamNumbers).apply();
    }
    public static void addSuppressed(Throwable throwable, Throwable exception) {
        // Throwable.addSuppressed throws IllegalArgumentException when a throwable would suppress
        // itself, so that case returns early.
        if (throwable == exception) {
            return;
        }
        throwable.addSuppressed(exception);
    }
    public static TreeSet<String> notSpamNumbers(Context context) {
        // Copies the stored set into a TreeSet, which callers may change and which iterates in
        // sorted order; an empty set comes back when nothing is stored.
        return new TreeSet<>(context.getApplicationContext().getSharedPreferences("wisp_spam", Context.MODE_PRIVATE)
                .getStringSet("not_spam", Collections.emptySet()));
    }
    public static String wrapText(String text) {
        // Splitting on one space means that two spaces in a row yield an empty word. For example,
        // "a b c d e" becomes "a  b  c\nd  e".
        String[] words = text.split(" ");
        StringBuilder wrappedText = new StringBuilder();
        for (int i = 0; i < words.length; i++) {
            if (i > 0) {
                // Line break before every third word, two spaces otherwise.
                wrappedText.append(i % 3 == 0 ? "\n" : "  ");
            }
            wrappedText.append(words[i]);
        }
        return wrappedText.toString();
    }
    /**
     * Returns null for senders treated as normal: when the check is off (it defaults to on), when
     * the sender is null, marked not spam, a known contact or in a thread with outgoing messages,
     * or when anything fails. Otherwise it returns category 3 for senders with letters or 2 for
     * numeric ones, together with the rule sets from countryFilters.
     */
    public static SpamFilter.Result checkSpam(long threadId, Context context, String sender) {
        try {
            if (context.getApplicationContext().getSharedPreferences("wisp_spam", Context.MODE_PRIVATE).getBoolean("enabled", true)
                    && sender != null) {
                // Addresses marked as not spam, raw or normalized, are never flagged.
                TreeSet<String> safeNumbers = notSpamNumbers(context);
                if (!safeNumbers.isEmpty()
                        && (safeNumbers.contains(sender)
                        || safeNumbers.contains(ConversationKeys.keyFor(context, sender)))) {
                    return null;
                }
                int scamCategory;
                // \p{L} matches any Unicode letter, so "BANK-INFO" gets category 3 without the
                // contact check, while "+31612345678" goes on to the contact and outgoing checks.
                if (sender.matches(".*\\p{L}.*")) {
                    // Sender address contains letters
                    scamCategory = 3;
                } else if (ContactNames.hasContact(context, sender)
                        || SmsRepository.hasOutgoing(context, threadId)) {
                    // Known contacts and threads we have written in are not flagged.
                    return null;
                } else {
                    // Numeric sender
                    scamCategory = 2;
                }
                LinkedHashSet filters = countryFilters(context);
                return new SpamFilter.Result(scamCategory, filters);
            }
            return null;
        } catch (Exception e) {
            Log.w("SpamFilter", "Spam check failed; shown as normal texts", e);
            return null;
        }
    }
    public static LinkedHashSet countryFilters(Context context) {
        // Country codes of the SIM and the network.
        List locales = new ArrayList();
        TelephonyManager tm = context.getSystemService(TelephonyManager.class);
        if (tm != null) {
            locales.add(tm.getSimCountryIso());
            locales.add(tm.getNetworkCountryIso());
        }
        List languages = new ArrayList();
        LocaleList deviceLocales =
                context.getResources().getConfiguration().getLocales();
        for (int i = 0; i < deviceLocales.size(); i++) {
            languages.add(deviceLocales.get(i).getLanguage());
        }
        LinkedHashMap byLanguage = ScamRules.byLanguageCode;
        // English rules always apply and come first.
        LinkedHashSet filters = new LinkedHashSet();
        filters.add(ScamRules.english);
        for (Object key : locales) {
            if (key == null) {
                continue;
            }
            // Add the rules of every language mapped to the country.
            String[] matchingLanguages =
                    ScamRules.countryLanguages.get(((String) key).toLowerCase(Locale.ROOT));
            if (matchingLanguages != null) {
                for (String languageCode : matchingLanguages) {
                    filters.add(((ScamRules) byLanguage.get(languageCode)));
                }
            }
        }
        // Then the rules for the device's languages.
        for (Object key : languages) {
            if (key == null) {
                continue;
            }
            ScamRules matchingLanguage = ((ScamRules) byLanguage.get(((String) key).toLowerCase(Locale.ROOT)));
            if (matchingLanguage != null) {
                filters.add(matchingLanguage);
            }
        }
        return filters;
    }
    /**
     * Bit 4 is image capture, bit 1 preview and bit 2 video, always listed in that order and
     * joined by "|". For example, mask 5 gives "IMAGE_CAPTURE|PREVIEW" and mask 0 gives "".
     */
    public static String captureModeNames(int mask) {
        List<String> out = new ArrayList<>();
        if ((mask & 4) != 0) {
            out.add("IMAGE_CAPTURE");
        }
        if ((mask & 1) != 0) {
            out.add("PREVIEW");
        }
        if ((mask & 2) != 0) {
            out.add("VIDEO_CAPTURE");
        }
        return String.join("|", out);
    }
    public abstract boolean isAvailable();
    public abstract Intent createIntent(BaseWispActivity activity, Object input);
    public abstract Object parseResult(Intent intent, int resultCode);
    public abstract View findViewById(int id);
    /**
     * Default returns null; subclasses may override it.
     */
    public DelegatingAdapter buildExtras(BaseWispActivity activity, Object params) {
        return null;
    }
}
