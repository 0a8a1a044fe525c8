/*
 * Sends text through the SmsManager that Sims picks for each contact, and attaches PendingIntents
 * that carry sent and delivery receipts back to SmsSentReceiver. A plain message is stored as an
 * outgoing row first, and that row's Uri goes on every receipt so the receiver can update it.
 * Frames either carry a stored row's Uri in the same way or, without one, carry address, kind and
 * setup-piece extras. A send that throws is marked failed at once, and sends tied to a stored row
 * arm one shared stuck-message alarm.
 */
package nl.norlavo.wisp.sms;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.SystemClock;
import android.telephony.SmsManager;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import nl.norlavo.wisp.crypto.Frames;
import nl.norlavo.wisp.data.SmsRepository;

/**
 * Sends Wisp frames and plain messages directly through SmsManager, with receipts delivered to
 * SmsSentReceiver.
 */
public final class SmsSender {

    /**
     * These are the actions SmsSentReceiver gets back: a sent receipt for a stored row, a sent
     * receipt for an unstored frame, a delivery receipt for a stored row, and a delivery receipt
     * for one setup piece.
     */
    public static final String ACTION_SENT = "nl.norlavo.wisp.SMS_SENT";
    public static final String ACTION_FRAME_SENT = "nl.norlavo.wisp.FRAME_SENT";
    public static final String ACTION_DELIVERED = "nl.norlavo.wisp.DELIVERED";
    public static final String ACTION_SETUP_DELIVERED = "nl.norlavo.wisp.SETUP_DELIVERED";
    /** Re-checks for messages stuck sending. */
    public static final String ACTION_CHECK_STUCK = "nl.norlavo.wisp.CHECK_STUCK";
    public static final String ACTION_MAINTENANCE = "nl.norlavo.wisp.MAINTENANCE";

    /** How long a sending message is left alone before it is treated as stuck. */
    public static final long STUCK_AFTER_MS = 3 * 60 * 1000L;
    public static final String EXTRA_ADDRESS = "address";
    /** The kind of frame being sent. */
    public static final String EXTRA_KIND = "kind";
    /** Whether the send was automatic. */
    public static final String EXTRA_AUTOMATIC = "automatic";
    /** The setup message a piece belongs to. */
    public static final String EXTRA_SETUP_ID = "setupId";
    /**
     * This is the index of a setup piece within its multipart message, set only on intents for a
     * tracked piece.
     */
    public static final String EXTRA_PIECE = "piece";
    /**
     * This is the number of parts a stored row was sent as, repeated on each of its delivery
     * receipts.
     */
    public static final String EXTRA_PARTS = "parts";

    private static final String TAG = "SmsSender";

    /**
     * Each receipt PendingIntent draws a fresh request code, so receipts for different parts are
     * not merged; Android matches PendingIntents by request code and intent, ignoring extras. The
     * seed is the clock's low 20 bits, from 0 to 1,048,575.
     */
    private static final AtomicInteger REQUEST_CODES =
            new AtomicInteger((int) (System.currentTimeMillis() & 0xFFFFF));

    private SmsSender() {}

    public static void sendPlain(Context context, String address, String text) {
        Context app = context.getApplicationContext();
        // The row is written before sending so that every receipt has a Uri to update.
        Uri sent = SmsRepository.insertOutgoing(app, address, text);
        SmsManager sms = Sims.smsManager(app, address);
        // One sent intent and one delivery intent are built for each part that divideMessage
        // returns.
        ArrayList<String> parts = sms.divideMessage(text);
        try {
            sms.sendMultipartTextMessage(address, null, parts,
                    sentIntents(app, sent, parts.size()), deliveryIntents(app, sent, parts.size()));
        } catch (Exception e) {
            Log.e(TAG, "sendMultipartTextMessage failed", e);
            // A send that threw will get no receipt, so the row is marked failed here instead of
            // being left in sending.
            SmsSentReceiver.markFailed(app, sent, -1);
        }
        scheduleStuckCheck(app);
    }

    /** Sends Wisp frames as kind 0, not automatic. */
    public static void sendFrames(Context context, String address, List<String> frames, Uri sent) {
        sendFrames(context, address, frames, sent, 0, false);
    }

