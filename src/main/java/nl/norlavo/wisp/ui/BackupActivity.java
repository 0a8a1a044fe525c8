/*
 * Runs the backup screen: creating a backup, restoring one, and optionally tying either to a
 * YubiKey read over NFC. onCreate wires the buttons and, for a backup file opened from elsewhere,
 * asks before restoring it. runWithYubikey shows a tap dialog and starts NFC discovery; its result
 * reaches the caller's ByteCallback through a SessionKey. restoreBackup reports progress and
 * results through postToMain, which updateStep applies to the rows in stepsContainer while
 * pendingDialog is showing.
 */
package nl.norlavo.wisp.ui;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import android.net.Uri;
import android.nfc.NfcAdapter;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.materialswitch.MaterialSwitch;
import com.google.android.material.progressindicator.LinearProgressIndicator;

import com.yubico.yubikit.android.transport.nfc.NfcConfiguration;
import com.yubico.yubikit.android.transport.nfc.NfcNotAvailable;

import app.util.ActionKind;
import keys.SessionKey;
import app.core.SmsBackupHelper;
import nl.norlavo.wisp.crypto.BackupException;
import app.restore.RestoreResult;

import nl.norlavo.wisp.R;

import util.views.ChessRegistry;

public class BackupActivity extends BaseWispActivity {
    public static final int DEFAULT_MODE = 0;

    public MaterialSwitch yubikeySwitch;
    public TextView statusText;
    public MaterialButton createButton, restoreButton;

    /**
     * Creates a new document with the binary MIME type; the chosen location goes to BackupCallback
     * with tag 1.
     */
    public final ActivityResultLauncher pickLauncher = registerForResult(new BackupCallback(this, 1),
            new ActivityResultContracts.CreateDocument("application/octet-stream"));
    /**
     * Opens an existing document; the chosen file goes to BackupCallback with tag 2.
     */
    public final ActivityResultLauncher saveLauncher = registerForResult(new BackupCallback(this, 2),
            new ActivityResultContracts.OpenDocument());

    /** Shown while waiting for the YubiKey to be tapped. */
    public androidx.appcompat.app.AlertDialog tapDialog;
    /** Shows the restore steps held in {@link #stepsContainer}. */
    public androidx.appcompat.app.AlertDialog pendingDialog;
    /**
     * Null whenever no steps dialog is showing, so updateStep calls made then do nothing.
     */
    public LinearLayout stepsContainer;

    public YubiKeyReader yubikeyManager;
    public byte[] pendingBackup, pendingSecret;

    @Override
    public final void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // FLAG_SECURE blocks screenshots and showing this screen on non-secure displays.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);
        setContentWithInsets(R.layout.activity_backup);

        yubikeyManager = new YubiKeyReader(this);
        yubikeySwitch = findViewById(R.id.yubikey_switch);
        statusText = findViewById(R.id.status);
        createButton = findViewById(R.id.create);
        restoreButton = findViewById(R.id.restore);

        final NfcAdapter nfc = NfcAdapter.getDefaultAdapter(this);
        if (nfc == null || !nfc.isEnabled()) {
            // Without working NFC no YubiKey can be read; say whether NFC is off or missing.
            yubikeySwitch.setEnabled(false);
            // This second adapter lookup tells the two cases apart: an adapter that exists but is
            // disabled means NFC is off, while no adapter means the device has no NFC hardware.
            yubikeySwitch.setText(NfcAdapter.getDefaultAdapter(this) != null
                    ? R.string.backup_yubikey_no_nfc : R.string.backup_yubikey_no_nfc_hardware);
        }

        createButton.setOnClickListener(new BackupClickListener(this, 0));
        restoreButton.setOnClickListener(new BackupClickListener(this, 1));

