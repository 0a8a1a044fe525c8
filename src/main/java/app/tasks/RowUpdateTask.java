/*
 * A main-thread Runnable that does one of two jobs, chosen by kind and by which constructor built
 * it. The countdown job updates a dialog subtitle once a second and reschedules itself through the
 * handler until the shared counter reaches zero. The sheet job fills the three step rows and two
 * buttons of a progress sheet from one ChatSummary snapshot, and does not reschedule. Each
 * constructor sets only the fields its job reads and leaves the rest null.
 */
package app.tasks;

import android.app.Activity;
import android.os.Handler;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.google.android.material.bottomsheet.BottomSheetDialog;

import common.ChatSummary;
import app.session.Header;
import app.session.ListRecord;
import app.setup.ReportBitSet;
import nl.norlavo.wisp.R;
import nl.norlavo.wisp.ui.DialogDismissListener;
import nl.norlavo.wisp.ui.DismissAndOpenClickListener;
import nl.norlavo.wisp.ui.WispUtils;

/**
 * The countdown of an opened secret (kind 5): shows the seconds left under the title once a
 * second, and closes the dialog when they run out. refresh[0] is this task, so it can post itself
 * again; more time is added by raising secondsLeft[0].
 *
 * <p>Kind 2 fills the progress sheet of our encryption request (setupEncryptProgress) from a
 * ChatSummary: our request texts, their setup, encryption on.
 */
public final class RowUpdateTask implements Runnable {
    /**
     * A one-element array shared with the task's creator, who can raise it while the countdown
     * runs. Each tick lowers it by one.
     */
    public final int[] secondsLeft;
    public final AlertDialog dialog;
    public final TextView subtitle;
    public final Activity activity;
    public final Handler handler;
    /**
     * Holds the Runnable posted for the next tick. Its creator sets it, normally to this task.
     */
    public final Runnable[] refresh;
    public final int kind;
    public final BottomSheetDialog sheet;
    public final View root;
    public final ChatSummary summary;
    public final String contact;
    public final String name;

    /**
     * Countdown constructor; the sheet fields stay null.
     */
    public RowUpdateTask(int[] secondsLeft, AlertDialog dialog, TextView subtitle, Activity activity, Handler handler,
                         Runnable[] refresh, int kind) {
        this.secondsLeft = secondsLeft;
        this.dialog = dialog;
        this.subtitle = subtitle;
        this.activity = activity;
        this.handler = handler;
        this.refresh = refresh;
        this.kind = kind;
        this.sheet = null;
        this.root = null;
        this.summary = null;
        this.contact = null;
        this.name = null;
    }

    /**
     * Sheet constructor; the countdown fields stay null.
     */
    public RowUpdateTask(Activity activity, BottomSheetDialog sheet, View root, ChatSummary summary, String contact,
                         String name, int kind) {
        this.activity = activity;
        this.sheet = sheet;
        this.root = root;
        this.summary = summary;
        this.contact = contact;
        this.name = name;
        this.kind = kind;
        this.secondsLeft = null;
        this.dialog = null;
        this.subtitle = null;
        this.handler = null;
        this.refresh = null;
    }

    @Override
    public final void run() {
        if (kind == 2) {
            showRequest();
            return;
        }
        // Checked before showing, so a start of 3 shows 3, 2 and 1 on three ticks and the fourth
        // tick dismisses. A start of 0 or less dismisses at once.
        if (secondsLeft[0] <= 0) {
            dialog.dismiss();
            return;
        }
        subtitle.setText(activity.getString(R.string.secret_seconds_left, secondsLeft[0]));
        // Lowered after the text is set, so the subtitle shows the value from before this tick.
        secondsLeft[0]--;
        // The chain continues one second later with whatever refresh[0] holds, and stops only at
        // the dismiss branch above.
        handler.postDelayed(refresh[0], 1000);
    }

