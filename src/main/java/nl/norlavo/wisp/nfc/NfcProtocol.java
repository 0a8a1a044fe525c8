package nl.norlavo.wisp.nfc;

import java.io.IOException;
import java.util.Arrays;

/**
 * Init and response bytes carried in APDUs: the reading side selects the card,
 * reads the init in chunks, writes the response in chunks and then finishes.
 */
public final class NfcProtocol {

    private NfcProtocol() {}

    public static final byte[] AID = {(byte) 0xF0, 0x57, 0x49, 0x53, 0x50, 0x01};

    static final byte[] SW_OK = {(byte) 0x90, 0x00};
    static final byte[] SW_NOT_READY = {(byte) 0x6A, (byte) 0x82};
    static final byte[] SW_WRONG = {(byte) 0x69, (byte) 0x85};

    static final byte CLA = (byte) 0x80;
    static final byte INS_GET = 0x10;   // P1P2 = offset, returns data + 90 00
    static final byte INS_PUT = 0x20;   // P1P2 = offset, Lc, data
    static final byte INS_FINISH = 0x21;  // data bytes 1-2 = total response length
    static final int SW_FAILED_PREFIX = 0x6F;

    static final byte VERSION = 1;
    /** Bytes per GET or PUT chunk, under the 255-byte APDU limit. */
    static final int CHUNK = 200;
    /** Cap on what the card buffers. */
    static final int MAX_RESPONSE = 4096;

    /** Sends one APDU and returns the reply. */
    public interface Transceiver {
        byte[] transceive(byte[] apdu) throws IOException;
    }

    /** The card side refused the response with a 6F xx reply. */
    public static final class RemoteFailure extends IOException {
        private static final long serialVersionUID = 1L;
        public final int reason;

        RemoteFailure(int reason) {
            super("Card side failed: " + reason);
            this.reason = reason;
        }
    }

    /** Full init: SELECT, then read in pieces until the declared length is read. */
    public static byte[] readInit(Transceiver tx) throws IOException {
        byte[] first = tx.transceive(selectApdu());
        checkOk(first);
        if (first.length < 5 || first[0] != VERSION) {
            throw new IOException("Unsupported NFC version");
        }
        int len = ((first[1] & 0xFF) << 8) | (first[2] & 0xFF);
        byte[] init = new byte[len];
        int have = 0;
        while (have < len) {
            byte[] part = tx.transceive(new byte[]{CLA, INS_GET, (byte) (have >> 8), (byte) have, 0});
            checkOk(part);
            int n = part.length - 2;
            if (n <= 0 || have + n > len) throw new IOException("Bad chunk");
            System.arraycopy(part, 0, init, have, n);
            have += n;
        }
        return init;
    }

    /** Writes the response piecewise, then finishes and checks the card's verdict. */
    public static void sendResponse(Transceiver tx, byte[] envelope) throws IOException {
        for (int off = 0; off < envelope.length; off += CHUNK) {
            int n = Math.min(CHUNK, envelope.length - off);
            byte[] apdu = new byte[5 + n];
            apdu[0] = CLA;
            apdu[1] = INS_PUT;
            apdu[2] = (byte) (off >> 8);
            apdu[3] = (byte) off;
            apdu[4] = (byte) n;
            System.arraycopy(envelope, off, apdu, 5, n);
            checkOk(tx.transceive(apdu));
        }
        byte[] result = tx.transceive(new byte[]{CLA, INS_FINISH, 0, 0, 2,
                (byte) (envelope.length >> 8), (byte) envelope.length});
        // A 6F xx reply is the card side refusing, with its reason code.
        if (result.length == 2 && (result[0] & 0xFF) == SW_FAILED_PREFIX) {
            throw new RemoteFailure(result[1] & 0xFF);
        }
        checkOk(result);
    }