        // A backup file opened from elsewhere lands here; ask before restoring it.
        final Uri file = getIntent().getBooleanExtra("opened_file", false) ? getIntent().getData() : null;
        // The null check limits the prompt to the first creation, so recreating the activity does
        // not show it again.
        if (file != null && savedInstanceState == null) {
            final var dialog = new MaterialAlertDialogBuilder(this)
                    .setTitle(R.string.backup_open_title)
                    .setMessage(R.string.backup_open_body)
                    .setNegativeButton(android.R.string.cancel, null)
                    .setPositiveButton(R.string.backup_open_restore,
                            new DialogClickListener2(this, 0, file));
            dialog.show();
        }
    }

    @Override
    public final void onPause() {
        // Stopping the reader ends NFC discovery while the screen is not in front.
        yubikeyManager.stop();
        // A tap still pending is abandoned, so the buttons have to come back.
        if (tapDialog != null) {
            // setButtonsEnabled takes an isDisabled flag, so false here re-enables both buttons.
            setButtonsEnabled(false);
        }
        dismissTapDialog();
        super.onPause();
    }

    public final void runWithYubikey(final byte[] pw, final ByteCallback onContinue) {
        final var builder = new MaterialAlertDialogBuilder(this)
                .setTitle(R.string.yubikey_tap_title)
                .setMessage(R.string.yubikey_tap_body)
                .setNegativeButton(android.R.string.cancel, new ActionClickListener2(0, this));
        // Not cancelable means the dialog can only be left through its cancel button.
        builder.P.mCancelable = false;
        tapDialog = builder.show();

        final YubiKeyReader manager = yubikeyManager;
        final SessionKey callback = new SessionKey(this, 1, onContinue);
        final BackupActivity activity = (BackupActivity) manager.activity;
        try {
            // Set before discovery starts and cleared again if discovery throws.
            manager.listening = true;
            manager.manager.startNfcDiscovery(new NfcConfiguration(), activity,
                    new ConnectionCallback(manager, pw, callback, 0));
        } catch (final NfcNotAvailable e) {
            // NFC is not available: report it the same way a failed tap is reported.
            manager.listening = false;
            // An adapter that exists means NFC is only turned off; none means there is no NFC
            // hardware.
            final int message = NfcAdapter.getDefaultAdapter(activity) != null
                    ? R.string.yubikey_no_nfc : R.string.yubikey_no_nfc_hardware;
            final BackupActivity target = callback.activity;
            target.dismissTapDialog();
            target.setButtonsEnabled(false);
            target.showStatus(target.getString(message));
        }
    }

    /** Updates one row of the restore steps. */
    public final void updateStep(final int index, final boolean done, final String title, final String detail,
            final int percent) {
        if (stepsContainer == null) {
            return;
        }
        // index must name an existing row, since getChildAt returns null otherwise and the next
        // line would throw.
        final View row = stepsContainer.getChildAt(index);
        ((ImageView) row.findViewById(R.id.step_mark)).setImageResource(
                done ? R.drawable.ic_step_done : R.drawable.ic_step_open);
        ((TextView) row.findViewById(R.id.step_title)).setText(title);
        final TextView line = row.findViewById(R.id.step_line);
        line.setText(detail);
        line.setVisibility(detail == null ? View.GONE : View.VISIBLE);
        // A negative percentage hides the bar.
        final LinearProgressIndicator bar = row.findViewById(R.id.step_bar);
        // For example, percent -1 hides the bar, while 40 shows it and animates it to 40.
        bar.setVisibility(percent < 0 ? View.GONE : View.VISIBLE);
        if (percent >= 0) {
            bar.setProgressCompat(percent, true);
        }
    }

    public final void dismissPendingDialog() {
        if (pendingDialog != null && pendingDialog.isShowing()) {
            pendingDialog.dismiss();
        }
        // Clearing stepsContainer as well makes any later updateStep calls no-ops.
        pendingDialog = null;
        stepsContainer = null;
    }

    public final void dismissTapDialog() {
        if (tapDialog != null && tapDialog.isShowing()) {
            tapDialog.dismiss();
        }
        // Nulling the field matters because onPause treats a non-null tapDialog as a tap still
        // pending.
        tapDialog = null;
    }

    /**
     * The restore runs on the calling thread, and all UI work is posted to the main thread in
     * order: step 3 first, then the result or an error, then step 5 last.
     */
    public final void restoreBackup(final byte[] backup, final byte[] keyResponse) {
        postToMain(new BackupStepTask(this, 3));
        try {
            final RestoreResult result = SmsBackupHelper.restoreBackup(this, backup, keyResponse, new ChessRegistry(this));
            postToMain(new androidx.activity.RunnableDispatcher(this, 17, result));
        } catch (final BackupException e) {
            postToMain(new BackupResultRunnable(this, e, 1));
        } catch (final Exception e) {
            postToMain(new BackupStepTask(this, 4));
        }
        // The secret is dropped after either outcome, before the final step is posted.
        pendingSecret = null;
        postToMain(new BackupStepTask(this, 5));
    }

    /** Explains why a file could not be restored. */
    public final void showRestoreError(final int reason) {
        setButtonsEnabled(false);
        // ActionKind.ordinal turns reason into an index, and every index from 3 up shows the
        // wrong-identity message.
        showStatus(getString(switch (ActionKind.ordinal(reason)) {
            case 0 -> R.string.backup_not_a_backup;
            case 1 -> R.string.backup_newer_version;
            case 2 -> R.string.backup_needs_yubikey;
            default -> R.string.backup_wrong_identity;
        })
        );
    }

    /**
     * The flag is inverted: true disables both buttons and false enables them.
     */
    public final void setButtonsEnabled(final boolean isDisabled) {
        createButton.setEnabled(!isDisabled);
        restoreButton.setEnabled(!isDisabled);
    }

    public final void showStatus(final String text) {
        statusText.setText(text);
        // The status view may start hidden, so each message also makes it visible.
        statusText.setVisibility(View.VISIBLE);
    }

}
