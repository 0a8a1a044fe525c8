package nl.norlavo.wisp.engine;

import java.util.regex.Pattern;

/**
 * A guess at whether a text is a password rather than a link, a domain, an email address or a phone
 * number.
 */
public final class PasswordHint {

    private PasswordHint() {
    }

    public static final Pattern LINK = Pattern.compile("(?i)^(https?://|www\\.).*|.*://.*");

    public static final Pattern DOMAIN =
            Pattern.compile("(?i)^[a-z0-9-]+(\\.[a-z0-9-]+)+(/\\S*)?$");

    public static final Pattern EMAIL = Pattern.compile("^[^@\\s]+@[^@\\s]+\\.[^@\\s]+$");

    /**
     * Eight or more digits, brackets, dots, slashes or dashes, with an optional leading plus.
     */
    public static final Pattern PHONE = Pattern.compile("^\\+?[0-9()./-]{8,}$");

    /** Does this look like a password? */
    public static boolean looksLikePassword(String secret) {
        if (secret == null) return false;
        String s = secret.strip();

        // Length is counted in code points after stripping, so a surrogate pair counts once. The
        // allowed range is 8 to 64.
        int length = s.codePointCount(0, s.length());
        if (length < 8 || length > 64) return false;

        // Whitespace or characters outside printable ASCII (other than letters) rule it out.
        int hasLetter = 0;
        int hasDigit = 0;
        int hasSymbol = 0;
        for (int i = 0; i < s.length(); ) {
            int c = s.codePointAt(i);
            i += Character.charCount(c);
            if (Character.isWhitespace(c)) return false;
            if (Character.isLetter(c)) hasLetter = 1;
            else if (c >= '0' && c <= '9') hasDigit = 1;
            else if (c > 0x20 && c < 0x7F) hasSymbol = 1;
            else return false;
        }

        // At least two of the three categories: letters, digits, symbols.
        if (hasLetter + hasDigit + hasSymbol < 2) return false;

        // Too few distinct characters is not a password either.
        if (s.codePoints().distinct().count() < 5) return false;

        // Tested last. A string that passed everything above is still rejected when it reads as
        // one of these, e.g. "example.com/x1" matches DOMAIN.
        return !LINK.matcher(s).matches()
                && !DOMAIN.matcher(s).matches()
                && !EMAIL.matcher(s).matches()
                && !PHONE.matcher(s).matches();
    }
}
