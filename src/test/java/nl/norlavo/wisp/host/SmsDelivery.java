package nl.norlavo.wisp.host;

import android.content.Context;
import android.content.Intent;
import android.provider.Telephony;
import android.telephony.SmsMessage;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.TimeZone;

/** The OS hands a received text to the default SMS app, as the SMS_DELIVER broadcast of its PDUs. */
public final class SmsDelivery {
    private SmsDelivery() {
    }

    /** A text from this number reaches the app now, in as many PDUs as it needs. */
    public static void deliver(Context app, String from, String body) {
        // Pieces of what one PDU holds; the app joins the PDUs of one broadcast in order.
        int size = SmsMessage.calculateLength(body, false)[3] == 1 ? 160 : 70;
        ArrayList<String> parts = new ArrayList<>();
        for (int i = 0; i < body.length(); i += size) {
            parts.add(body.substring(i, Math.min(body.length(), i + size)));
        }
        Object[] pdus = new Object[parts.size()];
        for (int i = 0; i < pdus.length; i++) {
            pdus[i] = pdu(from, parts.get(i));
        }
        app.sendBroadcast(new Intent(Telephony.Sms.Intents.SMS_DELIVER_ACTION).setPackage(app.getPackageName())
                .putExtra("pdus", pdus).putExtra("format", SmsMessage.FORMAT_3GPP));
    }

    /** An SMS-DELIVER PDU: the submit PDU's address and user data with a deliver header and a time stamp. */
    private static byte[] pdu(String from, String text) {
        byte[] submit = SmsMessage.getSubmitPdu(null, from, text, false).encodedMessage;
        int addressEnd = 4 + (submit[2] + 1) / 2;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(0);
        out.write(0x04 | submit[0] & 0x40);
        out.write(submit, 2, addressEnd - 2);
        out.write(submit[addressEnd]);
        out.write(submit[addressEnd + 1]);
        Calendar now = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        int[] stamp = {now.get(Calendar.YEAR) % 100, now.get(Calendar.MONTH) + 1, now.get(Calendar.DAY_OF_MONTH),
            now.get(Calendar.HOUR_OF_DAY), now.get(Calendar.MINUTE), now.get(Calendar.SECOND), 0};
        for (int value : stamp) {
            out.write((value % 10) << 4 | value / 10);
        }
        out.write(submit, addressEnd + 2, submit.length - addressEnd - 2);
        return out.toByteArray();
    }
}
