package nl.norlavo.wisp.spam;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Heuristics for inbox spam protection. Pure Java, no Android dependency.
 *
 * <p>The score is additive across signals. Tune {@link #THRESHOLD} or the weights
 * in one place; everything hangs off {@link #score}.
 */
public final class SpamScore {

    /** Score at or above which a message is likely spam. */
    public static final int THRESHOLD = 4;

    private SpamScore() {}

    /** Where the message came from. Known senders are never scored. */
    public enum Sender { KNOWN, UNKNOWN_NUMBER, NAMED }

    /**
     * Immutable outcome of one scoring run. Each reason is added once per signal, in the order the
     * signals are checked.
     */
    public static final class Result {
        public final int score;
        public final List<String> reasons;

        Result(int score, List<String> reasons) {
            this.score = score;
            // A read-only view of the list built in score, which adds nothing to it after
            // construction.
            this.reasons = Collections.unmodifiableList(reasons);
        }

        public boolean likelySpam() {
            return score >= THRESHOLD;
        }

        @Override
        public String toString() {
            return score + " " + reasons;
        }
    }

    /** Score one bare incoming message against every language pack. */
    public static Result score(String body, Sender sender) {
        return score(body, sender, SpamLanguage.all());
    }

    /**
     * Score one bare text message against the given language {@code languages}.
     * Deterministic and side-effect free.
     */
    public static Result score(String body, Sender sender, Set<SpamLanguage> languages) {
        ArrayList<String> reasons = new ArrayList<>();
        // Personal conversations never auto-spam.
        if (body == null || body.isEmpty() || sender == Sender.KNOWN) {
            // A null or empty body, or a known sender, always gives 0 with no reasons.
            return new Result(0, reasons);
        }
        int score = 0;

        if (sender == Sender.UNKNOWN_NUMBER) {
            // This alone is half of THRESHOLD.
            score += add(reasons, "unknown sender", 2);
        }

        List<String> links = new ArrayList<>();
        Matcher urlMatcher = URL.matcher(body);
        while (urlMatcher.find()) {
            links.add(urlMatcher.group());
        }
        // One link scores 1. Two or more score 1 + 2 = 3. For example, two links from an unknown
        // number with one shortener score 2 + 3 + 2 = 7.
        if (!links.isEmpty()) {
            score += add(reasons, "link", 1);
        }
        if (links.size() > 1) {
            score += add(reasons, "more links", 2);
        }
        for (String link : links) {
            if (suspicious(link)) {
                score += add(reasons, "suspicious link", 2);
                // Counts once, however many links are suspicious.
                break;
            }
        }

        // Payments count once, whether the ask is in words or via a pay link.
        boolean paymentAsk = false;
        for (String link : links) {
            paymentAsk |= PAY_LINKS.contains(host(link));
        }

        // Language rules read the text without the links, so URL contents
        // cannot trigger them.
        String text = URL.matcher(body).replaceAll(" ");
        // A set, so a word reported by several packs or several times counts once.
        Set<String> words = new LinkedHashSet<>();
        boolean credentialAsk = false;
        boolean familyScam = false;
        // Each flag is OR-ed across packs, so a signal found in two languages still scores once.
        for (SpamLanguage pack : languages) {
            paymentAsk |= pack.asksForMoney(text);
            credentialAsk |= pack.asksForCredentials(text);
            familyScam |= pack.familyScam(text);
            pack.suspiciousWords(text, words);
        }
        if (paymentAsk) {
            score += add(reasons, "payment", 3);
        }
        if (credentialAsk) {
            // Credentials alone reach THRESHOLD, even from a NAMED sender.
            score += add(reasons, "credentials", 4);
        }
        if (familyScam) {
            score += add(reasons, "new-number scam", 3);
        }
        // Three or more distinct words score 2, exactly two score 1, and fewer score nothing.
        if (words.size() >= 3) {
            score += add(reasons, "suspicious words", 2);
        } else if (words.size() == 2) {
            score += add(reasons, "suspicious words", 1);
        }

        if (shouting(text)) {
            score += add(reasons, "capitals", 1);
        }
        if (symbols(text) >= 4) {
            score += add(reasons, "symbols", 1);
        }

        return new Result(score, reasons);
    }

    /**
     * Records the reason and returns its points, so each signal is a single score += line.
     */
    private static int add(List<String> reasons, String reason, int points) {
        reasons.add(reason);
        return points;
    }

    // --- URLs ---

    private static final int FLAGS =
            Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE;

    /** Bare hosts only count when they end in a listed TLD, so prose ("v1.0") never matches. */
    private static final Pattern URL = Pattern.compile(
            "(?:https?://|www\\.)[^\\s]+"
                    + "|\\b(?:[a-z0-9-]+\\.)+(?:nl|com|net|org|info|eu|be|de|fr|es|pl|at|ch|it|pt|su"
                    + "|io|me|ly|co|uk|app|link|top|xyz|icu|click|live|online|site|shop|store"
                    + "|cc|tk|ml|ga|cf|gq|ru|cn|vip|buzz|support|help)(?:/[^\\s]*)?\\b",
            FLAGS);

    private static final Set<String> SHORTENERS = Set.of(
            "bit.ly", "tinyurl.com", "goo.gl", "is.gd", "ow.ly", "cutt.ly",
            "rb.gy", "shorturl.at", "t.ly", "tiny.cc", "s.id", "rebrand.ly",
            "bl.ink", "t.co");

    /** Cheap TLDs that count as suspicious on their own. */
    private static final Set<String> CHEAP_TLDS = Set.of(
            "top", "xyz", "icu", "click", "live", "online", "site", "shop",
            "store", "cc", "tk", "ml", "ga", "cf", "gq", "vip", "buzz",
            "support", "help");

    /** Brand names, each followed by the domains the brand really uses. */
    private static final String[][] BRANDS = {
            {"postnl", "postnl.nl"}, {"rabobank", "rabobank.nl"},
            {"abnamro", "abnamro.nl"}, {"belastingdienst", "belastingdienst.nl"},
            {"digid", "digid.nl"}, {"dhl", "dhl.nl", "dhl.com", "dhl.de", "dhl.fr", "dhl.es", "dhl.pl", "dhl.be"},
            {"kpn", "kpn.com"}, {"tikkie", "tikkie.me"}, {"ing", "ing.nl", "ing.de", "ing.es", "ing.pl", "ing.be"},
            {"snsbank", "snsbank.nl"}, {"asnbank", "asnbank.nl"},
            {"cjib", "cjib.nl"}, {"ziggo", "ziggo.nl"}, {"odido", "odido.nl"},
            {"paypal", "paypal.com", "paypal.nl"}, {"amazon", "amazon.nl", "amazon.com", "amazon.de", "amazon.fr", "amazon.es", "amazon.pl"},
            {"laposte", "laposte.fr", "laposte.net"}, {"chronopost", "chronopost.fr"},
            {"ameli", "ameli.fr"}, {"correos", "correos.es"},
            {"sparkasse", "sparkasse.de"}, {"inpost", "inpost.pl"},
            {"pocztapolska", "pocztapolska.pl"}, {"sberbank", "sberbank.ru"},
            {"gosuslugi", "gosuslugi.ru"}, {"dpd", "dpd.com", "dpd.nl", "dpd.de", "dpd.fr", "dpd.pl"}
    };

    private static final Pattern IP_HOST = Pattern.compile("^\\d{1,3}(?:\\.\\d{1,3}){3}$");

    /** Hosts of payment request links; a link to one counts as a payment ask. */
    private static final Set<String> PAY_LINKS = Set.of(
            "tikkie.me", "bunq.me", "paypal.me", "revolut.me");

    /** Lowercased host of a URL: strips scheme, www, path, query, fragment, port and trailing punctuation. */
    static String host(String url) {
        // ROOT keeps the lowercasing independent of the device locale.
        String h = url.toLowerCase(Locale.ROOT);
        h = h.replaceFirst("^https?://", "").replaceFirst("^www\\.", "");
        int cut = h.length();
        for (char terminator : new char[] {'/', '?', '#', ':'}) {
            int index = h.indexOf(terminator);
            if (index >= 0 && index < cut) {
                cut = index;
            }
        }
        h = h.substring(0, cut);
        // Only reached as a trailing end when there is no path. For example, "postnl.nl)." becomes
        // "postnl.nl".
        return h.replaceAll("[.,;)]+$", "");
    }

    /** True when the link's host looks wrong — never a verdict on its own. */
    static boolean suspicious(String url) {
        String host = host(url);
        // Empty hosts come from links that are only a scheme or punctuation.
        if (host.isEmpty()) {
            return false;
        }
        if (SHORTENERS.contains(host)) {
            return true;
        }
        if (IP_HOST.matcher(host).matches()) {
            return true;
        }
        if (host.contains("xn--")) {
            return true; // punycode: possible homograph
        }
        // A host without a dot is compared whole.
        String tld = host.substring(host.lastIndexOf('.') + 1);
        if (CHEAP_TLDS.contains(tld)) {
            return true;
        }
        for (String[] brand : BRANDS) {
            // Brand names go into the regex unquoted, so they must stay plain lowercase letters. A
            // dot or hyphen is a word boundary. So "ing.nl.pay.top" and "postnl-pakket.com" hit,
            // but "shopping.nl" does not.
            if (host.matches(".*\\b" + brand[0] + "\\b.*")
                    || host.contains(brand[0] + "-") || host.contains("-" + brand[0])) {
                boolean owned = false;
                for (int i = 1; i < brand.length; i++) {
                    // Owned means the host is a listed domain or a subdomain of one. For example,
                    // "track.postnl.nl" is owned.
                    if (host.equals(brand[i]) || host.endsWith("." + brand[i])) {
                        owned = true;
                    }
                }
                if (!owned) {
                    return true;
                }
            }
        }
        return false;
    }

    // --- style signals ---

    private static boolean shouting(String text) {
        int letters = 0;
        int upper = 0;
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (Character.isLetter(c)) {
                letters++;
                if (Character.isUpperCase(c)) {
                    upper++;
                }
            }
        }
        // At least 12 letters, with 60% or more in upper case. Integer maths: 20 letters with 12
        // upper gives 120 >= 120, which is true.
        return letters >= 12 && upper * 10 >= letters * 6;
    }

    /**
     * Every occurrence counts, so "!!!!" alone reaches the symbols signal.
     */
    private static final String SPECIAL = "!$€£%*#@^~|<>₽";

    private static int symbols(String text) {
        int count = 0;
        for (int i = 0; i < text.length(); i++) {
            if (SPECIAL.indexOf(text.charAt(i)) >= 0) {
                count++;
            }
        }
        return count;
    }
}
