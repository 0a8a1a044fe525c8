package app.scam;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import nl.norlavo.wisp.spam.SpamScore;

/**
 * Scores an incoming text from an unknown sender with the rule sets of the phone's languages.
 * Links, capitals and symbols are scored as SpamScore does; the language signals come from
 * ScamRules. A score of SpamScore.THRESHOLD or more is likely spam.
 */
public final class SpamFilter {

    /** The score, or, from WispSupport.checkSpam, the sender category, and the rule sets to use. */
    public static final class Result {
        public final int score;
        public final Object terms;

        public Result(int score, Object terms) {
            this.score = score;
            this.terms = terms;
        }

        @Override
        public String toString() {
            return score + " " + terms;
        }
    }

    private SpamFilter() {
    }

    /** category 3 is a sender name with letters, 2 an unknown number. */
    public static Result check(String body, int category, LinkedHashSet rules) {
        SpamScore.Result base = SpamScore.score(body,
                category == 3 ? SpamScore.Sender.NAMED : SpamScore.Sender.UNKNOWN_NUMBER, Collections.emptySet());
        int score = base.score;
        LinkedHashSet reasons = new LinkedHashSet(base.reasons);
        // Links don't trigger the language rules.
        String text = body == null ? "" : body.replaceAll("(?:https?://|www\\.)\\S+", " ");
        boolean payment = false;
        boolean credentials = false;
        boolean family = false;
        Set<String> words = new LinkedHashSet<>();
        for (Object item : rules) {
            ScamRules pack = (ScamRules) item;
            payment |= pack.paymentPattern.matcher(text).find();
            credentials |= asksForCredentials(pack, text);
            family |= pack.greetingPattern.matcher(text).find() && pack.phonePattern.matcher(text).find();
            Matcher match = pack.urgencyPattern.matcher(text);
            while (match.find()) {
                words.add(match.group().toLowerCase(Locale.ROOT));
            }
        }
        if (payment) {
            score += 3;
            reasons.add("payment");
        }
        if (credentials) {
            score += 4;
            reasons.add("credentials");
        }
        if (family) {
            score += 3;
            reasons.add("new-number scam");
        }
        if (words.size() >= 3) {
            score += 2;
            reasons.add("suspicious words");
        } else if (words.size() == 2) {
            score += 1;
            reasons.add("suspicious words");
        }
        return new Result(score, reasons);
    }

    /** A demand for credentials that no negation within 15 characters takes back. */
    public static boolean asksForCredentials(ScamRules pack, String text) {
        for (Pattern pattern : pack.actionPatterns) {
            Matcher match = pattern.matcher(text);
            while (match.find()) {
                String near = text.substring(Math.max(0, match.start() - 15), Math.min(text.length(), match.end() + 15));
                if (!pack.negationPattern.matcher(near).find()) {
                    return true;
                }
            }
        }
        return false;
    }
}
