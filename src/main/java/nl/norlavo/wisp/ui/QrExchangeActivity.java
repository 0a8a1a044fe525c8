/*
 * Runs the on-screen steps by which this phone and one contact's phone, given by the address
 * extra, trade setup data. The data goes by QR codes (shown on screen, read by camera or by NFC
 * reader mode) or as text sent through another app and pasted back. The int field state holds one
 * of nine step constants. updateUi derives the title, body, buttons, code image and reader mode
 * from state and from flags such as shared, withoutCode and setupSent. Slow work runs on executor
 * as task objects, whose results come back to the main thread through postToMain. PendingQr's
 * current and previous slots are swapped under a lock on PendingQr.class in onPause and onResume.
 */
package nl.norlavo.wisp.ui;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import android.content.ClipDescription;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.nfc.NfcAdapter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.StyleSpan;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.slider.Slider;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.HashSet;
import java.util.List;

import cache.SessionKey;
import app.core.CancelPairingTask;
import app.features.MessageStore;
import app.features.SmsFacade;
import app.math.BackupKeyStore;
import app.messaging.ContactNames;
import app.messaging.MessageUtils;
import app.exchange.PendingQr;
import nl.norlavo.wisp.R;
import app.session.ChunkInfo;
import app.session.CodedException;
import app.session.SecureMessenger;
import app.session.SetupState;
import app.util.ActionKind;
import m.HostTask;

/**
 * The activity serves one contact at a time; onNewIntent restarts it when an intent names a
 * different address.
 */
public class QrExchangeActivity extends BaseWispActivity {

    public static final int DEFAULT_CODE = 0;
    public static final int DEFAULT_FLAGS = 0;

    private static final String TAG = "QrExchange";
    /** After this long without a code the user may go on without one */
    private static final long TIMEOUT_MS = 120_000L;
    static final int KEPT_RECENT = 15;

    // Exchange states
    private static final int WAITING_FOR_CODE = 1;
    private static final int CHOOSE = 2;
    private static final int SHOWING_FIRST = 3;
    private static final int RECEIVING = 4;
    private static final int SHOWING_REPLY = 5;
    private static final int DONE = 6;
    /**
     * The SHARE_* states belong to the text-sharing path; updateShareSteps and the pasted-text
     * preview in updateUi read them.
     */
    private static final int SHARE_FIRST = 7;
    private static final int SHARE_SECOND = 8;
    private static final int SHARE_ANSWERED = 9;

    // Results of getNfcState()
    private static final int NFC_NO_HARDWARE = 1;
    private static final int NFC_OFF = 2;
    private static final int NFC_ON = 3;

    /**
     * onCreate finishes at once when this extra is missing, and onNewIntent compares it with the
     * current address.
     */
    private static final String EXTRA_ADDRESS = "address";

    public TextView titleView;
    public TextView bodyView;
    public TextView errorView;
    public ImageView qrView;
    public MaterialButton primaryButton;
    public MaterialButton secondaryButton;
    public MaterialButton sizeToggleButton;

    /** The code shown on screen */
    public byte[] qrCodeBytes;
    /**
     * Chooses the label of sizeToggleButton and is handed to the background task that draws the
     * code in showQrCode.
     */
    public boolean qrBigger;
    public int lastState;
    public boolean readerModeEnabled;
    /** True between onResume and onPause */
    public volatile boolean resumed;

    /**
     * Zero means no validity time is known yet, so getValidityText shows the generic validity
     * text.
     */
    public long validUntil;
    /**
     * Holds the last state-name/setupSent key used by getValidityText; a new key clears validUntil
     * and queues a new lookup.
     */
    public String lastSetupState;
    /**
     * Chooses between the share-before and the valid-until wording once validUntil is known.
     */
    public boolean validityShareBefore;
    /**
     * Changed only in onWindowFocusChanged; in the first sharing step it decides whether paste or
     * share is the primary button.
     */
    public boolean clipboardHasText;
    public boolean shared;
    /**
     * In updateShareSteps, WAITING_FOR_CODE with codeSent set counts as the other side having
     * started, so the step labels are told from their side.
     */
    public boolean codeSent;
    // Tracks the progress of sharing the setup codes
    public boolean setupSent;
    public String address;
    /**
     * In the waiting branch of updateUi this replaces the normal body and buttons with the
     * other-SIM text and a second send button.
     */
    public boolean otherSimDetected;
    /**
     * Set in onCreate; updateUi compares the time since then with TIMEOUT_MS to add the slow-code
     * text and the go-on-without-code button.
     */
    public long startedAt;
    /**
     * Passed to SmsFacade.acceptPastedSetup, hides the by_sound button, and changes the intro text
     * in the choose and first-share steps.
     */
    public boolean withoutCode;
    /**
     * Read only for the preview in SHARE_ANSWERED: the first 22 characters of up to two chunks
     * plus the rounded total length.
     */
    public List<String> shareChunks = new ArrayList<>();
    /**
     * Starts empty so the format strings that take the name still work before the contact's name
     * is loaded.
     */
    public String peerName = "";
    /**
     * Starts at WAITING_FOR_CODE; beginReceiving and other code set it, and each change must be
     * followed by updateUi for the screen to match.
     */
    public int state = WAITING_FOR_CODE;
    public final HashSet<String> seenCodes = new HashSet<>();
    /**
     * Read only in the finished non-shared branch, where false switches to the unverified done
     * text.
     */
    public boolean verified = true;

