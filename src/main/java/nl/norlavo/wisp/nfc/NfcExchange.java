package nl.norlavo.wisp.nfc;

import nl.norlavo.wisp.engine.ExchangeException;

/**
 * Holds the exchange an incoming NFC tap is served with: while one is armed, a tap
 * reads its init bytes and brings back a response.
 */
public final class NfcExchange {

    /** Where the outcome of a tapped exchange ends up. */
    public interface Listener {
        void onCompleted();

        void onFailed(ExchangeException.Reason reason);
    }

    /** What a tap is served with while armed; the init bytes are cloned at arm time. */
    static final class Armed {
        final String address;
        final byte[] init;
        final Listener listener;

        Armed(String address, byte[] init, Listener listener) {
            this.address = address;
            this.init = init;
            this.listener = listener;
        }
    }

    private static volatile Armed armed;
    private static volatile Armed parked;

    private NfcExchange() {}

    public static synchronized void arm(String address, byte[] init, Listener listener) {
        parked = null;
        armed = new Armed(address, init.clone(), listener);
    }

    public static synchronized void disarm() {
        armed = null;
        parked = null;
    }

    /** Set an armed exchange aside so that taps are not served until it is unparked. */
    public static synchronized void park() {
        if (armed != null) parked = armed;
        armed = null;
    }

    /** Put a parked exchange back. */
    public static synchronized void unpark() {
        if (parked != null) armed = parked;
        parked = null;
    }

    static Armed current() {
        return armed;
    }

    static int reasonToWire(ExchangeException.Reason reason) {
        return reason.ordinal() + 1;
    }

    /** Unknown codes decode as INVALID. */
    public static ExchangeException.Reason reasonFromWire(int code) {
        ExchangeException.Reason[] reasons = ExchangeException.Reason.values();
        return code >= 1 && code <= reasons.length ? reasons[code - 1] : ExchangeException.Reason.INVALID;
    }
}
