package app.core;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.SystemClock;
import android.telephony.SmsManager;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import app.features.SmsRepository;
import nl.norlavo.wisp.crypto.Frames;
import nl.norlavo.wisp.sms.Sims;
import nl.norlavo.wisp.sms.SmsSentReceiver;

/**
 * Sends plain texts and "#w" frames through SmsManager on the SIM chosen for the contact, with
 * sent and delivery receipts going to SmsSentReceiver.
 */
public abstract class SmsSender {

    public static final String ACTION_SENT = "nl.norlavo.wisp.SMS_SENT";
    public static final String ACTION_FRAME_SENT = "nl.norlavo.wisp.FRAME_SENT";
    public static final String ACTION_DELIVERED = "nl.norlavo.wisp.DELIVERED";
    public static final String ACTION_SETUP_DELIVERED = "nl.norlavo.wisp.SETUP_DELIVERED";
    public static final String ACTION_CHECK_STUCK = "nl.norlavo.wisp.CHECK_STUCK";

    /** How long a sending message is left alone before it is treated as stuck (SmsRepository.failStuckOutgoing). */
    public static final long STUCK_AFTER_MS = 10 * 60 * 1000L;

    /**
     * Seeded from the low 20 bits of the clock, so codes after a restart are unlikely to match
     * intents still pending from the previous process.
     */
    public static final AtomicInteger REQUEST_CODES = new AtomicInteger((int) (System.currentTimeMillis() & 0xFFFFF));

