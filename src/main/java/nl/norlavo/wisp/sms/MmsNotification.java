package nl.norlavo.wisp.sms;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;

/**
 * Reads the sender out of a m-notification.ind — the small WAP-encoded header that tells us an
 * MMS is waiting on our carrier's server.
 *
 * Only the few fields needed for that are read. Anything else in the header is skipped; a header
 * that does not look like what it claims to be is simply unreadable.
 */
public final class MmsNotification {

    private static final int FROM = 0x89;
    private static final int ADDRESS_PRESENT = 0x80;

    private MmsNotification() {}

    /** The sender's address without its carrier's routing suffix, or null if it cannot be read. */
    public static String sender(byte[] pdu) {
        if (pdu == null) {
            return null;
        }

        try {
            int[] pos = {0};            // a hostile header cannot throw us out of the array
            while (pos[0] < pdu.length) {
                // The mask turns the signed byte into 0..255. Field codes are well-known short
                // integers, so their high bit is set.
                int field = pdu[pos[0]++] & 0xff;
                if (field < 0x80) {     // not a header field; this is not a readable header
                    return null;
                }
                // Only the first From field is read. Fields before it are skipped, and any after
                // it are never looked at.
                if (field == FROM) {
                    return from(pdu, pos);
                }
                skipValue(pdu, pos);
            }
        } catch (ArrayIndexOutOfBoundsException ignore) {
            // truncated — treated the same as unreadable
        }
        return null;
    }

    /** The Value of a From field, positioned just after its header-field code. */
    private static String from(byte[] pdu, int[] pos) {
        int valueLength = valueLength(pdu, pos);
        // The end is fixed before the presence octet is read. It bounds the address text, so a
        // missing NUL cannot run into the next field.
        int end = pos[0] + valueLength;

        int presence = pdu[pos[0]++] & 0xff;
        if (presence != ADDRESS_PRESENT) {
            // Insert-address or an ill-formed value: there is no sender we can trust to read.
            return null;
        }

        if ((pdu[pos[0]] & 0xff) < 32) {
            // An encoded string with a charset: skip its length and the charset.
            valueLength(pdu, pos);
            skipValue(pdu, pos);
        }
        String address = text(pdu, pos, end);

        // For example "12345/TYPE=PLMN" becomes "12345".
        int slash = address.indexOf('/');
        if (slash >= 0) {
            address = address.substring(0, slash);   // carrier routing the user cannot dial back
        }
        address = address.trim();
        return address.isEmpty() ? null : address;
    }

    private static String text(byte[] pdu, int[] pos, int end) {
        ByteArrayOutputStream chars = new ByteArrayOutputStream();

        if ((pdu[pos[0]] & 0xff) == 0x7f) {
            pos[0]++;   // an escaped IA5 string is still IA5: the octet is a tag, not a charset
        }

        while (pos[0] < end && pdu[pos[0]] != 0) {
            chars.write(pdu[pos[0]++]);
        }

        // IA5 bytes are ASCII and decode the same under UTF-8. A charset skipped above is not
        // applied.
        return new String(chars.toByteArray(), StandardCharsets.UTF_8);
    }

    /** Value-len: a short length below 31, or 31 followed by a uintvar. */
    private static int valueLength(byte[] pdu, int[] pos) {
        int length = pdu[pos[0]++] & 0xff;
        if (length < 31) {
            return length;
        }
        if (length != 31) {
            // Thrown as an index error so sender() treats it like a truncated header and returns
            // null.
            throw new ArrayIndexOutOfBoundsException("not a value length");
        }
        return uintvar(pdu, pos);
    }

    private static int uintvar(byte[] pdu, int[] pos) {
        int value = 0;
        for (int i = 0; i < 5; i++) {           // a uintvar is at most five octets
            // A negative byte keeps bit 0x80 after sign extension, and the 0x7f mask drops the
            // extra bits, so no 0xff mask is needed. Example: 0x81 0x00 gives 128.
            int octet = pdu[pos[0]++];
            value = (value << 7) | (octet & 0x7f);
            if ((octet & 0x80) == 0) {          // the high bit clear means this is the last one
                return value;
            }
        }
        throw new ArrayIndexOutOfBoundsException("uintvar too long");
    }

    private static void skipValue(byte[] pdu, int[] pos) {
        int codeOrLength = pdu[pos[0]] & 0xff;
        // 31 is the uintvar prefix, so it belongs here. valueLength consumes the prefix octet
        // itself.
        if (codeOrLength <= 31) {                       // an explicit length
            int length = valueLength(pdu, pos);
            if (length < 0) {
                throw new ArrayIndexOutOfBoundsException("value length too large");
            }
            pos[0] += length;
            return;
        }
        if (codeOrLength < 0x80) {                      // a text (IA5) value: a NUL-terminated run
            while (pdu[pos[0]] != 0) {
                pos[0]++;
            }
            // Step past the terminating NUL.
            pos[0]++;
            return;
        }
        pos[0]++;                                       // a short integer: one octet with the bit set
    }
}