    /**
     * Posted in onCreate with a delay of TIMEOUT_MS and removed in onDestroy, so it cannot run
     * after the activity is gone.
     */
    public final QrExchangeTask timeoutRunnable = new QrExchangeTask(this, 0);

    // Registered with SmsFacade while the activity is started
    public final QrExchangeTask connectionListener = new QrExchangeTask(this, 1);

    /**
     * Bound to the main looper, so tasks posted here may touch views.
     */
    public final Handler mainHandler = new Handler(Looper.getMainLooper());

    /** Brightness used while a code is shown (1 = max) */
    public float screenBrightness = 1.0F;
    /** Frames cycled through while a code is shown */
    public ArrayList pendingFrames = new ArrayList<>();
    public final SessionKey scanBuffer = new SessionKey(KEPT_RECENT);

    public final ActivityResultLauncher permissionLauncher =
            registerForResult(new QrScanResultListener(this, 0), new ActivityResultContracts.StartActivityForResult());

    // Launches the QR scanner
    public final ActivityResultLauncher scannerLauncher = registerForResult(
            new QrScanResultListener(this, 1),
            new QrScanContract());

    /**
     * Posted 1300 ms after onResume when more than one frame is pending, and removed in onPause,
     * showQrCode and switchToSharing, so frames rotate only while the code is visible.
     */
    public final HostTask rotateFramesTask = new HostTask(17, this);

    /**
     * Builds the basic launch intent; createSharedIntent extends it with the pasted text.
     */
    public static Intent createIntent(Context context, String address) {
        return new Intent(context, QrExchangeActivity.class)
                .putExtra(EXTRA_ADDRESS, address);
    }

    /**
     * SINGLE_TOP with CLEAR_TOP makes an instance already on top receive the intent in onNewIntent
     * instead of a new copy being started.
     */
    public static Intent createSharedIntent(Context context, String address,
            String sharedText) {
        return createIntent(context, address)
                .putExtra("shared", true)
                .putExtra("pasted", sharedText)
                .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without an address nothing is inflated and the activity ends, so no view field is set on
        // this path.
        address = getIntent().getStringExtra(EXTRA_ADDRESS);
        if (address == null) {
            finish();
            return;
        }
        setContentWithInsets(R.layout.activity_qr_exchange);
        titleView = findViewById(R.id.title);
        bodyView = findViewById(R.id.body);
        errorView = findViewById(R.id.error);
        qrView = findViewById(R.id.qr);
        primaryButton = findViewById(R.id.primary);
        secondaryButton = findViewById(R.id.secondary);
        sizeToggleButton = findViewById(R.id.size_toggle);
        Slider brightnessSlider = findViewById(R.id.brightness);
        // The brightness slider reports through a ProgressDispatcher built with this activity.
        ProgressDispatcher brightnessListener = new ProgressDispatcher(this, 2);
        brightnessSlider.addOnChangeListener(brightnessListener);

        findViewById(R.id.by_sound).setOnClickListener(new QrExchangeClickListener(this, 14));

        findViewById(R.id.by_share).setOnClickListener(new QrExchangeClickListener(this, 15));

        sizeToggleButton.setOnClickListener(new QrExchangeClickListener(this, 16));

        shared = getIntent().getBooleanExtra("shared", false);
        String prefilled = getIntent().getStringExtra("pasted");
        // startedAt and the delayed timeoutRunnable both start here, so the slow-code check in
        // updateUi and the timer measure from the same moment.
        startedAt = System.currentTimeMillis();
        mainHandler.postDelayed(timeoutRunnable, TIMEOUT_MS);
        // The initial load runs off the main thread with any prefilled pasted text; updateUi first
        // draws the initial state without waiting for it.
        executor.execute(new QrExchangeRunnable2(this, prefilled, 0));
        updateUi();
    }

