/*
 * Receives the outcomes of outgoing SMS and of scheduled checks, and routes each broadcast by its
 * action. Maintenance, the stuck-message check and both kinds of delivery report are handed to
 * named background threads under goAsync. A sent frame is counted and, when it belongs to a setup
 * exchange, passed to an SmsTask. Any other broadcast is the send result for a stored message,
 * whose row URI is the intent data. recordDelivery counts per-part reports in the deliveries table
 * until every part is confirmed, and recordSetupDelivery updates a sender's setup progress bit
 * sets; both read the report through deliveryStatus.
 */
package nl.norlavo.wisp.sms;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.Telephony;
import android.telephony.SmsMessage;
import android.util.Log;

import app.core.AppUtils;
import app.core.WispUtils;
import app.core.SmsSentActionTask;
import app.core.SmsSentIntentTask;
import app.core.SmsTask;
import app.features.MessageStore;
import app.features.SmsFacade;
import app.setup.ReportBitSet;
import app.util.ActionKind;

/**
 * Handles sent results and delivery reports of outgoing SMS, and starts the maintenance and
 * stuck-message checks.
 */
public class SmsSentReceiver extends BroadcastReceiver {

    public static final int defaultCode = 0;

    // Counts a delivery report for a stored SMS and marks it delivered once every part is confirmed.
    public static void recordDelivery(Context context, Intent intent) {
        final Uri smsUri = intent.getData();
        if (smsUri == null) {
            return;
        }
        // Status 0 to 31 counts as delivered, 32 to 63 as still pending, above 63 as failed, and
        // -1 (no readable pdu) as pending; for example status 0 gives kind 1 and status 64 gives
        // kind 3.
        final int outcome = deliveryStatus(intent);
        // 1 = delivered, 2 = still pending or unreadable, 3 = failed.
        final int kind;
        if (outcome >= 0) {
            if (outcome <= 31) {
                kind = 1;
            } else if (outcome > 63) {
                kind = 3;
            } else {
                kind = 2;
            }
        } else {
            kind = 2;
        }
        // A pending or unreadable report changes nothing, so a later report for the same part can
        // still settle it.
        if (kind == 2) {
            return;
        }
        final int status;
        // A failure report writes its status at once without counting parts; only success waits
        // for every part.
        if (kind == 3) {
            status = 64;
        } else {
            // The report's data URI ends in the message row id, which keys the deliveries table.
            final long smsId = ContentUris.parseId(smsUri);
            final MessageStore store = MessageStore.getInstance(context);
            final int piece = intent.getIntExtra("piece", -1);
            int confirmed;
            // Holding the store's lock keeps the insert, the update and the read-back for one
            // report from interleaving with another report on the same lock.
            synchronized (store) {
                final SQLiteDatabase db = store.helper.getWritableDatabase();
                // Makes sure a row exists before it is updated; with OR IGNORE, an insert that
                // conflicts with an existing row is skipped, so that row's counts are kept.
                db.execSQL("INSERT OR IGNORE INTO deliveries (sms_id, delivered) VALUES (?, 0)",
                        new Object[]{Long.valueOf(smsId)});
                // A known piece index sets its own bit, so repeated reports for the same piece
                // count once; a piece outside 0 to 62, or missing, bumps a plain counter that
                // counts every report, duplicates included. For example, reports for pieces 0, 2
                // and 2 leave parts = 0b101 and give two confirmations.
                if (piece >= 0 && piece < 63) {
                    db.execSQL("UPDATE deliveries SET parts = parts | ? WHERE sms_id = ?",
                            new Object[]{Long.valueOf(1L << piece), Long.valueOf(smsId)});
                } else {
                    db.execSQL("UPDATE deliveries SET delivered = delivered + 1 WHERE sms_id = ?",
                            new Object[]{Long.valueOf(smsId)});
                }
                try (Cursor cursor = db.rawQuery("SELECT delivered, parts FROM deliveries WHERE sms_id = ?",
                        new String[]{String.valueOf(smsId)})) {
                    // confirmed is the plain counter plus the set bits of parts; a missing row
                    // gives 0.
                    confirmed = cursor.moveToFirst() ? cursor.getInt(0) + Long.bitCount(cursor.getLong(1)) : 0;
                }
            }
            // parts defaults to 1, so a single-part message completes on its first delivered
            // report; a count of 0 or less never completes.
            final int parts = intent.getIntExtra("parts", 1);
            if (parts <= 0 || confirmed < parts) {
                return;
            }
            status = 0;
        }
        try {
            final ContentValues values = new ContentValues();
            values.put(Telephony.Sms.STATUS, status);
            // Only full delivery also moves the row to the sent type; a failure keeps the type and
            // sets only the status.
            if (status == 0) {
                values.put(Telephony.Sms.TYPE, Telephony.Sms.MESSAGE_TYPE_SENT);
            }
            context.getContentResolver().update(smsUri, values, null, null);
            SmsFacade.notifyListeners();
        } catch (Exception e) {
            Log.w("SmsSentReceiver", "Could not record delivery", e);
        }
    }

