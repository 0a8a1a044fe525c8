package app.core;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.List;

import app.session.ListRecord;
import app.setup.ReportBitSet;
import nl.norlavo.wisp.R;

/** Progress of the setup messages sent in several texts, kept per contact. */
public abstract class AppUtils {

    public static SharedPreferences setupPrefs(Context context) {
        return context.getApplicationContext().getSharedPreferences("wisp_setup_progress", Context.MODE_PRIVATE);
    }

    public static ReportBitSet loadSetupProgress(Context context, String address) {
        return ReportBitSet.parse(setupPrefs(context).getString(ConversationKeys.keyFor(context, address), null));
    }

    public static void saveSetupProgress(Context context, String address, ReportBitSet progress) {
        setupPrefs(context).edit().putString(ConversationKeys.keyFor(context, address), progress.serialize()).apply();
    }

    /**
     * Starts tracking an outgoing request or answer and gives the message id its receipts carry,
     * or -1. Other kinds report the id already tracked.
     */
    public static synchronized int trackSetup(Context context, String address, List texts, int kind) {
        if (texts.isEmpty()) {
            return -1;
        }
        if (kind != 2 && kind != 3) {
            ReportBitSet current = loadSetupProgress(context, address);
            return current == null ? -1 : current.setupId;
        }
        ReportBitSet progress = ReportBitSet.start(texts, kind, System.currentTimeMillis());
        if (progress == null) {
            return -1;
        }
        saveSetupProgress(context, address, progress);
        return progress.setupId;
    }

    /**
     * The progress line of our own setup texts to this contact, or null. A request shows while it
     * is unanswered (status 2, waiting for them); an answer while incomplete and within 30 minutes.
     */
    public static String buildSetupStatusText(Context context, String address, ListRecord status) {
        ReportBitSet progress;
        synchronized (AppUtils.class) {
            progress = loadSetupProgress(context, address);
        }
        if (progress == null) {
            return null;
        }
        boolean complete = progress.delivered.cardinality() >= progress.pieceCount;
        if (progress.kind == 2) {
            if (status == null || status.kind != 2) {
                return null;
            }
            if (complete) {
                return context.getString(R.string.setup_request_arrived, progress.pieceCount);
            }
        } else if (complete || System.currentTimeMillis() - progress.startedAt > 1800000L) {
            return null;
        }
        StringBuilder line = new StringBuilder(context.getString(progress.kind == 2
                ? R.string.setup_request_progress : R.string.setup_answer_progress, progress.sent.cardinality(), progress.pieceCount));
        if (progress.delivered.cardinality() > 0 || progress.sent.cardinality() == progress.pieceCount) {
            line.append(context.getString(R.string.setup_progress_arrived, progress.delivered.cardinality()));
        }
        if (progress.failed.cardinality() > 0) {
            line.append(context.getString(R.string.setup_progress_failed, progress.failed.cardinality()));
        }
        return line.toString();
    }

    /** The theme's value for the attribute, references resolved; null when the theme does not set it. */
    public static android.util.TypedValue resolveThemeAttribute(Context context, int attr) {
        android.util.TypedValue value = new android.util.TypedValue();
        return context.getTheme().resolveAttribute(attr, value, true) ? value : null;
    }
}
