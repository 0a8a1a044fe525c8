package nl.norlavo.wisp.sms;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.List;

import nl.norlavo.wisp.R;
import nl.norlavo.wisp.delivery.SetupProgress;
import nl.norlavo.wisp.engine.ContactStatus;
import nl.norlavo.wisp.secure.PhoneNumbers;

/**
 * Owns the stored progress of every in-flight setup exchange, per contact, and the receipts that
 * update it.
 */
public final class SetupProgressStore {

    private static final String PREFS = "wisp_setup_progress";

    private SetupProgressStore() {}

    /**
     * Starts tracking an outgoing setup message: returns the message id this progress is filed
     * under (what {@link #sent}, {@link #arrived} and {@link #failed} receipts carry back), or -1
     * when there is none.
     */
    static synchronized int track(Context context, String address, List<String> pieces, int kind) {
        if (pieces.isEmpty()) {
            return -1;
        }
        // Only kinds 2 and 3 start a new progress; others report the one already tracked.
        if (kind != 2 && kind != 3) {
            SetupProgress current = load(context, address);
            return current == null ? -1 : current.messageId;
        }
        SetupProgress progress = SetupProgress.start(pieces, kind, System.currentTimeMillis());
        // start may decline to track these pieces. Then there is no id, and the frames are sent
        // without setup receipts.
        if (progress == null) {
            return -1;
        }
        save(context, address, progress);
        return progress.messageId;
    }

    /** Marks one piece of that message as accepted by the network. */
    static synchronized void sent(Context context, String address, int messageId, int piece) {
        update(context, address, messageId, progress -> progress.sent(piece));
    }

    /** Marks one piece of that message as delivered to the other person's phone. */
    static synchronized void arrived(Context context, String address, int messageId, int piece) {
        update(context, address, messageId, progress -> progress.arrived(piece));
    }

    /** Marks one piece of that message as not sent. */
    static synchronized void failed(Context context, String address, int messageId, int piece) {
        update(context, address, messageId, progress -> progress.failed(piece));
    }

    /** The progress line to show for this contact, or null when there is nothing to show. */
    public static synchronized String describe(Context context, String address, ContactStatus status) {
        SetupProgress progress = load(context, address);
        if (progress == null) {
            return null;
        }
        // Only the WAITING_FOR_THEM state sets this flag. A null status counts as false.
        boolean theyAreDone = status != null && status.state == ContactStatus.State.WAITING_FOR_THEM;
        SetupProgress.Line line = progress.line(theyAreDone, System.currentTimeMillis());
        if (line == null) {
            return null;
        }
        // This line shows only the total number of pieces, not the sent, arrived or failed counts.
        if (line == SetupProgress.Line.REQUEST_ARRIVED) {
            return context.getString(R.string.setup_request_arrived, progress.total);
        }
        int resource = line == SetupProgress.Line.REQUEST_SENDING
                ? R.string.setup_request_progress : R.string.setup_answer_progress;
        StringBuilder line2 = new StringBuilder(
                context.getString(resource, progress.sentCount(), progress.total));
        // The arrived and failed parts are appended to the sending or answer line in that order. A
        // failed part appears only when at least one piece failed.
        if (progress.showArrived()) {
            line2.append(context.getString(R.string.setup_progress_arrived, progress.arrivedCount()));
        }
        if (progress.failedCount() > 0) {
            line2.append(context.getString(R.string.setup_progress_failed, progress.failedCount()));
        }
        return line2.toString();
    }

    private interface Change {
        void apply(SetupProgress progress);
    }

    private static void update(Context context, String address, int messageId, Change change) {
        SetupProgress progress = load(context, address);
        // A progress replaced by a newer track() has a different id, so late receipts for the old
        // message fall through here.
        if (progress == null || progress.messageId != messageId) {
            // A receipt for a message no longer tracked: nothing to update.
            return;
        }
        change.apply(progress);
        save(context, address, progress);
    }

    private static SetupProgress load(Context context, String address) {
        SharedPreferences prefs = prefs(context);
        // The key is normalised the same way in save, so different spellings of one number share a
        // progress. An absent entry is passed to parse as null.
        return SetupProgress.parse(prefs.getString(PhoneNumbers.normalize(context, address), null));
    }

    private static void save(Context context, String address, SetupProgress progress) {
        prefs(context).edit()
                .putString(PhoneNumbers.normalize(context, address), progress.serialize())
                .apply();
    }

    private static SharedPreferences prefs(Context context) {
        return context.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }
}
