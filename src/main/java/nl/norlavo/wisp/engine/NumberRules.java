package nl.norlavo.wisp.engine;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

/**
 * Which telephone numbers are allowed: a preset for Dutch numbers, or a regular expression the user
 * writes themselves.
 */
public final class NumberRules {

    /** No restriction. */
    public static final String ALL = "all";

    /** Dutch numbers only. */
    public static final String NL = "nl";

    /** Dutch mobile numbers only. */
    public static final String NL_MOBILE = "nl_mobile";

    /** The user's own pattern, used as written. */
    public static final String CUSTOM = "custom";

    /** Dutch numbers, with a +31, 0031 or trunk-zero prefix. */
    static final String NL_PATTERN =
            "(?:\\+31|0031|0)(?:[1-57]\\d{8}|8[1-9]\\d{7}|6[1-58]\\d{7}|97\\d{9})";

    /** Dutch mobile numbers: 06 and 097. */
    static final String NL_MOBILE_PATTERN = "(?:\\+31|0031|0)(?:6[1-58]\\d{7}|97\\d{9})";

    private static final String NL_PREFIX = "(?:\\+31|0031|0)";

    private NumberRules() {
    }

    /** The pattern to apply for a preset identifier or the user's own one; {@code null} for no restriction. */
    public static String pattern(String rule, String custom) {
        if (NL_MOBILE.equals(rule)) return NL_MOBILE_PATTERN;
        if (NL.equals(rule)) return NL_PATTERN;
        // The custom pattern is trimmed before use, so surrounding spaces never become part of it.
        if (CUSTOM.equals(rule) && custom != null && !custom.trim().isEmpty()) {
            // A pattern that doesn't compile is treated like none at all.
            if (validate(custom) == null) return custom.trim();
        }
        // Unknown rule identifiers, ALL, and a blank or uncompilable custom pattern all end here
        // as no restriction.
        return null;
    }

    /** The complaint about a pattern that doesn't compile, with its position where known. {@code null} when fine. */
    public static String validate(String pattern) {
        if (pattern == null || pattern.trim().isEmpty()) return "Enter a pattern";
        try {
            Pattern.compile(pattern.trim());
            return null;
        } catch (PatternSyntaxException e) {
            // getIndex is zero-based and is -1 when unknown. The shown position counts from one,
            // or is left out.
            String where = e.getIndex() >= 0 ? " (at position " + (e.getIndex() + 1) + ")" : "";
            return "Not a valid pattern: " + e.getDescription() + where;
        }
    }

    /** A web search for a pattern matching the mobile numbers of the given country. */
    public static String helpUrl(String country, String countryCode) {
        String where = country != null && !country.trim().isEmpty() ? country.trim() : "my country";
        // The country code is added only when it is one to three digits, e.g. "31" gives " (+31)".
        // Anything else is dropped.
        String subject = where
                + (countryCode != null && countryCode.matches("\\d{1,3}") ? " (+" + countryCode + ")" : "");
        String search = "java regex that matches every mobile phone number in " + subject
                + ", both with the international prefix and in national format";
        // Form encoding turns spaces into '+' and escapes the rest, as a search query parameter
        // expects.
        return "https://www.google.com/search?q=" + URLEncoder.encode(search, StandardCharsets.UTF_8);
    }

    /** A number's characters as they're matched: punctuation and spaces are removed. */
    public static String tidy(String number) {
        // Null becomes an empty string. The same punctuation as NumberMatch strips is removed, and
        // a leading plus stays.
        return number == null ? "" : number.replaceAll("[\\s()\\-./]", "");
    }

    /** Does the number match the pattern? A {@code null} pattern matches everything. */
    public static boolean matches(String pattern, String number) {
        if (pattern == null) return true;
        try {
            // matches() needs the whole tidied number to fit, so patterns need no ^ or $ anchors.
            // The pattern is compiled again on every call.
            return Pattern.compile(pattern).matcher(tidy(number)).matches();
        } catch (PatternSyntaxException e) {
            return false; // a pattern that doesn't compile matches nothing
        }
    }
}
