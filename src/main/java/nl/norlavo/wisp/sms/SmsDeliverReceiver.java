/*
 * Handles the SMS delivery broadcast for incoming messages. onReceive joins the message parts into
 * one body and tries to read the body as a compressed frame. It then queues an SmsReceiveTask on a
 * single-thread executor, so messages are processed in arrival order while goAsync holds the
 * broadcast open. storeMessages inserts a batch of PendingMessage items, then shows one
 * notification for the last of them and notifies listeners.
 */
package nl.norlavo.wisp.sms;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.provider.Telephony;
import android.telephony.SmsMessage;

import app.core.PendingMessage;
import app.core.SmsReceiveTask;
import app.features.SmsFacade;
import app.features.SmsRepository;
import app.messaging.NotificationHelper;
import app.session.TextSplitter;

import java.nio.charset.CharacterCodingException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import nl.norlavo.wisp.compress.TextCompression;
import nl.norlavo.wisp.compress.TextModel;

/** Receives incoming SMS, decodes compressed frames and hands them to a background worker. */
public class SmsDeliverReceiver extends BroadcastReceiver {

    // A single worker, so incoming messages are handled one at a time.
    public static final ExecutorService deliveryExecutor = Executors.newSingleThreadExecutor();

    @Override
    public final void onReceive(Context context, Intent intent) {
        if (!Telephony.Sms.Intents.SMS_DELIVER_ACTION.equals(intent.getAction())) {
            return;
        }
        final SmsMessage[] messages = Telephony.Sms.Intents.getMessagesFromIntent(intent);
        // Address and timestamp come from the first part, so a null first part drops the whole
        // message.
        if (messages == null || messages.length == 0 || messages[0] == null) {
            return;
        }

        final StringBuilder body = new StringBuilder();
        for (SmsMessage part : messages) {
            // A long message arrives as several parts; a null part or body is skipped, so it does
            // not break the join.
            if (part != null && part.getMessageBody() != null) {
                body.append(part.getMessageBody());
            }
        }
        final String address = messages[0].getDisplayOriginatingAddress();
        final long timestamp = messages[0].getTimestampMillis();
        final Context appCtx = context.getApplicationContext();
        final BroadcastReceiver.PendingResult pending = goAsync();
        final String text = body.toString();

        // A "#w" body may be a compressed frame; keep its decoded text only if it is not blank.
        String plain = null;
        // Only bodies that fit in one 160-character SMS are tried as frames.
        if (text.startsWith("#w") && text.length() <= 160) {
            byte[] blob = null;
            try {
                // The two-character prefix is stripped before Base64 decoding; invalid Base64
                // leaves blob null, and the body is shown as it arrived.
                blob = TextSplitter.BASE64_DECODER.decode(text.substring(2));
            } catch (IllegalArgumentException ignored) {
                // Not a frame.
            }
            // A frame needs at least three bytes: a marker byte equal to 43, a model byte and at
            // least one payload byte; & 255 reads each byte as unsigned.
            if (blob != null && blob.length >= 3 && (blob[0] & 255) == 43) {
                TextModel model = null;
                // Only model byte 1 has a model; any other value leaves plain null.
                if ((blob[1] & 255) == 1) {
                    model = TextModel.getInstance();
                }
                if (model != null) {
                    try {
                        // The payload starts after the marker and model bytes.
                        plain = TextCompression.decompress(model, Arrays.copyOfRange(blob, 2, blob.length));
                        // allMatch is true on an empty stream, so an empty decode is discarded
                        // along with an all-whitespace one.
                        if (plain.codePoints().allMatch(Character::isWhitespace)) {
                            plain = null;
                        }
                    } catch (CharacterCodingException ignored) {
                        plain = null;
                    }
                }
            }
        }

        // shown is the decoded text when there is one, otherwise the raw body with any #w prefix;
        // plain is passed separately and stays null when nothing was decoded.
        final String shown = plain != null ? plain : body.toString();

        final SmsReceiveTask smsReceiveTask = new SmsReceiveTask(appCtx, address, intent, plain, shown, timestamp, pending);
        deliveryExecutor.execute(smsReceiveTask);
    }

    public static void storeMessages(Context context, ArrayList<PendingMessage> pending) {
        for (PendingMessage m : pending) {
            SmsRepository.insertIncoming(m.timestamp, context, m.address, m.body);
        }
        // An empty list inserts nothing and posts no notification.
        if (!pending.isEmpty()) {
            final PendingMessage last = pending.get(pending.size() - 1);
            // The notification's thread comes from the last message's address, even if earlier
            // messages came from other senders.
            final long threadId = SmsRepository.getThreadId(context, last.address);
            NotificationHelper.showMessageNotification(context, threadId, last.address, last.body, false, false, false);
            SmsFacade.notifyListeners();
        }
    }
}
