package nl.norlavo.wisp.ui;

import android.app.Activity;
import android.content.Context;
import android.nfc.NfcAdapter;

import com.yubico.yubikit.android.YubiKitManager;
import com.yubico.yubikit.android.transport.nfc.NfcConfiguration;
import com.yubico.yubikit.android.transport.nfc.NfcNotAvailable;
import com.yubico.yubikit.core.smartcard.SmartCardConnection;
import com.yubico.yubikit.yubiotp.Slot;
import com.yubico.yubikit.yubiotp.YubiOtpSession;

import nl.norlavo.wisp.R;

/**
 * HMAC-SHA1 challenge-response with a YubiKey over NFC, using YubiKit.
 */
final class YubiKeyReader {

    /** The slot that answers the challenge. */
    private static final Slot SLOT = Slot.TWO;

    interface Callback {
        /** Called on the main thread with the HMAC-SHA1 response. */
        void onResponse(byte[] response);

        /** Called on the main thread with a message describing what went wrong. */
        void onError(int message);
    }

    final YubiKitManager manager;
    final Activity activity;

    /**
     * Set before discovery starts and cleared by stop(), so discovery is stopped once per start no
     * matter how many callbacks fire.
     */
    boolean listening;

    YubiKeyReader(Activity activity) {
        this.activity = activity;
        this.manager = new YubiKitManager(activity);
    }

    /**
     * Needs both an adapter and NFC switched on; hasNfcHardware only needs the adapter.
     */
    static boolean nfcAvailable(Context context) {
        NfcAdapter adapter = NfcAdapter.getDefaultAdapter(context);
        return adapter != null && adapter.isEnabled();
    }

    static boolean hasNfcHardware(Context context) {
        return NfcAdapter.getDefaultAdapter(context) != null;
    }

    /** Starts listening for a tap and answers {@code challenge} from the key that taps us. */
    void challengeResponse(byte[] challenge, Callback callback) {
        try {
            listening = true;
            manager.startNfcDiscovery(new NfcConfiguration(), activity, device ->
                    device.requestConnection(SmartCardConnection.class, result -> {
                        try {
                            // The connection is closed once the response is computed, before
                            // anything is posted to the main thread.
                            try (SmartCardConnection connection = result.getValue()) {
                                YubiOtpSession session = new YubiOtpSession(connection);
                                byte[] response = session.calculateHmacSha1(SLOT, challenge, null);
                                activity.runOnUiThread(() -> {
                                    // Stopping first means one tap gives one answer; a later tap
                                    // finds discovery already off.
                                    stop();
                                    callback.onResponse(response);
                                });
                            }
                        } catch (Exception e) {
                            // Any failure, including the connection result itself throwing, ends
                            // discovery and reports the same generic message.
                            activity.runOnUiThread(() -> {
                                stop();
                                callback.onError(R.string.yubikey_failed);
                            });
                        }
                    }));
        } catch (NfcNotAvailable e) {
            // NFC switched off, or no NFC hardware at all.
            listening = false;
            // An adapter that exists but couldn't start means NFC is switched off.
            callback.onError(hasNfcHardware(activity)
                    ? R.string.yubikey_no_nfc
                    : R.string.yubikey_no_nfc_hardware);
        }
    }

    /**
     * Does nothing unless discovery was started and not yet stopped, so repeated calls are
     * harmless.
     */
    void stop() {
        if (listening) {
            listening = false;
            manager.stopNfcDiscovery(activity);
        }
    }
}
