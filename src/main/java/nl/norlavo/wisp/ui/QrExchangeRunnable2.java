/*
 * Worker and UI steps of a QR setup exchange for one QrExchangeActivity, chosen by mode and given
 * an optional text. Mode 0 posts the contact's name back as a mode-3 instance, then takes one of
 * three paths based on the activity's shared flag and the store: show a stored provisional answer
 * as frames, report a fresh session, or enable encryption and load the pending setup. Any given
 * text is then handled as a pasted setup. Mode 2 processes a scanned code, and its failures are
 * reported through QrResultRunnable or ErrorToastRunnable.
 */
package nl.norlavo.wisp.ui;

import android.util.Log;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import app.features.SmsFacade;
import app.math.WireFrames;
import app.math.WispUtils;
import app.messaging.ContactNames;
import app.runner.MultiTaskRunnable;
import app.session.CodedException;
import app.session.SessionBlob;
import app.session.SecureMessenger;

// Steps of the QR code exchange, picked by mode.
public final class QrExchangeRunnable2 implements Runnable {
    public final int mode;
    public final QrExchangeActivity activity;
    public final String text;

    @Override // java.lang.Runnable
    public final void run() {
        switch (this.mode) {
            case 0:
                QrExchangeActivity qrExchangeActivity = this.activity;
                String str = this.text;
                qrExchangeActivity.postToMain(new QrExchangeRunnable2(qrExchangeActivity, ContactNames.lookupName(qrExchangeActivity, qrExchangeActivity.address), 3));
                boolean z = false;
                if (qrExchangeActivity.shared) {
                    SecureMessenger store = SmsFacade.getStore(qrExchangeActivity);
                    // The provisional session is looked up only when shared is set; when shared is
                    // false both later flags stay false and the third path runs.
                    z = store.loadProvisionalSession(store.canonicalAddress(qrExchangeActivity.address)) != null;
                }
                boolean z2 = qrExchangeActivity.shared && !z && SmsFacade.getStore(qrExchangeActivity).hasFreshSession(qrExchangeActivity.address);
                if (z) {
                    String str2 = qrExchangeActivity.address;
                    SecureMessenger store = SmsFacade.getStore(qrExchangeActivity);
                    // The session is loaded a second time here; a null result leaves an empty
                    // frame list, which is still posted as UiTask 19.
                    SessionBlob loadProvisionalSession = store.loadProvisionalSession(store.canonicalAddress(str2));
                    List emptyList = Collections.emptyList();
                    if (loadProvisionalSession != null) {
                        // Zeroes the session's data bytes in place; only its answer field is then
                        // split into frames with the store's random source.
                        Arrays.fill(loadProvisionalSession.data, (byte) 0);
                        emptyList = WireFrames.encodeFrames(3, loadProvisionalSession.answer, store.random).parts;
                    }
                    qrExchangeActivity.postToMain(new UiTask(qrExchangeActivity, 19, emptyList));
                } else if (z2) {
                    qrExchangeActivity.postToMain(new QrExchangeTask(qrExchangeActivity, 9));
                } else {
                    try {
                        // A CodedException is posted as QrResultRunnable variant 1, and
                        // loadPendingSetup still runs after it.
                        SmsFacade.setEncryptionEnabled(qrExchangeActivity, qrExchangeActivity.address, qrExchangeActivity.shared);
                    } catch (CodedException e) {
                        qrExchangeActivity.postToMain(new QrResultRunnable(qrExchangeActivity, e, 1));
                    }
                    qrExchangeActivity.loadPendingSetup();
                }
                // A given text is handled on this same thread after whichever path ran.
                if (str != null) {
                    qrExchangeActivity.handlePastedSetup(str);
                    return;
                }
                return;
            case 1:
                this.activity.handlePastedSetup(this.text);
                return;
            case 2:
                QrExchangeActivity qrExchangeActivity2 = this.activity;
                String str3 = this.text;
                try {
                    // State 3 expects a code with version byte 3 and finishes the setup; any other
                    // state expects version byte 2 and builds a response code.
                    if (qrExchangeActivity2.state == 3) {
                        String str4 = qrExchangeActivity2.address;
                        SecureMessenger store2 = SmsFacade.getStore(qrExchangeActivity2);
                        // Codes of other protocol versions are rejected
                        if (str3 != null && str3.matches("WISP[02-9]:.*|WISP\\d{2,}:.*")) {
                            throw new CodedException(11);
                        }
                        byte[] setupCode = WispUtils.decodeWispText(str3);
                        SecureMessenger.checkVersionByte(setupCode, (byte) 3);
                        store2.finishSetup(str4, setupCode, true, false);
                        SmsFacade.notifyListeners();
                        // After finishing, listeners are notified and MultiTaskRunnable 4 is
                        // posted with the contact's flagged status.
                        qrExchangeActivity2.postToMain(new MultiTaskRunnable(4, qrExchangeActivity2, SmsFacade.getStatus(qrExchangeActivity2, qrExchangeActivity2.address).flagged));
                    } else {
                        String str5 = qrExchangeActivity2.address;
                        boolean z3 = qrExchangeActivity2.withoutCode;
                        SecureMessenger store3 = SmsFacade.getStore(qrExchangeActivity2);
                        if (str3 != null && str3.matches("WISP[02-9]:.*|WISP\\d{2,}:.*")) {
                            throw new CodedException(11);
                        }
                        byte[] parseSetupCode = WispUtils.decodeWispText(str3);
                        SecureMessenger.checkVersionByte(parseSetupCode, (byte) 2);
                        byte[] respondToSetup = store3.respondToSetup(str5, parseSetupCode, true, z3, false);
                        // The response is encoded to WISP text and decoded straight back, so the
                        // bytes posted to QrExchangeRunnable 1 are the result of that round trip.
                        String encodeWispText = WispUtils.encodeWispText(respondToSetup);
                        byte[] decodeWispText = WispUtils.decodeWispText(encodeWispText);
                        qrExchangeActivity2.postToMain(new QrExchangeRunnable(qrExchangeActivity2, decodeWispText, 1));
                    }
                    return;
                } catch (CodedException e2) {
                    qrExchangeActivity2.postToMain(new QrResultRunnable(qrExchangeActivity2, e2, 4));
                    return;
                } catch (Exception e3) {
                    Log.e("QrExchange", "Handling the scanned code failed", e3);
                    qrExchangeActivity2.postToMain(new ErrorToastRunnable(qrExchangeActivity2, e3, 1));
                    return;
                }
            case 3:
                // Posted by mode 0 with the looked-up name, which is stored before the view is
                // refreshed.
                this.activity.peerName = this.text;
                this.activity.updateUi();
                return;
            default:
                // Mode 1 and every mode above 3 do the same thing: handle the text as a pasted
                // setup.
                this.activity.handlePastedSetup(this.text);
                return;
        }
    }

    public QrExchangeRunnable2(QrExchangeActivity qrExchangeActivity, String str, int i) {
        this.mode = i;
        this.activity = qrExchangeActivity;
        this.text = str;
    }
}
