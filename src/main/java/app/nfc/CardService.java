package app.nfc;

import android.content.Context;
import android.nfc.cardemulation.HostApduService;
import android.os.Bundle;
import android.util.Log;

import app.exchange.PendingQr;
import app.features.SmsFacade;
import app.session.CodedException;
import app.session.SecureMessenger;
import nl.norlavo.wisp.nfc.NfcProtocol;

/**
 * The card side of an NFC setup tap. While the exchange screen shows its first code
 * ({@link PendingQr#current}), the phone that taps reads that code, answers it and writes the
 * answer back; the answer finishes the setup here, and the verdict goes back to the reader as the
 * reply to its finish command.
 */
public final class CardService extends HostApduService {
    public NfcProtocol.CardSession session;
    public PendingQr served;

    @Override
    public byte[] processCommandApdu(byte[] apdu, Bundle extras) {
        if (NfcProtocol.isSelect(apdu)) {
            PendingQr pending;
            synchronized (PendingQr.class) {
                pending = PendingQr.current;
            }
            if (pending == null) {
                session = null;
                return NfcProtocol.CardSession.notReady();
            }
            served = pending;
            session = new NfcProtocol.CardSession(pending.code);
        }
        NfcProtocol.CardSession current = session;
        if (current == null) {
            return NfcProtocol.CardSession.notReady();
        }
        byte[] reply = current.process(apdu);
        if (reply != null) {
            return reply;
        }
        // The finish command: the answer is complete. Finishing the setup touches the store, so
        // it runs off the main thread and the verdict is sent when it is known.
        byte[] answer = current.finishedResponse();
        PendingQr pending = served;
        session = null;
        new Thread(() -> sendResponseApdu(finish(getApplicationContext(), pending, answer)),
                "nfc-card").start();
        return null;
    }

    /** Finishes the setup with the answer of the tapping phone and tells the exchange screen. */
    public static byte[] finish(Context context, PendingQr pending, byte[] answer) {
        try {
            SecureMessenger store = SmsFacade.getStore(context);
            SecureMessenger.checkVersionByte(answer, (byte) 3);
            store.finishSetup(pending.address, answer, true, false);
            SmsFacade.notifyListeners();
            synchronized (PendingQr.class) {
                if (PendingQr.current == pending) {
                    PendingQr.current = null;
                }
            }
            pending.listener.onNfcDone();
            return NfcProtocol.CardSession.finishReply(true, 0);
        } catch (CodedException e) {
            pending.listener.onNfcFailed(e.code);
            return NfcProtocol.CardSession.finishReply(false, e.code);
        } catch (RuntimeException e) {
            Log.w("QrExchange", "NFC answer could not be used", e);
            pending.listener.onNfcFailed(5);
            return NfcProtocol.CardSession.finishReply(false, 5);
        }
    }

    @Override
    public void onDeactivated(int reason) {
        session = null;
    }
}