    static byte[] selectApdu() {
        byte[] apdu = new byte[6 + AID.length];
        apdu[0] = 0x00;
        apdu[1] = (byte) 0xA4;
        apdu[2] = 0x04;
        apdu[3] = 0x00;
        apdu[4] = (byte) AID.length;
        System.arraycopy(AID, 0, apdu, 5, AID.length);
        apdu[apdu.length - 1] = 0x00;
        return apdu;
    }

    /** True when the APDU selects this service's AID. */
    public static boolean isSelect(byte[] apdu) {
        return apdu != null && apdu.length >= 5 + AID.length
                && apdu[0] == 0x00 && apdu[1] == (byte) 0xA4 && apdu[2] == 0x04
                && (apdu[4] & 0xFF) == AID.length
                && java.util.Arrays.equals(java.util.Arrays.copyOfRange(apdu, 5, 5 + AID.length), AID);
    }

    private static void checkOk(byte[] resp) throws IOException {
        if (resp == null || resp.length < 2 || resp[resp.length - 2] != SW_OK[0] || resp[resp.length - 1] != SW_OK[1]) {
            throw new IOException("NFC status " + (resp == null || resp.length < 2
                    ? "none" : String.format("%02X%02X", resp[resp.length - 2], resp[resp.length - 1])));
        }
    }

    private static byte[] concat(byte[] a, byte[] b) {
        byte[] out = java.util.Arrays.copyOf(a, a.length + b.length);
        System.arraycopy(b, 0, out, a.length, b.length);
        return out;
    }

    /**
     * The card side, one instance per tap session. It buffers at most MAX_RESPONSE:
     * a session from a remote peer may not grow the buffer without bound.
     */
    public static final class CardSession {
        private final byte[] init;
        private final byte[] response = new byte[MAX_RESPONSE];
        private int responseLength = -1;
        private boolean selected;

        public CardSession(byte[] init) {
            this.init = init;
        }

        /** The SW response, or null when nothing follows from a valid APDU (finish). */
        public byte[] process(byte[] apdu) {
            if (apdu == null || apdu.length < 4) return SW_WRONG;
            if (isSelect(apdu)) {
                selected = true;
                return concat(new byte[]{VERSION, (byte) (init.length >> 8), (byte) init.length}, SW_OK);
            }
            if (!selected || apdu[0] != CLA) return SW_WRONG;
            int offset = ((apdu[2] & 0xFF) << 8) | (apdu[3] & 0xFF);
            switch (apdu[1]) {
                case INS_GET:
                    if (offset > init.length) return SW_WRONG;
                    int n = Math.min(CHUNK, init.length - offset);
                    return concat(java.util.Arrays.copyOfRange(init, offset, offset + n), SW_OK);
                case INS_PUT:
                    if (apdu.length < 5) return SW_WRONG;
                    int len = apdu[4] & 0xFF;
                    if (apdu.length < 5 + len || offset + len > MAX_RESPONSE) return SW_WRONG;
                    System.arraycopy(apdu, 5, response, offset, len);
                    return SW_OK;
                case INS_FINISH:
                    // bytes 5-6 carry the total response length
                    if (apdu.length < 7) return SW_WRONG;
                    int total = ((apdu[5] & 0xFF) << 8) | (apdu[6] & 0xFF);
                    if (total <= 0 || total > MAX_RESPONSE) return SW_WRONG;
                    responseLength = total;
                    return null;
                default:
                    return SW_WRONG;
            }
        }

        /** The received response, once the finish command arrived. */
        public byte[] finishedResponse() {
            return responseLength < 0 ? null : java.util.Arrays.copyOf(response, responseLength);
        }

        /** Reply to the finish command; a failure reason travels as 6F xx. */
        public static byte[] finishReply(boolean ok, int reason) {
            if (ok) return SW_OK;
            return new byte[]{(byte) SW_FAILED_PREFIX, (byte) reason};
        }

        /** Reply when there is nothing to serve. */
        public static byte[] notReady() {
            return SW_NOT_READY;
        }
    }
}
