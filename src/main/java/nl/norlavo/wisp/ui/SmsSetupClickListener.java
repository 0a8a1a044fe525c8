/*
 * Handles the buttons of the encrypted-SMS offer sheet and one voice note button, with kind
 * choosing the branch and the types of the four Object fields. Kind 0 fills the sheet and wires
 * its send and meet buttons to new listeners of kinds 1 and 2 on the same activity, sheet, address
 * and label. Kind 1 starts the setup and kind 2 shows the shared choice. Any other kind hands
 * voice notes to an executor.
 */
package nl.norlavo.wisp.ui;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import java.util.concurrent.Executor;

import nl.norlavo.wisp.R;

import app.session.UiTask2;

import com.google.android.material.bottomsheet.BottomSheetDialog;

import app.voice.VoiceNote;

/** View-click dispatcher by kind. */
public final class SmsSetupClickListener implements View.OnClickListener {
    public final int kind;
    /**
     * For kinds 0 to 2 these four fields hold the Activity, BottomSheetDialog, address String and
     * label String. For other kinds they hold an Executor, a VoiceNote array, a Handler and a
     * SoundPlayer.
     */
    public final Object context;
    public final Object sheet;
    public final Object address;
    public final Object message;

    public SmsSetupClickListener(Object context, Object sheet, Object address, Object message,
                                 int kind) {
        this.kind = kind;
        this.context = context;
        this.sheet = sheet;
        this.address = address;
        this.message = message;
    }

    @Override public void onClick(View view) {
        switch (kind) {
            case 0 -> showEncryptSheet(view);
            case 1 -> startSetup(view);
            case 2 -> showMeetChoice(view);
            default -> loadVoiceNotes(view);
        }
    }

    /** Starts the SMS setup on a background thread and shows its progress in the sheet. */
    private void startSetup(View ignored) {
        Activity a = (Activity) context;
        BottomSheetDialog d = (BottomSheetDialog) sheet;
        String addr = (String) address;
        String label = (String) message;
        // The task gets a handler bound to the main looper, which lets it post UI work from its
        // own thread.
        Handler main = new Handler(Looper.getMainLooper());
        new Thread(new UiTask2(a, addr, main, d, 3), "sms-setup").start();
        // The progress view is set up on the calling thread right after the thread starts, without
        // waiting for it.
        WispUtils.setupEncryptProgress(a, d, addr, label);
    }

    /** Delegate to the shared choice. */
    private void showMeetChoice(View ignored) {
        Activity a = (Activity) context;
        BottomSheetDialog sheetDialog = (BottomSheetDialog) sheet;
        String addr = (String) address;
        String label = (String) message;
        WispUtils.bindEncryptChoice(a, sheetDialog, addr, label);
    }

    /** Fills the sheet with the offer to set up encryption. */
    private void showEncryptSheet(View ignored) {
        Activity a = (Activity) context;
        BottomSheetDialog d = (BottomSheetDialog) sheet;
        String addr = (String) address;
        String label = (String) message;
        // Inflating with a null parent is fine here, since setContentView below places the view in
        // the sheet.
        View v = a.getLayoutInflater().inflate(R.layout.sheet_encrypt_sms, null);
        ((TextView) v.findViewById(R.id.sms_body)).setText(
                a.getString(R.string.encrypt_sms_body, label));
        ((TextView) v.findViewById(R.id.from_you)).setText(
                a.getString(R.string.encrypt_sms_about, 12));
        ((TextView) v.findViewById(R.id.from_them_label)).setText(
                a.getString(R.string.encrypt_sms_from_them, label));
        ((TextView) v.findViewById(R.id.from_them)).setText(
                a.getString(R.string.encrypt_sms_about, 11));
        TextView send = v.findViewById(R.id.send);
        send.setText(a.getString(R.string.encrypt_sms_send, 12));
        send.setOnClickListener(new SmsSetupClickListener(a, d, addr, label, 1));
        v.findViewById(R.id.meet).setOnClickListener(
                new SmsSetupClickListener(a, d, addr, label, 2));
        d.setContentView(v);
    }

    /** Hands the voice notes to a background task. */
    private void loadVoiceNotes(View ignored) {
        Executor executor = (Executor) context;
        VoiceNote[] notes = (VoiceNote[]) sheet;
        Handler handler = (Handler) address;
        SoundPlayer callback = (SoundPlayer) message;
        executor.execute(new DispatchTask(notes, handler, callback, 21));
    }
}
