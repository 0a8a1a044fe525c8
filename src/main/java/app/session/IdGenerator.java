package app.session;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;
import android.provider.Telephony;
import android.telephony.SubscriptionInfo;
import android.telephony.SubscriptionManager;

import java.util.ArrayList;
import java.util.List;

import app.core.SmsSender;
import app.features.GameHelper;
import app.features.SmsFacade;
import app.features.SmsRepository;
import app.messaging.NotificationHelper;
import nl.norlavo.wisp.R;

/**
 * What the engine needs from the phone it runs on: the conversation log in the SMS store, sending
 * texts, the phone's own numbers, and telling the app about events. Holds only the application
 * context.
 */
public final class IdGenerator {
    public final Context context;
    /** Events only refresh the screens and post no notifications. */
    public final boolean silent;

    public IdGenerator(Context context, boolean silent) {
        this.context = context.getApplicationContext();
        this.silent = silent;
    }

    public static long id(Uri uri) {
        // -1 stands for "no row".
        return uri == null ? -1L : ContentUris.parseId(uri);
    }

    // THE CONVERSATION LOG

    /** A sent encrypted message: an outgoing row holding the placeholder text; its id or -1. */
    public long addEncryptedOutgoing(String address) {
        return id(SmsRepository.insertOutgoing(this.context, address, this.context.getString(R.string.placeholder_encrypted)));
    }

    /** A received encrypted message dated as sent; its id or -1. */
    public long addEncryptedIncoming(long date, String address) {
        return id(SmsRepository.insertIncoming(date, this.context, address, this.context.getString(R.string.placeholder_encrypted)));
    }

    /** A received message that couldn't be read. */
    public void addUnreadableIncoming(long date, String address) {
        SmsRepository.insertIncoming(date, this.context, address, this.context.getString(R.string.encrypted_unreadable));
    }

    /** An outgoing row that went through a local link instead of SMS is marked sent. */
    public void deliveredLocally(long id) {
        if (id < 0) {
            return;
        }
        ContentValues values = new ContentValues();
        values.put(Telephony.Sms.TYPE, Telephony.Sms.MESSAGE_TYPE_SENT);
        values.put(Telephony.Sms.STATUS, Telephony.Sms.STATUS_COMPLETE);
        try {
            this.context.getContentResolver().update(ContentUris.withAppendedId(Telephony.Sms.CONTENT_URI, id), values, null, null);
        } catch (Exception ignored) {
            // Best effort: the row keeps its type.
        }
    }

    // SENDING

    /** The frames of one message; smsId is its outgoing row or -1, kind its frame type. */
    public void sendFrames(String address, List frames, long smsId, int kind, boolean automatic) {
        Uri row = smsId >= 0 ? ContentUris.withAppendedId(Telephony.Sms.CONTENT_URI, smsId) : null;
        SmsSender.sendFrames(this.context, address, frames, row, kind, automatic);
    }

    // NUMBERS

    /** This phone's own numbers as the SIMs report them; empty when unknown. */
    public ArrayList ownNumbers() {
        ArrayList out = new ArrayList();
        try {
            SubscriptionManager manager = this.context.getSystemService(SubscriptionManager.class);
            List<SubscriptionInfo> infos = manager == null ? null : manager.getActiveSubscriptionInfoList();
            if (infos != null) {
                for (SubscriptionInfo info : infos) {
                    String number = info.getNumber();
                    if (number != null && !number.isEmpty() && !out.contains(number)) {
                        out.add(number);
                    }
                }
            }
        } catch (SecurityException ignored) {
            // Without the phone permission the numbers stay unknown.
        }
        return out;
    }

    // EVENTS

    /**
     * An encrypted message was stored: games see it, screens refresh, a notification shows (a
     * drawing as its picture, hidden on the lock screen).
     */
    public void messageReceived(String address, String text) {
        GameHelper.applyGameText(this.context, address, text, true);
        SmsFacade.notifyListeners();
        if (!this.silent) {
            NotificationHelper.showMessageNotification(this.context, SmsRepository.getThreadId(this.context, address),
                    address, text, true, false, false);
        }
    }

    /** Encryption with the contact is on now. */
    public void encryptionOn(String address) {
        SmsFacade.notifyListeners();
        if (!this.silent) {
            NotificationHelper.showSecurityNotification(this.context, address,
                    this.context.getString(R.string.notify_encrypted_title),
                    this.context.getString(R.string.notify_encrypted_body));
        }
    }
}
