package nl.norlavo.wisp.otp;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Spots a one-time code near a code keyword in a text message, e.g. "Your code is 482913". Pure logic, no Android. */
public final class OneTimeCode {

    private OneTimeCode() {}

    // Word boundaries that also hold for non-Latin letters and for digits.
    private static final String LOOKBEHIND_BOUNDARY = "(?<![\\p{L}\\p{N}])";
    private static final String LOOKAHEAD_BOUNDARY = "(?![\\p{L}\\p{N}])";

    // Case-insensitive, also outside ASCII.
    private static final int FLAGS = Pattern.UNICODE_CASE | Pattern.CASE_INSENSITIVE;

    /**
     * The lookarounds stop a keyword matching inside a longer word. The \p{L}* parts let compounds
     * that contain "code" match as one whole word.
     */
    private static final Pattern KEYWORD = Pattern.compile(
            // Universal
            LOOKBEHIND_BOUNDARY + "(?:\\p{L}*code\\p{L}*|otp|pin|passcode|password|tan|mtan|"
            // Dutch
            + "wachtwoord|toegangscode|bevestigingscode|"
            // Italian
            + "\\p{L}*code|codice|"
            // Spanish/Portuguese
            + "código|cod|"
            // Polish
            + "kod\\p{L}*|"
            // Czech, Slovak
            + "kód\\p{L}*|"
            + "\\p{L}*code\\p{L}*|"
            // German
            + "bestätigungscode|sicherheitscode|"
            // Russian
            + "код\\p{L}*|пароль"
            + ")" + LOOKAHEAD_BOUNDARY,
            FLAGS
    );

    // 4-8 digits, or two groups of three digits ("482 913", "028-173").
    // A leading digit or "+" means the number is part of a longer number or a phone number.
    // A single capital-letter prefix such as "E-123456" is allowed.
    private static final Pattern NUMBER = Pattern.compile(
            "(?<![\\p{N}+])(?:[A-Z]-)?(\\d{3}[ -]\\d{3}|\\d{4,8})(?![\\p{N}])");

    /** The detected code without spaces/hyphens, or null. */
    public static String find(String body) {
        if (body == null || body.isEmpty()) {
            return null;
        }
        // The keyword matcher is reused for every candidate number. distanceToKeyword resets it,
        // so each number is checked against all keywords.
        Matcher keyword = KEYWORD.matcher(body);
        Matcher number = NUMBER.matcher(body);

        // The number closest to a keyword wins.
        int bestStart = -1;
        // Only a strictly smaller distance replaces the best, so on a tie the earlier number wins.
        int bestDistance = Integer.MAX_VALUE;
        String best = null;
        while (number.find()) {
            // Only the digits in group 1 are checked here. The distance below uses the whole
            // match, including an "E-" prefix.
            if (!looksLikeACode(body, number.start(1), number.end(1))) {
                continue;
            }
            // In "Your code is 482913" the keyword ends at 9 and the number starts at 13, so the
            // distance is 4. With no keyword the distance stays Integer.MAX_VALUE and never
            // passes.
            int distance = distanceToKeyword(keyword, number.start(), number.end());
            if (distance <= MAX_DISTANCE && distance < bestDistance) {
                bestDistance = distance;
                bestStart = number.start(1);
                // Separators are dropped, so "482 913" is returned as "482913".
                best = number.group(1).replaceAll("[ -]", "");
            }
        }
        return bestStart < 0 ? null : best;
    }

    /** Character distance to the closest key, 0 = number in/attached to key. */
    private static int distanceToKeyword(Matcher keyword, int numberStart, int numberEnd) {
        // The scan starts at the beginning of the body, whatever the previous call left behind.
        keyword.reset();
        int best = Integer.MAX_VALUE;
        while (keyword.find()) {
            // The keyword lies before the number, after it, or overlaps it. An overlap counts as
            // 0.
            int gap = keyword.end() <= numberStart
                    ? numberStart - keyword.end()
                    : keyword.start() >= numberEnd ? keyword.start() - numberEnd : 0;
            best = Math.min(best, gap);
        }
        return best;
    }

    // Largest distance, in characters, between a keyword and a code.
    private static final int MAX_DISTANCE = 40;

    // Rejects amounts, dates/times and parts of phone numbers.
    private static boolean looksLikeACode(String body, int start, int end) {
        // Three characters before and five after, clipped to the ends of the body.
        String before = body.substring(Math.max(0, start - 3), start);
        String after = body.substring(end, Math.min(body.length(), end + 5));
        // For example "€ 4829" and "10:4512" are rejected, as is a number right after "+" or "+3".
        if (before.matches(".*[€$£₽]\\s*") || after.matches("(?iu)\\s*(?:[€$£%₽]|zł|eur|euro).*")
                || before.matches(".*\\d[:.,/-]") || after.matches("[:.,/-]\\d.*")
                // Part of a phone number with a country code.
                || before.endsWith("+") || before.matches(".*\\+\\d*")) {
            return false;
        }
        // "06123456" is rejected, while "0612345" (7 digits) and "46123456" pass.
        String digits = body.substring(start, end).replaceAll("[ -]", "");
        // 8 digits starting with 06 are taken for a mobile number, not a code.
        return !digits.startsWith("06") || digits.length() < 8;
    }
}
