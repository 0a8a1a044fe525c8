package nl.norlavo.wisp.delivery;

/**
 * Turns a delivery report status code into a delivery state.
 */
public final class DeliveryReports {
    private DeliveryReports() {}

    public enum Outcome { DELIVERED, PENDING, FAILED }

    /**
     * negative → pending; 0-31 → delivered; 32-63 → still pending;
     * everything above → failed.
     */
    public static Outcome outcome(int code) {
        // Codes are tested in rising order, so each later check only needs its upper bound.
        if (code < 0) return Outcome.PENDING;
        if (code <= 31) return Outcome.DELIVERED;
        if (code <= 63) return Outcome.PENDING;
        return Outcome.FAILED;
    }

    /** True when at least {@code total} (which must be positive) have arrived. */
    public static boolean complete(int count, int total) {
        // A total of zero or less never counts as complete, whatever the count.
        return total > 0 && count >= total;
    }
}
