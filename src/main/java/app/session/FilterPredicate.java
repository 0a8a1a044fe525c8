/*
 * `kind` picks the test. Kind 0 matches a `Record` only when both flags are set and its hash bytes
 * and tag equal the `EmojiKey`'s. Any other kind keeps `Long` revisions at or below the
 * `ListStore`'s `baseRevision`.
 */
package app.session;

import java.util.Arrays;
import java.util.function.Predicate;

import app.list.codec.ListStore;

public final class FilterPredicate implements Predicate {
    public final int kind;
    public final Object arg;

    public FilterPredicate(int i10, Object obj) {
        this.kind = i10;
        this.arg = obj;
    }

    @Override // java.util.function.Predicate
    public final boolean test(Object obj) {
        boolean z10;
        switch (this.kind) {
            case 0:
                EmojiKey emojiKey = (EmojiKey) this.arg;
                Record record = (Record) obj;
                if (record.flagA && record.flagB && Arrays.equals(record.hash, emojiKey.bytes) && record.tag.equals(emojiKey.text)) {
                    z10 = true;
                } else {
                    z10 = false;
                }
                return z10;
            default:
                ListStore listStore = (ListStore) this.arg;
                // Example: with `baseRevision` 5, the value 5 passes and 6 fails.
                if (((Long) obj).longValue() <= listStore.baseRevision) {
                    return true;
                }
                return false;
        }
    }
}
