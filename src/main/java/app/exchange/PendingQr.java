package app.exchange;

import m.HostTask;

/**
 * The first setup code that an NFC tap is served with while the exchange screen shows it: the
 * card side (app.nfc.CardService) hands it to the phone that taps and takes that phone's reply.
 * While the screen is paused the code is moved to {@link #previous}, so no tap is served in the
 * background; both sides lock on this class.
 */
public final class PendingQr {
    public static PendingQr current;
    public static PendingQr previous;

    public final String address;
    public final byte[] code;
    /** Holds the exchange screen that is told how the tap went. */
    public final HostTask listener;

    public PendingQr(String address, byte[] code, HostTask listener) {
        this.address = address;
        this.code = code.clone();
        this.listener = listener;
    }

    /** Serves code to taps from now on, in place of any code served before. */
    public static synchronized void start(String address, byte[] code, HostTask listener) {
        previous = null;
        current = new PendingQr(address, code, listener);
    }

    /** Stops serving taps. */
    public static synchronized void reset() {
        current = null;
        previous = null;
    }
}
