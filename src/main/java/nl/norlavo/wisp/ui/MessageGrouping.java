package nl.norlavo.wisp.ui;

import nl.norlavo.wisp.data.Message;
import nl.norlavo.wisp.util.TimeFormat;

/** Message grouping threshold for the list rendering. */
final class MessageGrouping {

    /** Messages from the same side within this window group into one visual run. */
    static final long WINDOW_MS = 3 * 60_000L;

    private MessageGrouping() {}

    /** Whether two consecutive messages belong to the same visual run (side + day + window). */
    static boolean grouped(Message prev, Message cur) {
        // Strictly under 3 minutes (180000 ms): messages exactly 3 minutes apart don't group; abs
        // tolerates reversed dates.
        return prev.isOutgoing() == cur.isOutgoing()
                && TimeFormat.sameDay(prev.date, cur.date)
                && Math.abs(cur.date - prev.date) < WINDOW_MS;
    }
}
