package nl.norlavo.wisp.system;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.provider.Telephony;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;

import nl.norlavo.wisp.sms.MmsDeliverReceiver;
import nl.norlavo.wisp.sms.SmsDeliverReceiver;

/**
 * The SMS_DELIVER broadcast as the radio hands it over: one GSM SMS-DELIVER PDU (3GPP TS 23.040)
 * per part, UCS-2 text, from a phone number or a letter sender.
 */
final class Pdus {
    private Pdus() {
    }

    static Intent deliver(Context context, String from, String... parts) {
        Object[] pdus = new Object[parts.length];
        for (int i = 0; i < parts.length; i++) {
            pdus[i] = pdu(from, parts[i]);
        }
        return new Intent(Telephony.Sms.Intents.SMS_DELIVER_ACTION)
                .setComponent(new ComponentName(context, SmsDeliverReceiver.class))
                .putExtra("pdus", pdus)
                .putExtra("format", "3gpp");
    }

    /** One text of any length, in parts of at most 67 characters, as the radio receives a long text. */
    static Intent deliverLong(Context context, String from, String body) {
        String[] parts = new String[(body.length() + 66) / 67];
        for (int i = 0; i < parts.length; i++) {
            parts[i] = body.substring(i * 67, Math.min(body.length(), i * 67 + 67));
        }
        return deliver(context, from, parts);
    }

    /** The WAP push of an MMS notice (m-notification-ind, OMA MMS encapsulation 1.0) from this number. */
    static Intent mmsNotice(Context context, String from) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] id = "T1\0".getBytes(StandardCharsets.US_ASCII);
        byte[] sender = (from + "/TYPE=PLMN\0").getBytes(StandardCharsets.US_ASCII);
        byte[] where = "http://mms.example/m1\0".getBytes(StandardCharsets.US_ASCII);
        out.write(0x8C); out.write(0x82); // message type: notification
        out.write(0x98); out.write(id, 0, id.length); // transaction id
        out.write(0x8D); out.write(0x90); // version 1.0
        out.write(0x89); out.write(sender.length + 1); out.write(0x80); out.write(sender, 0, sender.length); // from
        out.write(0x8A); out.write(0x80); // class personal
        out.write(0x8E); out.write(2); out.write(0x30); out.write(0x00); // size
        out.write(0x83); out.write(where, 0, where.length); // content location
        return new Intent(Telephony.Sms.Intents.WAP_PUSH_DELIVER_ACTION)
                .setComponent(new ComponentName(context, MmsDeliverReceiver.class))
                .setType("application/vnd.wap.mms-message")
                .putExtra("data", out.toByteArray());
    }

    /** The SMS-STATUS-REPORT that the network sends back for a text to this number; status 0 is delivered. */
    static byte[] statusReport(String to, int status) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(0); // no service centre
        out.write(0x06); // SMS-STATUS-REPORT
        out.write(7); // message reference
        writeAddress(out, to);
        writeSemiOctets(out, "24031512000000"); // sent
        writeSemiOctets(out, "24031512010000"); // delivered
        out.write(status);
        return out.toByteArray();
    }

    private static byte[] pdu(String from, String text) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(0); // no service centre
        out.write(0x04); // SMS-DELIVER, no more messages
        writeAddress(out, from);
        out.write(0); // protocol
        out.write(0x08); // UCS-2
        writeSemiOctets(out, "24031512000000"); // 2024-03-15 12:00:00 UTC
        byte[] ud = text.getBytes(StandardCharsets.UTF_16BE);
        out.write(ud.length);
        out.write(ud, 0, ud.length);
        return out.toByteArray();
    }

    private static void writeAddress(ByteArrayOutputStream out, String address) {
        if (address.matches("\\+?\\d+")) {
            String digits = address.replace("+", "");
            out.write(digits.length());
            out.write(address.startsWith("+") ? 0x91 : 0x81);
            writeSemiOctets(out, digits);
        } else {
            byte[] packed = septets(address);
            out.write((address.length() * 7 + 3) / 4);
            out.write(0xD0); // alphanumeric
            out.write(packed, 0, packed.length);
        }
    }

    private static void writeSemiOctets(ByteArrayOutputStream out, String digits) {
        for (int i = 0; i < digits.length(); i += 2) {
            int lo = digits.charAt(i) - '0';
            int hi = i + 1 < digits.length() ? digits.charAt(i + 1) - '0' : 0xF;
            out.write(hi << 4 | lo);
        }
    }

    /** GSM 7-bit default alphabet, packed; letters and digits share their ASCII codes there. */
    private static byte[] septets(String s) {
        byte[] out = new byte[(s.length() * 7 + 7) / 8];
        for (int i = 0; i < s.length(); i++) {
            int bit = i * 7;
            int c = s.charAt(i) & 0x7F;
            out[bit / 8] |= (byte) (c << (bit % 8));
            if (bit % 8 > 1) {
                out[bit / 8 + 1] |= (byte) (c >> (8 - bit % 8));
            }
        }
        return out;
    }
}