    @Override
    public final void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Leave and come back if this is another contact
        if (!address.equals(intent.getStringExtra(EXTRA_ADDRESS))) {
            finish();
            // setFlags(0) drops the SINGLE_TOP and CLEAR_TOP flags, so the copied intent starts a
            // fresh instance instead of coming back here through onNewIntent.
            startActivity(new Intent(intent).setFlags(0));
            return;
        }
        String prefilled = intent.getStringExtra("pasted");
        if (prefilled != null && address.equals(intent.getStringExtra(EXTRA_ADDRESS))) {
            // Arriving with pasted text switches this instance to the sharing path before the text
            // is handled in the background.
            shared = true;
            executor.execute(new QrExchangeRunnable2(this, prefilled, 1));
        }
    }

    @Override
    public final void onStart() {
        super.onStart();
        // The listener is added here and removed in onStop, so it is registered only while the
        // activity is started.
        SmsFacade.addListener(connectionListener);
        executor.execute(new QrExchangeTask(this, 2));
    }

    @Override
    public final void onStop() {
        SmsFacade.removeListener(connectionListener);
        super.onStop();
    }

    @Override
    public final void onResume() {
        super.onResume();
        resumed = true;
        // Puts back the card-emulation state that onPause moved aside; previous is always cleared,
        // and current is kept as it is when nothing was set aside.
        synchronized (PendingQr.class) {
            if (PendingQr.previous != null) {
                PendingQr.current = PendingQr.previous;
            }
            PendingQr.previous = null;
        }
        // updateUi itself ends with updateReaderMode, so both branches bring reader mode in line
        // with the current state.
        if (state == RECEIVING) {
            updateUi();
        } else {
            updateReaderMode();
        }
        // Rotate the frames again as soon as the code is visible again
        if (pendingFrames.size() > 1) {
            mainHandler.removeCallbacks(rotateFramesTask);
            mainHandler.postDelayed(rotateFramesTask, 1300L);
        }
    }

    @Override
    public final void onPause() {
        NfcAdapter defaultAdapter = NfcAdapter.getDefaultAdapter(this);
        // Reader mode is turned off only if this activity turned it on; a failure to turn it off
        // is ignored, and the flag is cleared in either case.
        if (readerModeEnabled && defaultAdapter != null) {
            try {
                defaultAdapter.disableReaderMode(this);
            } catch (Exception ignored) {
            }
        }
        readerModeEnabled = false;
        mainHandler.removeCallbacks(rotateFramesTask);
        resumed = false;
        // While paused, the active card-emulation state is moved aside so it is not served in the
        // background. onResume restores it. Both sides lock on PendingQr.class.
        synchronized (PendingQr.class) {
            if (PendingQr.current != null) {
                PendingQr.previous = PendingQr.current;
            }
            PendingQr.current = null;
        }
        super.onPause();
    }

    @Override
    public final void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Checked only on the sharing path, where the clipboard decides which button pastes.
        if (!hasFocus || !shared) {
            return;
        }
        ClipboardManager clipboard = getSystemService(ClipboardManager.class);
        // Only the clip description is read here, enough to know whether the clipboard holds text
        // without reading the text itself.
        ClipDescription description = clipboard == null ? null :
                clipboard.getPrimaryClipDescription();
        // Refresh the buttons when the clipboard gains or loses text
        boolean newState = description != null && description.hasMimeType("text/*");
        if (newState != clipboardHasText) {
            clipboardHasText = newState;
            updateUi();
        }
    }

    @Override
    public final void onDestroy() {
        mainHandler.removeCallbacks(timeoutRunnable);
        // isFinishing separates a real exit from a configuration change, so shared QR state is
        // reset only when the user leaves.
        if (isFinishing()) {
            PendingQr.reset();
            // Leaving in SHOWING_FIRST on the QR path starts the cancel task on its own thread. It
            // is given the application context because this activity is being destroyed.
            if (state == SHOWING_FIRST && !shared) {
                new Thread(new CancelPairingTask(1, getApplicationContext(),
                        address), "qr-cancel").start();
            }
        }
        super.onDestroy();
    }

    public final void sendNextStep() {
        // The primary button is disabled before the work is queued, so it cannot be tapped again
        // while the queued task waits or runs.
        primaryButton.setEnabled(false);
        executor.execute(new QrExchangeTask(this, 5));
    }

    public final void refreshCode() {
        primaryButton.setEnabled(false);
        executor.execute(new QrExchangeTask(this, 10));
    }

    public final void beginReceiving() {
        // state is set before updateUi so that updateReaderMode inside it sees RECEIVING and can
        // turn on NFC reading.
        state = RECEIVING;
        updateUi();
        // Only start the camera when NFC cannot be used
        if (getNfcState() != NFC_ON) {
            showScanPrompt();
        }
    }

    public final void showScanPrompt() {
        // In RECEIVING the prompt names the contact; from any other state a general prompt is
        // used.
        openScanner(state == RECEIVING
                ? getString(R.string.qr_scan_prompt_first, peerName)
                : getString(R.string.qr_scan_prompt));
    }

    public final void openScanner(String prompt) {
        // If the scanner cannot be launched, the exception is logged and its text is shown in the
        // error line instead of being thrown.
        try {
            scannerLauncher.launch(prompt);
        } catch (Exception e) {
            Log.e(TAG, "Could not open the scanner", e);
            showErrorText(getString(R.string.error_unexpected, String.valueOf(e)));
        }
    }

    public final int getNfcState() {
        NfcAdapter defaultAdapter = NfcAdapter.getDefaultAdapter(this);
        if (defaultAdapter == null) {
            return NFC_NO_HARDWARE;
        }
        if (defaultAdapter.isEnabled()) {
            return NFC_ON;
        }
        return NFC_OFF;
    }

    public final void showMissingCodeDialog() {
        MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(this);
        builder.setTitle(R.string.qr_without_code_title);
        String message = getString(R.string.qr_without_code_body, peerName);
        builder.P.mMessage = message;
        builder.setNegativeButton(android.R.string.cancel, null);
        builder.setPositiveButton(R.string.qr_without_code_go, new QrPermissionClickListener(this, 0));
        builder.show();
    }

    /**
     * Does store lookups and then posts one UiUpdateRunnable with the results, so all view changes
     * happen on the main thread.
     */
    public final void loadPendingSetup() {
        String address = this.address;
        SecureMessenger messenger = SmsFacade.getStore(this);
        SetupState info = messenger.getSessionStatus(address);
        // Look at the last 15 minutes
        long since = System.currentTimeMillis() - 900000L;
        MessageStore store = messenger.store;
        String otherSender = store.findRecentChat(since);
        // A recent other sender is kept only when one exists, is not this contact's canonical
        // address, and getBlobSince returns null for it; otherwise no other sender is reported.
        if (otherSender == null || otherSender.equals(messenger.canonicalAddress(address))
                || store.getBlobSince(0, since, otherSender) != null) {
            otherSender = null;
        }
        String otherName = otherSender != null ? ContactNames.lookupName(this, otherSender) : null;
        // A Boolean with three values: null while the session setup is incomplete, otherwise the
        // verified result from SmsFacade.
        Boolean verifiedState = info.complete ? SmsFacade.isVerified(this, this.address) : null;
        postToMain(new UiUpdateRunnable(this, info, verifiedState, otherSender, otherName, 4));
    }

    public final void handlePastedSetup(String text) {
        // A CodedException leads to the coded error path; any other exception is logged and shown
        // as a toast, so no failure is thrown out of the background task.
        try {
            ChunkInfo result = SmsFacade.acceptPastedSetup(this, address, text, withoutCode);
            postToMain(new UiTask(this, 20, result));
        } catch (CodedException e) {
            postToMain(new QrResultRunnable(this, e, 2));
        } catch (Exception e) {
            Log.e(TAG, "Handling the pasted setup failed", e);
            postToMain(new ErrorToastRunnable(this, e, 0));
        }
    }

    public final void pasteFromClipboard() {
        ClipboardManager clipboard = getSystemService(ClipboardManager.class);
        CharSequence text = null;
        // Only the first clip item is used, turned into text by coerceToText.
        if (clipboard != null && clipboard.hasPrimaryClip()
                && clipboard.getPrimaryClip().getItemCount() > 0) {
            text = clipboard.getPrimaryClip().getItemAt(0).coerceToText(this);
        }
        // A missing, empty or blank clipboard shows an error naming the contact and queues
        // nothing.
        if (text == null || text.toString().trim().isEmpty()) {
            showErrorText(getString(R.string.share_paste_empty, peerName));
            return;
        }
        executor.execute(new QrExchangeRunnable2(this, text.toString(), 4));
    }

    public final void shareSetup(List<String> chunks) {
        // An empty list does nothing, so setupSent stays unchanged and no chooser opens.
        if (chunks.isEmpty()) {
            return;
        }
        // setupSent is set before the chooser opens so the steps list already marks the setup as
        // sent.
        setupSent = true;
        updateShareSteps();
        // All chunks go as one plain-text message joined by newlines, e.g. chunks "A" and "B"
        // become "A\nB".
        startActivity(Intent.createChooser(new Intent(Intent.ACTION_SEND).setType("text/plain")
                .putExtra(Intent.EXTRA_TEXT, String.join("\n", chunks)),
                getString(R.string.share_setup_chooser, peerName)));
    }

    public final void showQrCode(byte[] code) {
        // A null code is ignored and the code shown before stays.
        if (code == null) {
            return;
        }
        qrCodeBytes = code;
        // Frame rotation stops first so a pending rotation cannot draw over the new code.
        mainHandler.removeCallbacks(rotateFramesTask);
        sizeToggleButton.setText(qrBigger ? R.string.qr_bigger : R.string.qr_smaller);
        // qrBigger is copied into a local, so the background task draws at the size chosen at the
        // moment of the call.
        boolean bigger = qrBigger;
        executor.execute(new ActivityRunnable(this, bigger, code, 4));
    }

    public final void showError(CodedException e) {
        showErrorText(getString(PhoneGameHelper.errorMessageRes(e.code)));
    }

    public final void showErrorText(String text) {
        // The error stays visible until the next updateUi, which hides it first.
        errorView.setText(text);
        errorView.setVisibility(View.VISIBLE);
    }

    public final void switchToSharing() {
        PendingQr.reset();
        mainHandler.removeCallbacks(rotateFramesTask);
        // A fresh empty list means onResume finds at most one frame and does not restart rotation.
        pendingFrames = new ArrayList<>();
        shared = true;
        executor.execute(new QrExchangeTask(this, 7));
    }

    public final void updateReaderMode() {
        NfcAdapter defaultAdapter = NfcAdapter.getDefaultAdapter(this);
        if (defaultAdapter == null) {
            return;
        }
        // Reader mode is wanted only in RECEIVING, while the activity is not finishing and NFC is
        // turned on.
        boolean wanted = state == RECEIVING && !isFinishing() && defaultAdapter.isEnabled();
        if (wanted && !readerModeEnabled) {
            try {
                defaultAdapter.enableReaderMode(this, new NfcReaderCallback(this),
                        NfcAdapter.FLAG_READER_NFC_A | NfcAdapter.FLAG_READER_NFC_B
                                | NfcAdapter.FLAG_READER_SKIP_NDEF_CHECK, null);
                // The flag is set only after enableReaderMode returns, so after a failure the next
                // call tries again.
                readerModeEnabled = true;
            } catch (Exception e) {
                Log.w(TAG, "Reader mode unavailable", e);
            }
            return;
        }
        // Leaving RECEIVING, or NFC being turned off, disables reader mode that is still on.
        if (!wanted && readerModeEnabled) {
            try {
                defaultAdapter.disableReaderMode(this);
            } catch (Exception ignored) {
            }
            readerModeEnabled = false;
        }
    }

    public final void updateUi() {
        // Each call rebuilds the screen from state: the error line is hidden, the secondary button
        // is hidden, and only the branch below re-shows what it needs.
        errorView.setVisibility(View.GONE);
        // The code image, size toggle and brightness row appear only in SHOWING_FIRST and
        // SHOWING_REPLY, and applyBrightness follows the same test.
        boolean showingCode = state == SHOWING_FIRST || state == SHOWING_REPLY;
        qrView.setVisibility(showingCode ? View.VISIBLE : View.GONE);
        sizeToggleButton.setVisibility(showingCode ? View.VISIBLE : View.GONE);
        sizeToggleButton.setText(qrBigger ? R.string.qr_bigger : R.string.qr_smaller);
        findViewById(R.id.brightness_row).setVisibility(showingCode ? View.VISIBLE : View.GONE);
        applyBrightness(showingCode);

        secondaryButton.setVisibility(View.GONE);

        // Unlike by_share, by_sound is also hidden when going on without a code.
        boolean startStates = !withoutCode && (state == CHOOSE
                || state == SHOWING_FIRST || state == RECEIVING);
        findViewById(R.id.by_sound).setVisibility(startStates ? View.VISIBLE : View.GONE);
        boolean shareStates = state == CHOOSE || state == SHOWING_FIRST
                || state == RECEIVING;
        findViewById(R.id.by_share).setVisibility(shareStates ? View.VISIBLE : View.GONE);
        updateShareSteps();

        // A short preview of the setup text that was shared
        TextView preview = findViewById(R.id.share_preview);
        preview.setVisibility(state == SHARE_ANSWERED && !shareChunks.isEmpty()
                ? View.VISIBLE : View.GONE);
        if (state == SHARE_ANSWERED && !shareChunks.isEmpty()) {
            String joined = String.join("\n", shareChunks);
            String firstCode = shareChunks.get(0)
                    .substring(0, Math.min(22, shareChunks.get(0).length()))
                    + "\u2026";
            String secondCode = shareChunks.size() > 1
                    ? shareChunks.get(1).substring(0, Math.min(22,
                    shareChunks.get(1).length())) + "\u2026\n" : "";
            // Length rounded to the nearest 50
            int length = Math.round(joined.length() / 50f) * 50;
            preview.setText(firstCode + "\n" + secondCode
                    + getString(R.string.share_setup_preview, shareChunks.size(), length));
        }

        Button resend = findViewById(R.id.resend_mine);
        // With the line below, the resend button is shown in CHOOSE, SHOWING_FIRST, RECEIVING,
        // SHARE_FIRST and SHARE_SECOND, and hidden in every other state.
        boolean pendingOwn = !shareStates && state != SHARE_FIRST && state != SHARE_SECOND;
        resend.setVisibility(pendingOwn ? View.GONE : View.VISIBLE);
        resend.setText(getString(R.string.qr_resend_mine, peerName));
        // Click listeners are created again on each call and replace the ones set before.
        resend.setOnClickListener(new QrExchangeClickListener(this, 10));
        updateReaderMode();
        // The branch is picked by ActionKind.ordinal(state), and an ordinal with no case leaves
        // the title, body and buttons as they were.
        switch (ActionKind.ordinal(state)) {
            case 0 -> {
                // Waiting for the other side
                titleView.setText(shared ? R.string.share_setup_title : R.string.qr_title);
                if (shared && !otherSimDetected) {
                    // Same two-minute test as the QR path below, as the time since startedAt.
                    boolean slow = System.currentTimeMillis() - startedAt >= TIMEOUT_MS;
                    bodyView.setText(new StringBuilder()
                            .append(getString(R.string.share_waiting_code_body, peerName))
                            .append(slow ? "\n\n" + getString(R.string.qr_code_slow, peerName) : "")
                            .toString());
                    primaryButton.setText(R.string.qr_resend_code);
                    primaryButton.setOnClickListener(new QrExchangeClickListener(this, 2));
                    // Offer going on without a code after two minutes
                    if (slow) {
                        secondaryButton.setVisibility(View.VISIBLE);
                        secondaryButton.setText(R.string.qr_without_code);
                        secondaryButton.setOnClickListener(new QrExchangeClickListener(this, 5));
                    }
                    return;
                }
                if (otherSimDetected) {
                    bodyView.setText(getString(R.string.qr_code_other_sim_body, peerName));
                    primaryButton.setText(R.string.qr_code_other_sim_send);
                    primaryButton.setOnClickListener(new QrExchangeClickListener(this, 6));
                    secondaryButton.setVisibility(View.VISIBLE);
                    secondaryButton.setText(R.string.qr_resend_code);
                    secondaryButton.setOnClickListener(new QrExchangeClickListener(this, 7));
                    return;
                }
                boolean showScan = System.currentTimeMillis() - startedAt >= TIMEOUT_MS;
                bodyView.setText(new StringBuilder()
                        .append(getString(R.string.qr_waiting_code_body, peerName))
                        .append("\n\n").append(getString(R.string.qr_waiting_their_camera,
                                peerName))
                        .append(showScan ? "\n\n" + getString(R.string.qr_code_slow, peerName) : "")
                        .toString());
                primaryButton.setText(R.string.qr_resend_code);
                primaryButton.setOnClickListener(new QrExchangeClickListener(this, 8));
                // Offer going on without a code after two minutes
                if (showScan) {
                    secondaryButton.setVisibility(View.VISIBLE);
                    secondaryButton.setText(R.string.qr_without_code);
                    secondaryButton.setOnClickListener(new QrExchangeClickListener(this, 9));
                }
            }
            case 1 -> {
                titleView.setText(R.string.qr_title);
                String intro = withoutCode
                        ? getString(R.string.qr_choose_without_code)
                        : getString(R.string.qr_codes_ok);
                bodyView.setText(intro + "\n\n"
                        + getString(R.string.qr_choose_body, peerName));
                primaryButton.setText(R.string.qr_show_mine);
                primaryButton.setOnClickListener(new QrExchangeClickListener(this, 11));
                secondaryButton.setVisibility(View.VISIBLE);
                secondaryButton.setText(R.string.qr_receive_theirs);
                secondaryButton.setOnClickListener(new QrExchangeClickListener(this, 12));
            }
            case 2 -> {
                titleView.setText(R.string.qr_title);
                // The NFC wording needs both NFC turned on and the host card emulation feature;
                // otherwise the camera wording is used.
                int nfcBody = getNfcState() == NFC_ON
                        && getPackageManager()
                        .hasSystemFeature(PackageManager.FEATURE_NFC_HOST_CARD_EMULATION)
                        ? R.string.qr_showing_first_body_nfc
                        : R.string.qr_showing_first_body;
                bodyView.setText(getString(nfcBody, peerName));
                primaryButton.setText(R.string.qr_scan_their_reply);
                primaryButton.setOnClickListener(new QrExchangeClickListener(this, 13));
                secondaryButton.setVisibility(View.VISIBLE);
                secondaryButton.setText(R.string.qr_swap_to_scan);
                secondaryButton.setOnClickListener(new QrExchangeClickListener(this, 17));
            }
            case 3 -> {
                titleView.setText(getNfcState() == NFC_ON
                        ? R.string.qr_receiving_title
                        : R.string.qr_receiving_title_camera);
                primaryButton.setText(R.string.qr_scan_theirs);
                primaryButton.setOnClickListener(new QrExchangeClickListener(this, 18));
                secondaryButton.setVisibility(View.VISIBLE);
                // NFC is present but switched off
                if (getNfcState() == NFC_OFF) {
                    bodyView.setText(R.string.qr_nfc_off_body);
                    secondaryButton.setText(R.string.qr_turn_on_nfc);
                    secondaryButton.setOnClickListener(new QrExchangeClickListener(this, 19));
                } else {
                    int body = getNfcState() == NFC_NO_HARDWARE
                            ? R.string.qr_receiving_body_camera
                            : R.string.qr_receiving_body;
                    bodyView.setText(getString(body, peerName));
                    secondaryButton.setText(R.string.qr_swap_to_show);
                    secondaryButton.setOnClickListener(new QrExchangeClickListener(this, 20));
                }
            }
            case 4 -> {
                titleView.setText(R.string.qr_almost_title);
                bodyView.setText(getString(R.string.qr_showing_reply_body, peerName));
                primaryButton.setText(R.string.qr_done);
                primaryButton.setOnClickListener(new QrExchangeClickListener(this, 21));
            }
            case 5 -> {
                titleView.setText(R.string.qr_done_title);
                if (shared) {
                    bodyView.setText(getString(R.string.share_done_body, peerName));
                    primaryButton.setText(getString(R.string.share_done_write, peerName));
                    primaryButton.setOnClickListener(new QrExchangeClickListener(this, 22));
                } else {
                    bodyView.setText(getString(verified ? R.string.qr_done_body
                            : R.string.qr_done_unverified_body,
                            peerName));
                    primaryButton.setText(R.string.qr_done);
                    primaryButton.setOnClickListener(new QrExchangeClickListener(this, 23));
                }
            }
            case 6 -> {
                titleView.setText(R.string.share_setup_title);
                String intro = withoutCode
                        ? getString(R.string.qr_choose_without_code)
                        : getString(R.string.share_setup_you_first);
                bodyView.setText(intro + "\n\n"
                        + getString(R.string.share_setup_first_body, peerName)
                        + "\n\n" + getValidityText(true));
                // Once shared and with text on the clipboard, pasting becomes the main action
                boolean pasteFirst = setupSent && clipboardHasText;
                MaterialButton shareButton = pasteFirst ? secondaryButton : primaryButton;
                MaterialButton pasteButton = pasteFirst ? primaryButton : secondaryButton;
                shareButton.setText(R.string.share_setup_share_mine);
                shareButton.setOnClickListener(new QrExchangeClickListener(this, 24));
                pasteButton.setText(getString(R.string.share_setup_paste, peerName));
                pasteButton.setOnClickListener(new QrExchangeClickListener(this, 0));
                secondaryButton.setVisibility(View.VISIBLE);
            }
            case 7 -> {
                titleView.setText(R.string.share_setup_title);
                bodyView.setText(getString(R.string.share_setup_they_first, peerName)
                        + "\n\n" + getString(R.string.share_setup_second_body, peerName)
                        + "\n\n" + getValidityText(false));
                primaryButton.setText(getString(R.string.share_setup_paste, peerName));
                primaryButton.setOnClickListener(new QrExchangeClickListener(this, 1));
            }
            case 8 -> {
                titleView.setText(R.string.qr_almost_title);
                bodyView.setText(getString(R.string.share_setup_answer_body, peerName));
                primaryButton.setText(R.string.share_setup_share_answer);
                primaryButton.setOnClickListener(new QrExchangeClickListener(this, 3));
                secondaryButton.setVisibility(View.VISIBLE);
                secondaryButton.setText(R.string.qr_done);
                secondaryButton.setOnClickListener(new QrExchangeClickListener(this, 4));
            }
            default -> {
            }
        }
    }

    /**
     * Produces one pixel per QR module: with a requested size of 0, ZXing's QRCodeWriter uses the
     * code's own size, including the two-module margin.
     */
    public static Bitmap encodeQr(String data) {
        EnumMap<EncodeHintType, Object> hints = new EnumMap<>(EncodeHintType.class);
        // Level M lets a scan recover from roughly 15 percent damage, as the QR standard sets.
        hints.put(EncodeHintType.ERROR_CORRECTION, ErrorCorrectionLevel.M);
        hints.put(EncodeHintType.MARGIN, 2);
        try {
            BitMatrix matrix = new QRCodeWriter().encode(data, BarcodeFormat.QR_CODE, 0, 0, hints);
            int width = matrix.getWidth();
            int height = matrix.getHeight();
            int[] rgb = new int[width * height];
            for (int y = 0; y < height; y++) {
                for (int x = 0; x < width; x++) {
                    // Each row of the bit matrix takes getRowSize() ints, 32 columns per int,
                    // lowest bit first; get(x, y) reads that bit.
                    boolean set = matrix.get(x, y);
                    // Set modules become opaque black and the others opaque white.
                    rgb[y * width + x] = set ? 0xFF000000 : 0xFFFFFFFF;
                }
            }
            Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.RGB_565);
            bitmap.setPixels(rgb, 0, width, 0, 0, width, height);
            return bitmap;
        } catch (Exception e) {
            // Any encoding failure, such as data too long for a QR code, is thrown again as an
            // unchecked IllegalStateException.
            throw new IllegalStateException("QR encoding failed", e);
        }
    }

    // Use the chosen brightness and keep the screen on while a code is shown
    public final void applyBrightness(boolean brighter) {
        WindowManager.LayoutParams params = getWindow().getAttributes();
        params.screenBrightness = brighter ? screenBrightness
                : WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE;
        getWindow().setAttributes(params);
        if (brighter) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        } else {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
    }

    public final void updateShareSteps() {
        TextView steps = findViewById(R.id.share_steps);
        // The steps list exists only on the sharing path and is hidden otherwise.
        steps.setVisibility(shared ? View.VISIBLE : View.GONE);
        if (!shared) {
            return;
        }
        // The other side started the exchange, so the steps are told from their side
        boolean theyFirst = state == SHARE_SECOND || state == SHARE_ANSWERED
                || state == WAITING_FOR_CODE && codeSent;
        // doneUpTo counts the finished steps out of four. Any ordinal outside 0 to 8 throws
        // IncompatibleClassChangeError.
        int doneUpTo = switch (ActionKind.ordinal(state)) {
            case 0, 1, 2, 3, 4 -> 0;
            case 5 -> 3;
            case 6 -> setupSent ? 2 : 1;
            case 7 -> 1;
            case 8 -> setupSent ? 3 : 2;
            default -> throw new IncompatibleClassChangeError();
        };
        String[] labels = theyFirst ? new String[]{
                getString(R.string.share_step_codes),
                getString(R.string.share_step_their_setup, peerName),
                getString(R.string.share_step_your_answer, peerName),
                getString(R.string.share_step_their_message, peerName)} : new String[]{
                getString(R.string.share_step_codes),
                getString(R.string.share_step_your_setup, peerName),
                getString(R.string.share_step_their_answer, peerName),
                getString(R.string.share_step_first_message, peerName)};
        SpannableStringBuilder text = new SpannableStringBuilder();
        text.append(getString(R.string.share_steps_title),
                new StyleSpan(Typeface.BOLD), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        for (int i = 0; i < labels.length; i++) {
            text.append("\n");
            // Example: with doneUpTo 2, steps 1 and 2 get a check mark, step 3 gets a filled dot
            // and bold text, and step 4 gets an empty circle; with 3, only step 4 is current.
            String marker = i < doneUpTo ? "\u2713  "
                    : i == doneUpTo ? "\u25cf  " : "\u25cb  ";
            String line = marker + (i + 1) + ". " + labels[i];
            if (i == doneUpTo) {
                text.append(line, new StyleSpan(Typeface.BOLD), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            } else {
                text.append(line);
            }
        }
        steps.setText(text);
    }

    public final String getValidityText(boolean first) {
        // The state is turned into its constant's name only to build the cache key below; an
        // unknown value becomes "null".
        String stateName;
        switch (state) {
            case WAITING_FOR_CODE:
                stateName = "WAITING_FOR_CODE";
                break;
            case CHOOSE:
                stateName = "CHOOSE";
                break;
            case SHOWING_FIRST:
                stateName = "SHOWING_FIRST";
                break;
            case RECEIVING:
                stateName = "RECEIVING";
                break;
            case SHOWING_REPLY:
                stateName = "SHOWING_REPLY";
                break;
            case DONE:
                stateName = "DONE";
                break;
            case SHARE_FIRST:
                stateName = "SHARE_FIRST";
                break;
            case SHARE_SECOND:
                stateName = "SHARE_SECOND";
                break;
            case SHARE_ANSWERED:
                stateName = "SHARE_ANSWERED";
                break;
            default:
                stateName = "null";
                break;
        }
        // Example: SHARE_FIRST before the setup is sent gives "SHARE_FIRST/false"; after
        // shareSetup it becomes "SHARE_FIRST/true" and a new lookup is queued.
        String key = stateName + "/" + setupSent;
        // Look up the validity again whenever the state changes
        if (!key.equals(lastSetupState)) {
            lastSetupState = key;
            validUntil = 0L;
            executor.execute(new ActivityRunnable(this, first, key, 5));
        }
        long until = validUntil;
        // Until some code sets validUntil to a non-zero time, the generic validity text is
        // returned.
        if (until == 0L) {
            return getString(R.string.share_setup_validity);
        }
        String untilText = MessageUtils.formatTime(this, until);
        return getString(validityShareBefore ? R.string.share_setup_validity_share_before
                : R.string.share_setup_validity_until, untilText);
    }
}
