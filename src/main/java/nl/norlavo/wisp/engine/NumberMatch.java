package nl.norlavo.wisp.engine;

/**
 * Decides whether two telephone number strings name the same line, however each is written: national
 * (with a trunk zero), with a plus prefix, or with a double-zero prefix.
 */
public final class NumberMatch {

    private NumberMatch() {
    }

    /** Are {@code a} and {@code b} the same telephone number in different notation? */
    public static boolean same(String a, String b) {
        if (a == null || b == null) return false;
        // Strip the punctuation people use (spaces, dashes, brackets, dots, slashes) but leave every digit.
        String x = a.replaceAll("[\\s()\\-./]", "");
        String y = b.replaceAll("[\\s()\\-./]", "");
        // Only digits with an optional leading plus pass. Letters, a plus anywhere else, or
        // nothing left after stripping mean no match.
        if (!x.matches("\\+?[0-9]+") || !y.matches("\\+?[0-9]+")) return false;
        // Fewer than seven digits, such as a short code, never matches anything, not even itself.
        if (digits(x).length() < 7 || digits(y).length() < 7) return false;
        boolean xInt = international(x), yInt = international(y);
        if (xInt && yInt) return full(x).equals(full(y));
        if (!xInt && !yInt) return national(x).equals(national(y));
        // One with a country code, one national: the national remainder must be at least seven digits,
        // end the international number, and differ from it by no more than a country code's three digits.
        String fullDigits = xInt ? full(x) : full(y);
        String onlyNational = national(xInt ? y : x);
        return onlyNational.length() >= 7 && fullDigits.endsWith(onlyNational)
                && fullDigits.length() - onlyNational.length() <= 3;
    }

    private static boolean international(String n) {
        // A leading "00" counts as international, so a national number written with two leading
        // zeros is read as international.
        return n.startsWith("+") || n.startsWith("00");
    }

    /** The number's digits, without a leading {@code 00} international prefix. */
    private static String full(String n) {
        String d = digits(n);
        return n.startsWith("00") ? d.substring(2) : d;
    }

    /** The number with its leading trunk zero stripped, as digits. */
    private static String national(String n) {
        String d = digits(n);
        return d.startsWith("0") ? d.substring(1) : d;
    }

    private static String digits(String s) {
        return s.replaceAll("[^0-9]", "");
    }
}