    // Logs a failed frame and handles it on a background thread.
    public static void onFrameFailed(Context context, String address, int frameKind,
                                     int errorCode, BroadcastReceiver.PendingResult pending) {
        Log.w("SmsSentReceiver", "Frame of kind " + frameKind + " failed, code " + errorCode);
        // Without an address there is nothing to hand on, but a given pending result is still
        // finished so the broadcast is released.
        if (address == null) {
            if (pending != null) {
                pending.finish();
            }
            return;
        }
        final Context appCtx = context.getApplicationContext();
        new Thread(new SmsTask(appCtx, address, frameKind, errorCode, pending), "frame-failed").start();
    }

    // Marks the message as failed with the given error code.
    public static void markFailed(Context context, Uri smsUri, int errorCode) {
        if (smsUri == null) {
            return;
        }
        // The row becomes failed, and the send result code is stored as its error code; a null URI
        // is ignored.
        final ContentValues values = new ContentValues();
        values.put(Telephony.Sms.TYPE, Telephony.Sms.MESSAGE_TYPE_FAILED);
        values.put(Telephony.Sms.ERROR_CODE, errorCode);
        try {
            context.getContentResolver().update(smsUri, values, null, null);
        } catch (Exception e) {
            Log.w("SmsSentReceiver", "Could not mark failed", e);
        }
    }

    // Returns the report's status, or -1 when there is no readable pdu.
    public static int deliveryStatus(Intent intent) {
        try {
            final byte[] pdu = intent.getByteArrayExtra("pdu");
            final String format = intent.getStringExtra("format");
            // createFromPdu reads the pdu in the given format; a missing pdu or any parse
            // exception yields -1, which both callers treat as pending.
            if (pdu != null) {
                return SmsMessage.createFromPdu(pdu, format).getStatus();
            }
            Log.w("SmsSentReceiver", "Delivery report without a pdu (immutable PendingIntent?)");
        } catch (Exception e) {
            Log.w("SmsSentReceiver", "Unreadable delivery report", e);
        }
        return -1;
    }

    // Records a delivery report for one piece of a setup exchange.
    public static void recordSetupDelivery(Context context, Intent intent) {
        final String recorder = intent.getStringExtra("address");
        final int setupId = intent.getIntExtra("setupId", -1);
        final int frameNumber = intent.getIntExtra("piece", -1);
        // A report is only usable with an address, a setup id and a piece number; a missing extra
        // reads as null or -1 and drops the report.
        if (recorder == null || setupId < 0 || frameNumber < 0) {
            return;
        }

        final int outcome = deliveryStatus(intent);
        // 1 = delivered, 2 = still pending or unreadable, 3 = failed.
        final int kind;
        if (outcome >= 0) {
            if (outcome <= 31) {
                kind = 1;
            } else if (outcome > 63) {
                kind = 3;
            } else {
                kind = 2;
            }
        } else {
            kind = 2;
        }
        // ActionKind.classify turns kind into a case number: case 0 records a confirmation, case 2
        // records a failure, and case 1 returns without notifying.
        switch (ActionKind.classify(kind)) {
            case 0:
                // Load, change and save run under the AppUtils class lock, so two reports on the
                // same lock cannot overwrite each other's bits.
                synchronized (AppUtils.class) {
                    final ReportBitSet progress = AppUtils.loadSetupProgress(context, recorder);
                    // Progress stored for a different setup id is left as it is, and the report is
                    // ignored.
                    if (progress != null && progress.setupId == setupId) {
                        if (frameNumber >= 0 && frameNumber < progress.pieceCount) {
                            progress.delivered.set(frameNumber);
                            // a confirmation clears an earlier failure of the same piece
                            progress.confirmed.set(frameNumber);
                            progress.failed.clear(frameNumber);
                        }
                        AppUtils.saveSetupProgress(context, recorder, progress);
                    }
                }
                break;
            case 1:
                // The SMSC is still trying, or the report was unreadable.
                return;
            case 2:
                synchronized (AppUtils.class) {
                    final ReportBitSet progress = AppUtils.loadSetupProgress(context, recorder);
                    if (progress != null && progress.setupId == setupId) {
                        // A failure never overrides a piece already confirmed, so a late failure
                        // report after a confirmation leaves the piece delivered.
                        if (frameNumber >= 0 && frameNumber < progress.pieceCount
                                && !progress.confirmed.get(frameNumber)) {
                            progress.failed.set(frameNumber);
                        }
                        AppUtils.saveSetupProgress(context, recorder, progress);
                    }
                }
                break;
        }
        // Listeners are notified after a confirmation or a failure, even when the stored progress
        // did not match, but never for case 1.
        SmsFacade.notifyListeners();
    }

