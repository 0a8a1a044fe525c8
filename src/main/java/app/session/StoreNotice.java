/*
 * Runs one notice for an item already stored from number, with kind choosing how item is cast.
 * Kind 2 takes an Attachment's display text and kind 3 a VoiceNote's label, and both go to
 * messageReceived like an ordinary received text. Any other kind shows a security notification
 * with the contact's name and the version number.
 */
package app.session;

import android.content.Context;

import app.attachment.Attachment;
import app.messaging.ContactNames;
import app.messaging.NotificationHelper;
import app.voice.VoiceNote;
import nl.norlavo.wisp.R;

/**
 * Runs once a received item is stored: kind 2 a list change, 3 a voice note, 4 a newer app version
 * the sender uses.
 */
public final class StoreNotice implements Runnable {
    public final SecureMessenger messenger;
    public final String number;
    public final Object item;
    public final int kind;

    public StoreNotice(SecureMessenger messenger, String number, Object item, int kind) {
        this.messenger = messenger;
        this.number = number;
        this.item = item;
        this.kind = kind;
    }

    @Override
    public void run() {
        switch (this.kind) {
            case 2:
                this.messenger.context.extra.messageReceived(this.number, ((Attachment) this.item).toDisplayText());
                return;
            case 3:
                this.messenger.context.extra.messageReceived(this.number, ((VoiceNote) this.item).label());
                return;
            // Any kind other than 2 or 3 lands here, so item must then be a Version or the cast
            // throws ClassCastException.
            default: {
                Version version = (Version) this.item;
                Context context = this.messenger.context.extra.context;
                NotificationHelper.showSecurityNotification(context, this.number,
                        context.getString(R.string.notify_newer_title),
                        context.getString(R.string.notify_newer_body, ContactNames.lookupName(context, this.number), version.number));
            }
        }
    }
}
