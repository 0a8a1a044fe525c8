/*
 * A Runnable whose kind field picks one of four jobs, each reading its inputs from the same seven
 * untyped slots. Kind 0 tries to send a list change as a type 10 attachment and, if that fails,
 * hands the list to a UiTask2 on ListStore's load executor before reporting the outcome. Kind 1
 * revalidates a phone-number pattern dialog, kind 2 opens a SIM choice for a chat if the activity
 * still exists, and kind 3 fills a setup progress bottom sheet from a ListRecord and its
 * ReportBitSet. Each branch casts the slots to fixed types, so a constructor must place each
 * argument where that branch reads it.
 */
package app.features;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.TextView;

import app.attachment.Attachment;
import app.chat.ChatSession;
import app.math.WireFrames;
import app.media.AppUtils;
import app.setup.ReportBitSet;
import app.session.UiTask2;
import app.session.ListRecord;
import app.session.MessageMatcher;
import app.session.SecureMessenger;
import app.session.TransmitTask;


import app.chat.ChatLoadCallback;
import app.chat.ChatPageCallback;

import androidx.core.content.ContextCompat;
import androidx.appcompat.app.AlertDialog;


import nl.norlavo.wisp.R;
import nl.norlavo.wisp.ui.CombineActivity;
import nl.norlavo.wisp.ui.DialogDismissListener;
import nl.norlavo.wisp.ui.DismissAndOpenClickListener;
import nl.norlavo.wisp.ui.ListResultConsumer;
import nl.norlavo.wisp.ui.PhoneGameHelper;
import nl.norlavo.wisp.ui.WispUtils;

import com.google.android.material.bottomsheet.BottomSheetDialog;

import java.util.ArrayList;
import java.util.BitSet;
import java.util.HashMap;
import java.util.List;

public final class SetupTask implements Runnable {
    /**
     * Selects the branch of run; the two typed constructors fix it at 3 and 1, and the generic one
     * takes it from the caller.
     */
    public final int kind;
    /**
     * The seven slots hold different types for each kind, and their names do not describe their
     * contents in every branch.
     */
    public final Object host;
    public final Object text;
    public final Object data;
    public final Object view;
    public final Object group;
    public final Object extra;
    public final Object other;

    /**
     * Builds a kind 3 task; contact goes into text and the dialog into data, which is where the
     * kind 3 branch reads them.
     */
    public SetupTask(Activity activity, BottomSheetDialog dialog, View view, ListRecord record, ReportBitSet progress,
            String contact, String name) {
        super();
        this.kind = 3;
        this.host = activity;
        this.data = dialog;
        this.view = view;
        this.group = record;
        this.extra = progress;
        this.text = contact;
        this.other = name;
    }

    /**
     * Builds a kind 1 task, with the buttons in text and the context in host.
     */
    public SetupTask(RadioButton[] buttons, String[] patterns, EditText patternInput, AlertDialog dialog,
            EditText numberInput, TextView result, Context context) {
        super();
        this.kind = 1;
        this.text = buttons;
        this.data = patterns;
        this.view = patternInput;
        this.group = dialog;
        this.extra = numberInput;
        this.other = result;
        this.host = context;
    }

    /**
     * Stores arguments in the order host, text, data, view, group, extra, other. For kind 0 these
     * are context, address, payload, matcher, list, previous list and callback; for kind 2 they
     * are activity, contact, session, list, pages, key and map.
     */
    public SetupTask(
            final Object arg1,
            final Object arg2,
            final Object arg3,
            final Object arg4,
            final Object arg5,
            final Object arg6,
            final Object arg7,
            final int kind) {
        super();
        this.kind = kind;
        this.host = arg1;
        this.text = arg2;
        this.data = arg3;
        this.view = arg4;
        this.group = arg5;
        this.extra = arg6;
        this.other = arg7;
    }

