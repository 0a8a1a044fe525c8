/*
 * Runs the responding side of a setup exchange over NFC when a tag is discovered. It reads the
 * peer's first message, has the stored messenger build a setup reply for the activity's address,
 * and sends that reply back over the same link. Outcomes reach the UI only as runnables posted to
 * the activity's main thread: success, a failure reported by the peer, a coded error, or a link
 * error. Once IsoDep is obtained, the finally block closes the tag.
 */
package nl.norlavo.wisp.ui;

import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.tech.IsoDep;
import android.util.Log;

import java.io.IOException;

import app.color.DispatchRunnable;
import app.features.SmsFacade;
import app.math.WispUtils;
import app.runner.MultiTaskRunnable;
import app.session.CodedException;
import app.session.SecureMessenger;
import app.util.ActionKind;
import nl.norlavo.wisp.nfc.NfcProtocol;

public final class NfcReaderCallback implements NfcAdapter.ReaderCallback
{
    public final QrExchangeActivity activity;

    public NfcReaderCallback(final QrExchangeActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onTagDiscovered(final Tag tag) {
        final QrExchangeActivity activity = this.activity;
        final IsoDep value = IsoDep.get(tag);
        // Tags without IsoDep support are ignored.
        if (value == null) {
            return;
        }
        try {
            // set once the reply is ready, so it can still be shown if sending it fails
            byte[] response = null;
            try {
                value.connect();
                // Each transceive on this link times out after 5000 ms.
                value.setTimeout(5000);
                final byte[] received = NfcProtocol.readInit(value::transceive);
                final String address = activity.address;
                final String text = WispUtils.encodeWispText(received);
                final boolean withoutCode = activity.withoutCode;
                final SecureMessenger store = SmsFacade.getStore(activity);
                store.getClass();
                // Text whose WISP prefix has a single version digit other than 1, or two or more
                // digits, is rejected with code 11 before it is decoded.
                if (text != null && text.matches("WISP[02-9]:.*|WISP\\d{2,}:.*")) {
                    throw new CodedException(11);
                }
                final byte[] decodeWispText = WispUtils.decodeWispText(text);
                // The decoded bytes must carry version byte 2 before a reply is built.
                SecureMessenger.checkVersionByte(decodeWispText, (byte)2);
                final byte[] respondToSetup = store.respondToSetup(address, decodeWispText, true, withoutCode, false);
                // The reply goes through an encode and decode round trip, so the bytes sent are
                // the ones its text form decodes to.
                response = WispUtils.decodeWispText(WispUtils.encodeWispText(respondToSetup));
                NfcProtocol.sendResponse(value::transceive, response);
                Log.i("QrExchange", "NFC exchange complete");
                activity.postToMain(new MultiTaskRunnable(4, activity, SmsFacade.getStatus(activity, activity.address).flagged));
            }
            catch (NfcProtocol.RemoteFailure ex3) {
                final int code = ex3.reason;
                final int[] kinds = ActionKind.ordinals(13);
                // A peer reason from 1 to the number of kinds selects kinds[reason - 1], e.g.
                // reason 1 gives kinds[0]. Any other reason, including 0 or a negative one, falls
                // back to 5.
                final int kind = code >= 1 && code <= kinds.length ? kinds[code - 1] : 5;
                activity.postToMain(new DispatchRunnable(activity, kind, 3));
            }
            catch (CodedException ex2) {
                activity.postToMain(new QrResultRunnable(activity, ex2, 0));
            }
            catch (IOException ex4) {
                Log.w("QrExchange", "NFC link failed", (Throwable)ex4);
                // If a reply was already built, it still goes to the activity through a
                // QrExchangeRunnable. A link failure before that point posts a QrExchangeTask with
                // 8 instead.
                if (response != null) {
                    activity.postToMain(new QrExchangeRunnable(activity, response, 0));
                } else {
                    activity.postToMain(new QrExchangeTask(activity, 8));
                }
            }
        }
        finally {
            try {
                // An error while closing is swallowed, so it cannot replace the outcome already
                // posted.
                value.close();
            }
            catch (IOException ex5) {}
        }
    }
}
