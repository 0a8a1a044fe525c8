package nl.norlavo.wisp.secure;

import java.util.Collection;
import java.util.List;
import java.util.Map;

/**
 * Pure helpers for matching stored rows to message dates, free of Android types.
 */
final class RowDates {
    private RowDates() {}

    /** A stored row counts only under the date that vouched for it, or none. */
    static boolean belongs(Long owner, long date) {
        // A null owner accepts any date. Otherwise the dates must match exactly: owner 1000
        // accepts date 1000 but not 999.
        return owner == null || owner == date;
    }

    /** Splits ids into those with a known date and those that still have to be looked up. */
    static void split(Collection<Long> ids, Map<Long, Long> known,
                      Map<Long, Long> found, List<Long> missing) {
        // Results are added to the caller's collections. A null id throws when unboxed.
        for (long id : ids) {
            Long date = known.get(id);
            if (date != null) {
                found.put(id, date);
            } else {
                missing.add(id);
            }
        }
    }
}