    /** The SmsManager of the SIM this contact's texts go out on. */
    public static SmsManager smsManagerFor(Context context, String address) {
        int subscriptionId = Sims.forAddress(context, address);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            SmsManager base = context.getSystemService(SmsManager.class);
            return subscriptionId == Sims.DEFAULT ? base : base.createForSubscriptionId(subscriptionId);
        }
        return subscriptionId == Sims.DEFAULT ? SmsManager.getDefault() : SmsManager.getSmsManagerForSubscriptionId(subscriptionId);
    }

    /**
     * A plain text, stored as an outbox row first so a failed send can be marked on it. encrypted
     * goes to the sent receipt, for the statistics.
     */
    public static void sendPlain(Context context, String address, String text, boolean encrypted) {
        Context app = context.getApplicationContext();
        Uri row = SmsRepository.insertOutgoing(app, address, text);
        SmsManager sms = smsManagerFor(app, address);
        int sim = Sims.resolved(app, address);
        ArrayList<String> parts = sms.divideMessage(text);
        ArrayList<PendingIntent> sent = new ArrayList<>(parts.size());
        ArrayList<PendingIntent> delivered = new ArrayList<>(parts.size());
        for (int i = 0; i < parts.size(); i++) {
            sent.add(sentIntent(app, row, encrypted, sim));
            delivered.add(deliveryIntent(app, row, parts.size(), i));
        }
        try {
            sms.sendMultipartTextMessage(address, null, parts, sent, delivered);
        } catch (Exception e) {
            Log.e("SmsSender", "sendMultipartTextMessage failed", e);
            // No receipt will come, so the row is marked failed here.
            SmsSentReceiver.markFailed(app, row, -1);
        }
        afterSend(app);
    }

    /**
     * The frames of one message. With a stored row, its receipts update that row; without one,
     * each frame reports by itself, and the pieces of a setup message are tracked.
     */
    public static void sendFrames(Context context, String address, List frames, Uri row, int kind, boolean automatic) {
        Context app = context.getApplicationContext();
        SmsManager sms = smsManagerFor(app, address);
        int sim = Sims.resolved(app, address);
        Log.i("SmsSender", "Sending " + frames.size() + " frame(s), kind " + kind);
        int setupId = row == null ? AppUtils.trackSetup(app, address, frames, kind) : -1;
        for (int i = 0; i < frames.size(); i++) {
            String frame = (String) frames.get(i);
            Frames.Frame parsed = setupId >= 0 ? Frames.parse(frame) : null;
            // A piece index is set only for a frame of the tracked setup message.
            int piece = parsed != null && parsed.multipart && parsed.messageId == setupId ? parsed.index : -1;
            PendingIntent sentIntent = row != null
                    ? sentIntent(app, row, true, sim)
                    : frameIntent(app, address, kind, automatic, sim, setupId, piece);
            PendingIntent deliveryIntent = row != null
                    ? deliveryIntent(app, row, frames.size(), i)
                    : piece >= 0 ? setupDeliveryIntent(app, address, setupId, piece) : null;
            try {
                sms.sendTextMessage(address, null, frame, sentIntent, deliveryIntent);
            } catch (Exception e) {
                Log.e("SmsSender", "sendTextMessage failed", e);
                if (row != null) {
                    SmsSentReceiver.markFailed(app, row, -1);
                } else {
                    // The remaining frames are still sent.
                    SmsSentReceiver.onFrameFailed(app, address, kind, -1, null);
                }
            }
        }
        if (row != null) {
            afterSend(app);
        }
    }

    /**
     * Schedules the stuck check a little after the stuck limit. The fixed request code makes each
     * call replace the single alarm.
     */
    public static void afterSend(Context context) {
        AlarmManager alarms = context.getSystemService(AlarmManager.class);
        if (alarms == null) {
            return;
        }
        PendingIntent check = PendingIntent.getBroadcast(context, 1404,
                new Intent(ACTION_CHECK_STUCK, null, context, SmsSentReceiver.class),
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        alarms.setAndAllowWhileIdle(AlarmManager.ELAPSED_REALTIME_WAKEUP,
                SystemClock.elapsedRealtime() + STUCK_AFTER_MS + 15_000L, check);
    }

    /** The sent receipt of a stored row; null without one. */
    public static PendingIntent sentIntent(Context context, Uri row, boolean encrypted, int sim) {
        if (row == null) {
            return null;
        }
        Intent sent = new Intent(ACTION_SENT, row, context, SmsSentReceiver.class)
                .putExtra("encrypted", encrypted)
                .putExtra("sim", sim);
        return PendingIntent.getBroadcast(context, REQUEST_CODES.incrementAndGet(), sent,
                PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_IMMUTABLE);
    }

    /** The delivery report of one piece of a stored row; mutable, so the report can be added. */
    public static PendingIntent deliveryIntent(Context context, Uri row, int parts, int piece) {
        if (row == null) {
            return null;
        }
        Intent delivered = new Intent(ACTION_DELIVERED, row, context, SmsSentReceiver.class)
                .putExtra("parts", parts)
                .putExtra("piece", piece);
        return PendingIntent.getBroadcast(context, REQUEST_CODES.incrementAndGet(), delivered,
                PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_MUTABLE);
    }

    public static PendingIntent frameIntent(Context context, String address, int kind, boolean automatic, int sim,
                                            int setupId, int piece) {
        int requestCode = REQUEST_CODES.incrementAndGet();
        // The unique data URI keeps each intent apart under Intent.filterEquals.
        Intent sent = new Intent(ACTION_FRAME_SENT, Uri.parse("wisp-frame://" + requestCode), context, SmsSentReceiver.class)
                .putExtra("address", address)
                .putExtra("kind", kind)
                .putExtra("automatic", automatic)
                .putExtra("sim", sim);
        if (piece >= 0) {
            sent.putExtra("setupId", setupId).putExtra("piece", piece);
        }
        return PendingIntent.getBroadcast(context, requestCode, sent, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_IMMUTABLE);
    }

    public static PendingIntent setupDeliveryIntent(Context context, String address, int setupId, int piece) {
        int requestCode = REQUEST_CODES.incrementAndGet();
        return PendingIntent.getBroadcast(context, requestCode,
                new Intent(ACTION_SETUP_DELIVERED, Uri.parse("wisp-setup://" + requestCode), context, SmsSentReceiver.class)
                        .putExtra("address", address)
                        .putExtra("setupId", setupId)
                        .putExtra("piece", piece),
                PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_MUTABLE);
    }
}