    public static void sendFrames(Context context, String address, List<String> frames, Uri sent,
                                  int kind, boolean automatic) {
        Context app = context.getApplicationContext();
        SmsManager sms = Sims.smsManager(app, address);
        Log.i(TAG, "Sending " + frames.size() + " frame(s), kind " + kind);

        // Setup progress is tracked only for frames without a stored row. If track gives -1, no
        // frame gets piece extras.
        int setupId = sent == null ? SetupProgressStore.track(app, address, frames, kind) : -1;

        for (String frame : frames) {
            PendingIntent sentIntent;
            PendingIntent deliveryIntent;
            Frames.Frame parsed = setupId >= 0 ? Frames.parse(frame) : null;
            // Only a multipart frame of the tracked message gets a piece. With setupId 7, part 2
            // of message 7 gives piece 2; a single frame, or a frame of another message, gives -1.
            int piece = parsed != null && parsed.multipart && parsed.messageId == setupId
                    ? parsed.index : -1;
            if (sent != null) {
                sentIntent = sentIntent(app, sent);
            } else {
                sentIntent = frameIntent(app, address, kind, automatic, setupId, piece);
            }
            // Unstored frames get a delivery intent only for a setup piece; other frames request
            // no delivery report.
            if (sent != null) {
                deliveryIntent = deliveryIntent(app, sent, frames.size());
            } else if (piece >= 0) {
                deliveryIntent = setupDeliveryIntent(app, address, setupId, piece);
            } else {
                deliveryIntent = null;
            }
            try {
                sms.sendTextMessage(address, null, frame, sentIntent, deliveryIntent);
            } catch (Exception e) {
                Log.e(TAG, "sendTextMessage failed", e);
                // The failure is reported at once, on the path the missing receipt would have
                // taken.
                if (sent != null) {
                    SmsSentReceiver.markFailed(app, sent, -1);
                } else {
                    SmsSentReceiver.onFrameFailed(app, address, kind, -1, null);
                }
            }
        }
        if (sent != null) {
            scheduleStuckCheck(app);
        }
    }

    private static void scheduleStuckCheck(Context context) {
        AlarmManager alarms = context.getSystemService(AlarmManager.class);
        if (alarms == null) {
            return;
        }
        // The fixed request code and FLAG_UPDATE_CURRENT give every call the same PendingIntent.
        // AlarmManager therefore replaces the earlier alarm, and each send pushes the single check
        // later.
        PendingIntent check = PendingIntent.getBroadcast(context,
                1404, new Intent(ACTION_CHECK_STUCK, null, context, SmsSentReceiver.class),
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        // A little after the stuck limit, so a message right at the limit is already past it.
        alarms.setAndAllowWhileIdle(AlarmManager.ELAPSED_REALTIME_WAKEUP,
                SystemClock.elapsedRealtime() + STUCK_AFTER_MS + 15_000L, check);
    }

    private static PendingIntent frameIntent(Context context, String address, int kind,
                                             boolean automatic, int setupId, int piece) {
        int requestCode = REQUEST_CODES.incrementAndGet();
        // The request code is also put in the data Uri, so the intents differ under filterEquals
        // and not only by request code.
        Intent sent = new Intent(ACTION_FRAME_SENT, Uri.parse("wisp-frame://" + requestCode),
                context, SmsSentReceiver.class)
                .putExtra(EXTRA_ADDRESS, address)
                .putExtra(EXTRA_KIND, kind)
                .putExtra(EXTRA_AUTOMATIC, automatic);
        if (piece >= 0) {
            sent.putExtra(EXTRA_SETUP_ID, setupId).putExtra(EXTRA_PIECE, piece);
        }
        return PendingIntent.getBroadcast(context, requestCode, sent,
                PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_IMMUTABLE);
    }

    private static PendingIntent setupDeliveryIntent(Context context, String address,
                                                     int setupId, int piece) {
        int requestCode = REQUEST_CODES.incrementAndGet();
        // This intent is mutable so the platform can add the status report as an extra when it
        // fires. Sent intents stay immutable and report through the result code.
        return PendingIntent.getBroadcast(context, requestCode,
                new Intent(ACTION_SETUP_DELIVERED, Uri.parse("wisp-setup://" + requestCode),
                        context, SmsSentReceiver.class)
                        .putExtra(EXTRA_ADDRESS, address)
                        .putExtra(EXTRA_SETUP_ID, setupId)
                        .putExtra(EXTRA_PIECE, piece),
                PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_MUTABLE);
    }

    private static ArrayList<PendingIntent> sentIntents(Context context, Uri uri, int count) {
        ArrayList<PendingIntent> intents = new ArrayList<>(count);
        for (int i = 0; i < count; i++) {
            intents.add(sentIntent(context, uri));
        }
        return intents;
    }

    private static ArrayList<PendingIntent> deliveryIntents(Context context, Uri uri, int count) {
        ArrayList<PendingIntent> intents = new ArrayList<>(count);
        for (int i = 0; i < count; i++) {
            // Each part gets the same Uri but a fresh request code, so every part's delivery
            // report arrives separately.
            intents.add(deliveryIntent(context, uri, count));
        }
        return intents;
    }

    private static PendingIntent deliveryIntent(Context context, Uri uri, int parts) {
        if (uri == null) {
            return null; // no stored message to update
        }
        Intent delivered = new Intent(ACTION_DELIVERED, uri, context, SmsSentReceiver.class)
                .putExtra(EXTRA_PARTS, parts);
        return PendingIntent.getBroadcast(context, REQUEST_CODES.incrementAndGet(),
                delivered, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_MUTABLE);
    }

    private static PendingIntent sentIntent(Context context, Uri uri) {
        if (uri == null) {
            return null; // no stored message to update
        }
        Intent sent = new Intent(ACTION_SENT, uri, context, SmsSentReceiver.class);
        return PendingIntent.getBroadcast(context, REQUEST_CODES.incrementAndGet(),
                sent, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_IMMUTABLE);
    }
}
