/*
 * Derives a short leading prefix from numbers that start with '+' and uses it to label one number
 * among others. abbreviateNumber shows that prefix only when there are at least two other numbers,
 * each has a prefix and no two share one; otherwise it falls back to the last four digits of the
 * number.
 */
package app.messaging;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import app.util.ActionKind;

/** Phone-number helpers. */
public abstract class PhoneNumbers {

    public static final Set countryCodes = Set.of("20", "27", "30", "31", "32", "33", "34", "36", "39", "40", "41", "43", "44", "45", "46", "47", "48", "49", "51", "52", "53", "54", "55", "56", "57", "58", "60", "61", "62", "63", "64", "65", "66", "81", "82", "84", "86", "90", "91", "92", "93", "94", "95", "98");

    public static String normalizeNumber(String addr) {
        // Needs a '+' and at least three more characters, all digits. A leading 1 or 7 gives one
        // digit, a listed two-digit pair gives two, and anything else gives three: "+31612345678"
        // gives "+31" and "+35312345" gives "+353".
        if (addr != null && addr.startsWith("+") && addr.length() >= 4) {
            String after = addr.substring(1);
            int check = Math.min(3, after.length());
            for (int i = 0; i < check; i++) {
                if (!Character.isDigit(after.charAt(i))) {
                    return null;
                }
            }
            char first = after.charAt(0);
            if (first == '1' || first == '7') {
                return "+" + first;
            }
            String cc2 = after.substring(0, 2);
            if (countryCodes.contains(cc2)) {
                return ActionKind.concat("+", cc2);
            }
            return "+" + after.substring(0, 3);
        }
        return null;
    }

    public static String abbreviateNumber(String raw, List others) {
        HashSet distinctNumbers = new HashSet();
        boolean allLegible = true;
        for (int i = 0; i < others.size(); i++) {
            String norm = normalizeNumber((String) others.get(i));
            if (norm == null || !distinctNumbers.add(norm)) {
                allLegible = false;
                break;
            }
        }
        // In the fallback, "+31 6 1234 5678" gives "…5678". Otherwise the result is raw's own
        // prefix, which is null when raw has none.
        if (!allLegible || others.size() <= 1) {
            StringBuilder digits = new StringBuilder();
            for (int i2 = raw.length() - 1; i2 >= 0 && digits.length() < 4; i2--) {
                char c = raw.charAt(i2);
                if (Character.isDigit(c)) {
                    digits.insert(0, c);
                }
            }
            return "…" + digits;
        }
        return normalizeNumber(raw);
    }
}
