package nl.norlavo.wisp.system;

import android.app.PendingIntent;
import android.telephony.SmsManager;
import android.telephony.SmsMessage;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowSmsManager;

/**
 * The phone's radio: Robolectric's SmsManager records the last text sent but has no telephony
 * service behind divideMessage, which splits a text by the framework's own rule here; every text
 * handed over is kept, in order, as {to, body}.
 */
@Implements(SmsManager.class)
public class Radio extends ShadowSmsManager {
    static final List<String[]> SENT = new ArrayList<>();

    @Implementation
    protected ArrayList<String> divideMessage(String text) {
        return SmsMessage.fragmentText(text);
    }

    @Implementation
    @Override
    protected void sendTextMessage(String to, String from, String text, PendingIntent sent, PendingIntent delivered) {
        super.sendTextMessage(to, from, text, sent, delivered);
        keep(to, text);
    }

    @Implementation
    @Override
    protected void sendMultipartTextMessage(String to, String from, ArrayList<String> parts,
            ArrayList<PendingIntent> sent, ArrayList<PendingIntent> delivered) {
        super.sendMultipartTextMessage(to, from, parts, sent, delivered);
        keep(to, String.join("", parts));
    }

    private static synchronized void keep(String to, String text) {
        SENT.add(new String[] {to, text});
    }

    /** The texts sent since the last call. */
    static synchronized List<String[]> take() {
        List<String[]> sent = new ArrayList<>(SENT);
        SENT.clear();
        return sent;
    }
}
