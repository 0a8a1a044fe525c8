/*
 * Marks a secret message as expired or opened by queuing a LabelTask that rewrites its text, then
 * posts SecretDialogRunnable on the handler with the outcome. The label picks between the named
 * and unnamed wording.
 */
package nl.norlavo.wisp.ui;

import android.content.Context;
import android.os.Handler;
import android.util.Log;

import app.features.SmsFacade;
import app.chat.ChatMessage;
import app.session.LabelSecret;
import app.session.LabelTask;
import app.session.SecureMessenger;

public final class SecretExpiryRunnable implements Runnable {
    public final boolean expired;
    public final LabelSecret secret;
    public final Context context;
    public final ChatMessage message;
    public final Handler handler;
    public final BaseWispActivity callback;
    public final Runnable onDone;

    public SecretExpiryRunnable(boolean expired, LabelSecret secret, Context context, ChatMessage message, Handler handler, BaseWispActivity callback, Runnable onDone) {
        this.expired = expired;
        this.secret = secret;
        this.context = context;
        this.message = message;
        this.handler = handler;
        this.callback = callback;
        this.onDone = onDone;
    }

    @Override
    public void run() {
        String name = secret.label;
        ChatMessage msg = message;
        boolean closed = expired;
        String body;
        if (closed) {
            body = name.isEmpty() ? "\uD83D\uDD11 A secret expired unopened"
                    : "\uD83D\uDD11 The secret \u201c" + name + "\u201d expired unopened";
        } else {
            body = name.isEmpty() ? "\uD83D\uDD11 You opened a secret"
                    : "\uD83D\uDD11 You opened the secret \u201c" + name + "\u201d";
        }
        boolean ok;
        try {
            long id = msg.id;
            // Expired secrets are stamped seven days after the message date.
            long read = closed ? msg.time + 604800000L : System.currentTimeMillis();
            SecureMessenger store = SmsFacade.getStore(context);
            store.enqueueTask(new LabelTask(store, id, read, body));
            SmsFacade.notifyListeners();
            // ok is true only for an opened secret whose task was queued; an expiry gives false
            // even when it succeeds.
            ok = !closed;
        } catch (Exception e) {
            Log.w("MessageTaps", "Could not wipe a secret: "
                    + e.getClass().getSimpleName());
            ok = false;
        }
        // Posted on both success and failure, so the dialog step and onDone always follow.
        handler.post(new SecretDialogRunnable(callback, ok, secret, closed, onDone));
    }
}