    @Override  // java.lang.Runnable
    public void run() {
        switch (this.kind) {
            case 0: {
                Context context = (Context) this.host;
                String address = (String) this.text;
                byte[] payload = (byte[]) this.data;
                MessageMatcher matcher = (MessageMatcher) this.view;
                app.list.codec.ListStore list = (app.list.codec.ListStore) this.group;
                app.list.codec.ListStore previous = (app.list.codec.ListStore) this.extra;
                ListResultConsumer callback = (ListResultConsumer) this.other;
                // Stays false unless every check below passes and sendOrQueue returns 1.
                boolean sent = false;
                SecureMessenger messenger = SmsFacade.getStore(context);
                if (messenger.allowsSending(address)) {
                    String canonical = messenger.canonicalAddress(address);
                    if (messenger.resolveSessionAddress(canonical) != null) {
                        // Type 10 is also the only leading byte value that ListStore.readVersion
                        // accepts.
                        Attachment attachment = new Attachment(10, 1, payload);
                        byte[] bytes = attachment.toBytes();
                        // A payload needing more than 255 frames is not sent and takes the
                        // fallback path.
                        if (WireFrames.frameCount(bytes.length) <= 255) {
                            String displayText = attachment.toDisplayText();
                            TransmitTask task = new TransmitTask(messenger, address, displayText, bytes, 2);
                            if (messenger.sendOrQueue(address, canonical, bytes, task, matcher) == 1) {
                                sent = true;
                            }
                        }
                    }
                }

                if (!sent) {
                    // The single-thread load executor runs this UiTask2 after any earlier load
                    // tasks.
                    ListStore.loadExecutor.execute(new UiTask2(context, address, list, previous, 1));
                }

                // The callback is called exactly once per run, on the thread running this task,
                // whether or not the send happened.
                callback.accept(sent);
                return;
            }
            case 1: {
                RadioButton[] buttons = (RadioButton[]) this.text;
                String[] patterns = (String[]) this.data;
                EditText patternInput = (EditText) this.view;
                AlertDialog dialog = (AlertDialog) this.group;
                EditText numberInput = (EditText) this.extra;
                TextView result = (TextView) this.other;
                Context context = (Context) this.host;
                // The last checked button wins, and index 0 is used when none is checked; with
                // buttons 0 and 2 checked, selected is 2.
                int selected = 0;
                for (int i = 0; i < buttons.length; i++) {
                    if (buttons[i].isChecked()) {
                        selected = i;
                    }
                }

                // The pattern input is editable, and its text validated, only while the selected
                // pattern is the custom one.
                boolean custom = patterns[selected].equals("custom");
                patternInput.setEnabled(custom);
                String error = null;
                if (custom) {
                    error = AppUtils.validatePattern(patternInput.getText().toString());
                }
                // The positive button stays disabled while the custom pattern has an error.
                dialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(error == null);
                String number = numberInput.getText().toString().trim();
                // A pattern error takes priority over the number test, and an empty number clears
                // the result line.
                if (error != null) {
                    result.setText(error);
                    result.setTextColor(ContextCompat.getColor(context, R.color.error));
                } else if (number.isEmpty()) {
                    result.setText("");
                } else {
                    // The typed pattern text is passed even when a preset is selected.
                    String pattern = AppUtils.getPhoneNumberPattern(patterns[selected],
                            patternInput.getText().toString());
                    // A number is shown as allowed only if it is a phone number and matches the
                    // chosen pattern.
                    boolean allowed = SecureMessenger.isPhoneNumber(number) && AppUtils.matchesPattern(pattern, number);
                    result.setText(allowed ? R.string.numbers_test_allowed : R.string.numbers_test_blocked);
                    result.setTextColor(ContextCompat.getColor(context, allowed ? R.color.accent : R.color.error));
                }

                return;
            }
            case 2: {
                CombineActivity activity = (CombineActivity) this.host;
                String contact = (String) this.text;
                ChatSession session = (ChatSession) this.data;
                List list = (List) this.view;
                ArrayList pages = (ArrayList) this.group;
                String key = (String) this.extra;
                HashMap map = (HashMap) this.other;
                // The task may run after the activity is gone, and in that case nothing is shown.
                if (!activity.isDestroyed()) {
                    PhoneGameHelper.showSimChoice(activity, 3, contact, session,
                            new ChatLoadCallback(list, pages, key, key, map), true,
                            new ChatPageCallback(activity, list, map, 1));
                }
                return;
            }
            case 3: {
                Activity activity = (Activity) this.host;
                BottomSheetDialog dialog = (BottomSheetDialog) this.data;
                View root = (View) this.view;
                ListRecord record = (ListRecord) this.group;
                ReportBitSet progress = (ReportBitSet) this.extra;
                String contact = (String) this.text;
                String name = (String) this.other;
                boolean live = record.isEncrypted();
                boolean verified = record.flagged;
                // Done needs an encrypted record and either no progress data or every piece
                // delivered; with pieceCount 4, delivered 4 counts as done but 3 does not.
                boolean done = live && (progress == null || progress.delivered.cardinality() >= progress.pieceCount);
                ((TextView) root.findViewById(R.id.progress_title))
                        .setText(done ? activity.getString(R.string.setup_live_on_title)
                        : activity.getString(R.string.setup_live_title, name));
                ((TextView) root.findViewById(R.id.progress_body))
                        .setText(done
                        ? activity.getString(verified ? R.string.setup_live_on_verified
                        : R.string.setup_live_on_body, name)
                        : activity.getString(R.string.setup_live_answer_body, name));
                // The first two step rows are bound with fixed flags and -1, whatever the
                // progress.
                WispUtils.bindStepRow(activity, root.findViewById(R.id.step_ours),
                        activity.getString(R.string.setup_live_their_setup, name),
                        activity.getString(R.string.setup_live_ours_done), true, false, -1);
                WispUtils.bindStepRow(activity, root.findViewById(R.id.step_accept),
                        activity.getString(R.string.setup_live_you_accepted),
                        activity.getString(R.string.setup_live_accepted), true, false, -1);
                // Expiry is checked only while setup is not done and progress data exists.
                boolean expired = !done && progress != null && progress.isExpired(System.currentTimeMillis());
                String status;
                // Status is chosen in this order: done, then expired, then no progress data yet,
                // then the sent, total and delivered counts.
                if (done) {
                    status = activity.getString(R.string.setup_live_ours_done);
                } else if (expired) {
                    status = activity.getString(R.string.setup_live_no_reports_answer,
                            Integer.valueOf(progress.pieceCount), name);
                } else if (progress == null) {
                    status = activity.getString(R.string.setup_live_ours_sending);
                } else {
                    BitSet failed = progress.failed;
                    String line = activity.getString(R.string.setup_live_ours_line,
                            Integer.valueOf(progress.sent.cardinality()), Integer.valueOf(progress.pieceCount),
                            Integer.valueOf(progress.delivered.cardinality()));
                    // The failure count is appended only when at least one piece failed.
                    status = failed.cardinality() > 0
                            ? line + activity.getString(R.string.setup_progress_failed,
                            Integer.valueOf(failed.cardinality())) : line;
                }

                View answerRow = root.findViewById(R.id.step_answer);
                String answerTitle = activity.getString(R.string.setup_live_your_answer);
                int percent;
                if (!done && !expired && progress != null) {
                    // Sent and received parts each count for half of the progress.
                    int sentCount = progress.sent.cardinality();
                    // Example: pieceCount 4, sent 4 and delivered 2 give (2 + 4) * 50 / 4 = 75;
                    // Math.max stops a pieceCount of 0 from dividing by zero.
                    percent = (progress.delivered.cardinality() + sentCount) * 50 / Math.max(1, progress.pieceCount);
                } else {
                    // -1 is passed when no percentage applies, the same value used for the first
                    // two rows.
                    percent = -1;
                }

                WispUtils.bindStepRow(activity, answerRow, answerTitle, status, done, !done, percent);
                TextView primary = (TextView) root.findViewById(R.id.progress_primary);
                TextView secondary = (TextView) root.findViewById(R.id.progress_secondary);
                secondary.setTextColor(activity.getColor(R.color.accent));
                // Done but unverified shows two buttons: a compare button using
                // DismissAndOpenClickListener with the contact, and a done button using
                // DialogDismissListener.
                if (done && !verified) {
                    primary.setText(R.string.setup_live_compare);
                    primary.setOnClickListener(new DismissAndOpenClickListener(dialog, activity, contact, 2));
                    secondary.setVisibility(View.VISIBLE);
                    secondary.setText(R.string.qr_done);
                    secondary.setOnClickListener(new DialogDismissListener(dialog, 2));
                } else {
                    // Otherwise only the primary button shows, labelled close while setup is in
                    // progress and done once it has finished.
                    primary.setText(!done ? R.string.setup_live_close : R.string.qr_done);
                    primary.setOnClickListener(new DialogDismissListener(dialog, 3));
                    secondary.setVisibility(View.GONE);
                }
                return;
            }
            default:
                // No other kind is built anywhere.
                throw new IllegalStateException("SetupTask kind " + this.kind);
        }
    }
}
