package nl.norlavo.wisp.ui;

import java.util.function.BiPredicate;

import app.core.WispUtils;

/** Tests whether two strings stand for the same phone number. */
public final class StringMatchPredicate implements BiPredicate {
    @Override public boolean test(Object first, Object second) {
        // Both arguments must be Strings, or the cast throws.
        return WispUtils.isSamePhoneNumber((String) first, (String) second);
    }
}