    /**
     * Our request: its texts until all arrived (with a bar while they go out), then their setup
     * while its pieces arrive, then encryption on. As in the answer sheet, a done but unverified
     * setup offers the safety number comparison.
     */
    private void showRequest() {
        ListRecord record = summary.status;
        ReportBitSet progress = summary.key;
        Header theirs = summary.pinned;
        boolean live = record.isEncrypted();
        boolean verified = record.flagged;
        // Arrived if encryption is already on, or if the delivered count has reached pieceCount.
        // With no progress and not live, it is false.
        boolean arrived = live || progress != null && progress.delivered.cardinality() >= progress.pieceCount;
        // Expiry only counts while the request has not arrived, and it is judged against the
        // current wall-clock time.
        boolean expired = !arrived && progress != null && progress.isExpired(System.currentTimeMillis());
        ((TextView) root.findViewById(R.id.progress_title)).setText(live
                ? activity.getString(R.string.setup_live_on_title) : activity.getString(R.string.setup_live_title, name));
        ((TextView) root.findViewById(R.id.progress_body)).setText(live
                ? activity.getString(verified ? R.string.setup_live_on_verified : R.string.setup_live_on_body, name)
                : activity.getString(R.string.setup_line_waiting_for_answer, name));
        // The order of the checks decides the text: arrived, then expired, then no progress yet,
        // then live counts. Inside the arrived branch, progress can be null only when live.
        String ours;
        if (arrived) {
            ours = progress == null ? activity.getString(R.string.setup_live_ours_done)
                    : activity.getString(R.string.setup_request_arrived, progress.pieceCount);
        } else if (expired) {
            // progress is non-null here because expired requires it.
            ours = activity.getString(R.string.setup_live_no_reports_answer, progress.pieceCount, name);
        } else if (progress == null) {
            ours = activity.getString(R.string.setup_live_ours_sending);
        } else {
            ours = activity.getString(R.string.setup_live_ours_line, progress.sent.cardinality(), progress.pieceCount,
                    progress.delivered.cardinality());
            if (progress.failed.cardinality() > 0) {
                // The failure count is added only when at least one piece failed.
                ours += activity.getString(R.string.setup_progress_failed, progress.failed.cardinality());
            }
        }
        // Sent and arrived texts each count for half, as in the answer sheet.
        int oursPercent = arrived || expired || progress == null ? -1
                : (progress.delivered.cardinality() + progress.sent.cardinality()) * 50 / Math.max(1, progress.pieceCount);
        // Example: with 5 pieces, 4 sent and 2 delivered, (2 + 4) * 50 / 5 = 60. A value of -1
        // hides the bar, and Math.max keeps a pieceCount of 0 from dividing by zero.
        WispUtils.bindStepRow(activity, root.findViewById(R.id.step_ours), activity.getString(R.string.setup_line_request),
                ours, arrived, !arrived, oursPercent);
        // Their setup: the pieces that came so far, while it is still arriving.
        int theirsPercent = live || theirs == null ? -1 : theirs.flags * 100 / Math.max(1, theirs.size);
        // The bar is flags over size by integer division, so 3 of 8 gives 37. The row shows done
        // once live, and in progress once our request has arrived but encryption is not on yet.
        WispUtils.bindStepRow(activity, root.findViewById(R.id.step_accept),
                activity.getString(R.string.setup_live_their_setup, name),
                live ? activity.getString(R.string.setup_live_accepted)
                        : activity.getString(R.string.setup_line_waiting_for_answer, name),
                live, arrived && !live, theirsPercent);
        // The last row is done only when live, never in progress, and never has a bar.
        WispUtils.bindStepRow(activity, root.findViewById(R.id.step_answer),
                activity.getString(R.string.setup_live_on_title),
                live ? activity.getString(verified ? R.string.setup_live_on_verified : R.string.setup_live_on_body, name) : "",
                live, false, -1);
        TextView primary = (TextView) root.findViewById(R.id.progress_primary);
        TextView secondary = (TextView) root.findViewById(R.id.progress_secondary);
        // The accent colour is set on every call, whichever branch follows.
        secondary.setTextColor(activity.getColor(R.color.accent));
        // Live but unverified: the primary button opens the comparison for this contact, and the
        // secondary one just closes the sheet.
        if (live && !verified) {
            primary.setText(R.string.setup_live_compare);
            primary.setOnClickListener(new DismissAndOpenClickListener(sheet, activity, contact, 2));
            secondary.setVisibility(View.VISIBLE);
            secondary.setText(R.string.qr_done);
            secondary.setOnClickListener(new DialogDismissListener(sheet, 2));
        } else {
            // Otherwise one button closes the sheet. It reads done when live and close while still
            // waiting.
            primary.setText(live ? R.string.qr_done : R.string.setup_live_close);
            primary.setOnClickListener(new DialogDismissListener(sheet, 3));
            secondary.setVisibility(View.GONE);
        }
    }
}