    @Override
    public final void onReceive(Context context, Intent intent) {
        // Maintenance and the stuck check build the same task type, told apart by its last
        // argument, 0 or 1; each thread is named after its job.
        if ("nl.norlavo.wisp.MAINTENANCE".equals(intent.getAction())) {
            final Context appCtx = context.getApplicationContext();
            final BroadcastReceiver.PendingResult pending = goAsync();
            new Thread(new SmsSentActionTask(appCtx, pending, 0), "maintenance").start();
            return;
        }
        if ("nl.norlavo.wisp.CHECK_STUCK".equals(intent.getAction())) {
            final Context appCtx = context.getApplicationContext();
            final BroadcastReceiver.PendingResult pending = goAsync();
            new Thread(new SmsSentActionTask(appCtx, pending, 1), "check-stuck").start();
            return;
        }
        // Delivery reports are handled off the main thread; the last argument is 0 for a message
        // report and 1 for a setup report.
        if ("nl.norlavo.wisp.DELIVERED".equals(intent.getAction())) {
            final BroadcastReceiver.PendingResult pending = goAsync();
            final Context appCtx = context.getApplicationContext();
            new Thread(new SmsSentIntentTask(appCtx, intent, pending, 0), "delivery-report").start();
            return;
        }
        if ("nl.norlavo.wisp.SETUP_DELIVERED".equals(intent.getAction())) {
            final BroadcastReceiver.PendingResult pending = goAsync();
            final Context appCtx = context.getApplicationContext();
            new Thread(new SmsSentIntentTask(appCtx, intent, pending, 1), "setup-report").start();
            return;
        }
        if ("nl.norlavo.wisp.FRAME_SENT".equals(intent.getAction())) {
            // A failed frame goes to onFrameFailed with the result code and a goAsync result,
            // which that method finishes itself when there is no address.
            if (!(getResultCode() == Activity.RESULT_OK)) {
                onFrameFailed(context, intent.getStringExtra("address"),
                        intent.getIntExtra("kind", 0), getResultCode(), goAsync());
                return;
            }
            // Counts a successful frame per SIM; sim is -1 when the extra is absent.
            WispUtils.recordSimSentStats(context, intent.getBooleanExtra("automatic", false), false,
                    intent.getIntExtra("sim", -1));
            final int setupId = intent.getIntExtra("setupId", -1);
            // Only frames of a setup exchange carry a setupId; any other frame just notifies
            // listeners.
            if (setupId >= 0) {
                final String address = intent.getStringExtra("address");
                final int piece = intent.getIntExtra("piece", -1);
                final BroadcastReceiver.PendingResult pending = goAsync();
                final Context appCtx = context.getApplicationContext();
                new Thread(new SmsTask(address, appCtx, setupId, piece, pending), "setup-sent").start();
                return;
            }
            SmsFacade.notifyListeners();
            return;
        }

        // Any other broadcast is the send result of a stored message, identified by its row URI;
        // without a URI there is nothing to update.
        final Uri smsUri = intent.getData();
        if (smsUri == null) {
            return;
        }

        if (getResultCode() == Activity.RESULT_OK) {
            final boolean encrypted = intent.getBooleanExtra("encrypted", false);
            WispUtils.recordSimSentStats(context, false, encrypted, intent.getIntExtra("sim", -1));
            SmsFacade.notifyListeners();

            final ContentValues values = new ContentValues();
            values.put(Telephony.Sms.TYPE, Telephony.Sms.MESSAGE_TYPE_SENT);
            // A row already marked sent or delivered does not match the selection, so a late send
            // result cannot move it back.
            try {
                // Only an outbox row, or a failed row with error code -2, becomes sent.
                context.getContentResolver().update(smsUri, values,
                        Telephony.Sms.TYPE + " = ? OR (" + Telephony.Sms.TYPE + " = ? AND "
                                + Telephony.Sms.ERROR_CODE + " = ?)",
                        new String[]{String.valueOf(Telephony.Sms.MESSAGE_TYPE_OUTBOX),
                                String.valueOf(Telephony.Sms.MESSAGE_TYPE_FAILED),
                                String.valueOf(-2)});
            } catch (Exception e) {
                Log.w("SmsSentReceiver", "Could not mark sent", e);
            }
            return;
        }

        // Any result code other than OK marks the row failed and stores that code as its error
        // code.
        markFailed(context, smsUri, getResultCode());
    }
}
